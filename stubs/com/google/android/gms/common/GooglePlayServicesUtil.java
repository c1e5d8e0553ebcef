/*
 * Stand-in for Google Play services' GooglePlayServicesUtil. Play services count as present here;
 * the error dialog is a plain dialog naming the code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }

	public static boolean isUserRecoverableError(int code) { return code != ConnectionResult.SUCCESS; }

	public static Dialog getErrorDialog(int code, Activity activity, int requestCode)
	{
		return new AlertDialog.Builder(activity).setMessage("Play services error " + code).create();
	}
}
