/*
 * Stand-in for the ad SDK's ad-info callback (the adbrix extension the chat library uses to find
 * a user id): receives the advertising id and whether ad tracking is limited.
 */
package com.dortarel.jia.shadow.com.igaworks.adbrixextension;

public interface AdInfoListener {
    void onGetAdInfo(String adId, boolean limitAdTracking);
}
