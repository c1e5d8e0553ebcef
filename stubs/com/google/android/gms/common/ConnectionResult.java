/*
 * Stand-in for Google Play services' ConnectionResult: why a client's connection failed, and the
 * screen (an intent) that can resolve it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int code;
	private final Intent resolution;

	public ConnectionResult(int code, Intent resolution)
	{
		this.code = code;
		this.resolution = resolution;
	}

	public int getErrorCode() { return code; }

	public boolean hasResolution() { return resolution != null; }

	/** Opens the resolving screen; its result comes back to the activity's onActivityResult. */
	public void startResolutionForResult(Activity activity, int requestCode)
	{
		activity.startActivityForResult(resolution, requestCode);
	}
}
