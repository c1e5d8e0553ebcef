/*
 * Stand-in for the ad SDK's parameter store (the adbrix extension), a plain stand-in: this device
 * has no adbrix user and no advertising id, so Jiver.IGAWInit falls back to its device hash.
 */
package com.dortarel.jia.shadow.com.igaworks.adbrixextension;

import android.content.Context;

public class AdbrixParameter {
    /**
     * No adbrix user on this device: null.
     */
    public static String getUserId(Context context) {
        return null;
    }

    /**
     * Answers at once: no advertising id, tracking limited.
     */
    public static void getAdInfo(Context context, AdInfoListener listener) {
        listener.onGetAdInfo(null, true);
    }
}
