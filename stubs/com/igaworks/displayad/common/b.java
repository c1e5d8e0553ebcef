/*
 * Stand-in for the display-ad SDK's start-up (an ad service is not rebuilt here): it only keeps
 * the application context.
 */
package com.igaworks.displayad.common;

import android.content.Context;

public class b {
	private static Context applicationContext;

	public static void a(Context context) {
		applicationContext = context.getApplicationContext();
	}
}
