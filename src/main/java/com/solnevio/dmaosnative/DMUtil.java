/*
 * Utility calls from the native side: opening a URL in a viewer activity, a confirm-to-exit
 * dialog, an x86 architecture check, and a report of whether AsyncTask can be loaded. The async
 * flag is set once by AsyncTask and read by CheckAsyncTask.
 */
package com.solnevio.dmaosnative;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import org.json.simple.JSONObject;

public class DMUtil extends DMBaseClass
{
	/**
	 * Starts true; only AsyncTask can clear it.
	 */
	public static boolean async = true;

	public DMUtil(AosNative context)
	{
		InitMethods(context);
	}
	
	public void OpenUri(JSONObject json)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setData(Uri.parse((String)json.get("url")));

		act.startActivity(intent);
	}

	public void ShowWeb(JSONObject json)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setData(Uri.parse((String)json.get("url")));

		act.startActivity(intent);
	}

	public static boolean isx86Port()
	{
		String arch = System.getProperty("os.arch");

		// Matches os.arch values such as "x86", "x86_64" and "amd64".
		return arch != null && (arch.contains("x86") || arch.contains("amd64"));
	}

	public void ExitDialog(JSONObject json)
	{
		act.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(act);

				builder.setMessage("Are you sure you want to exit?").setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// Sends the task to the background before finishing the activity.
							act.moveTaskToBack(true);
							act.finish();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id){ dialog.cancel(); }
					});

				AlertDialog alert = builder.create();

				alert.show();
			}
		});
	}

	public static void AsyncTask()
	{
		// Checks only below API 16; newer devices keep async true.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			try
			{
				// A class that cannot be loaded means AsyncTask is unavailable, so the flag is
				// cleared.
				Class.forName("android.os.AsyncTask");
			}
			catch(Throwable e){ async = false; }
		}
	}

	public void CheckAsyncTask(JSONObject json)
	{
		JSONObject send = new JSONObject();
		
		send.put("method", "CheckAsyncTask");
		send.put("result", async);
		
		AosNative.SendMessage(send);
	}
}
