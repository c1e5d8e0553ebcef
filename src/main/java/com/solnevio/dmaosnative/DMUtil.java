package com.solnevio.dmaosnative;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import org.json.simple.JSONObject;

public class DMUtil extends DMBaseClass
{
	public static boolean async = true;

	public DMUtil(AosNative context)
	{
		InitMethods(context);
	}
	
	public void OpenUri(JSONObject json)
	{
		Intent marketLaunch = new Intent(Intent.ACTION_VIEW);

		marketLaunch.setData(Uri.parse((String)json.get("url")));

		act.startActivity(marketLaunch);
	}

	public void ShowWeb(JSONObject json)
	{
		Intent marketLaunch = new Intent(Intent.ACTION_VIEW);

		marketLaunch.setData(Uri.parse((String)json.get("url")));

		act.startActivity(marketLaunch);
	}

	public static boolean isx86Port()
	{
		String kernalVersion = System.getProperty("os.arch");

		return kernalVersion != null && (kernalVersion.contains("x86") || kernalVersion.contains("amd64"));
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
		if (Build.VERSION.SDK_INT < 16)
		{
			try
			{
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
