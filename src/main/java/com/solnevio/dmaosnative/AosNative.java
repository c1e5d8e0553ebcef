/*
 * Unity activity that passes JSON messages between Unity and Android helper objects. Unity calls
 * RecvMessage with JSON holding "class" and "method". The class name picks a helper from the map
 * that DMSetAppActive fills, and the named method is invoked by reflection with the whole JSON
 * object. Replies go back as JSON strings to the "DMNative" object's "CallbackJavaFunc".
 * DMSetAppActive must run before dispatch or Google API setup, since BuildConnectApiClient uses
 * the registered DMGooglePlus helper as its callbacks.
 */
package com.solnevio.dmaosnative;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.solnevio.gcm.GCMController;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class AosNative extends UnityPlayerActivity
{
	/**
	 * Set in onCreate so static code can reach the running activity.
	 */
	public static AosNative								instance = null;
	public static Handler								mHandler = new Handler();
	
	
	/**
	 * Keyed by the same names Unity sends in the JSON "class" field.
	 */
	private Map<String, DMBaseClass >			helpers = new HashMap();
	public static final int						REQUEST_CODE_SIGN_IN = 1;
	public GoogleApiClient						mGoogleApiClient; 
	
	boolean												IsAppActive = false;
	boolean												IsSetActive = false;
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);
		
		DMUtil.AsyncTask();
		AosNative.instance = this;
	} 
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Does nothing if DMSetAppActive never registered any helpers.
		for( DMBaseClass helper : helpers.values() )
		{
			helper.onDestroy();
		}
	}
	
	public boolean BuildConnectApiClient()
	{

		boolean result = false;

		try
		{
			// An already connected client is dropped before it is replaced by a new one.
			if( mGoogleApiClient != null && mGoogleApiClient.isConnected() )
			{
				mGoogleApiClient.disconnect();
			}

			DMGooglePlus plus = (DMGooglePlus)helpers.get("DMGooglePlus");
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);

			builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
			builder.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).addConnectionCallbacks(plus).addOnConnectionFailedListener(plus);
			
			mGoogleApiClient = builder.build();
			mGoogleApiClient.connect();

			result = true;
		}
		catch (Exception e)
		{
			result = false;
		}

		return result;
	}
	
	
	public void BuildGooglePlayService(String senderID)
	{
		// MakeMethod yields {"method":"OnSetAppActive"}, which is parsed so more fields can be
		// added.
		JSONObject json = (JSONObject)JSONValue.parse(MakeMethod("OnSetAppActive"));
		
		if(GCMController.checkPlayServices(this))
		{
			// isGPSFailed is true if the Play Services check fails or the client build throws.
			json.put("isGPSFailed", !BuildConnectApiClient());
		}
		else
		{
			json.put("isGPSFailed", true);
		}

		SendMessage(json.toString());
	}
	public void DMInitLocale(String receiver)
	{
		JSONObject json = (JSONObject)JSONValue.parse(MakeMethod("OnInitLocale"));
		
		json.put("market", "glb");
		
		Locale locale = getResources().getConfiguration().locale;
		json.put("country", locale.getCountry());
		json.put("language", locale.getLanguage());
		
		SendMessage(json.toString());
	}
	
	public void DMSetAppActive(String senderID)
	{
		try
		{
			// Filled only when empty, so repeated calls keep the same helper instances.
			if(helpers.size() == 0)
			{
				helpers.put("DMInApp", new DMInApp(this));
				helpers.put("DMGooglePlus", new DMGooglePlus(this));
				helpers.put("DMGooglePlay", new DMGooglePlay(this));
				helpers.put("DMUtil", new DMUtil(this));
			}
		}
		catch (Exception e)
		{
			SendErrorMessage("DMSetAppActive" + e.toString());
		}

		// Set even when creating a helper threw.
		IsAppActive = true;
	}
	
	public void DMSetAppInactive(boolean isDisconnect)
	{
		if(isDisconnect)
		{
			if( mGoogleApiClient != null && mGoogleApiClient.isConnected() )
			{
				mGoogleApiClient.disconnect();
			}
		}
		IsAppActive = false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Every helper receives every result and must filter by requestCode itself.
		for( DMBaseClass helper : helpers.values() )
		{
			helper.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	public void RecvMessage(String strFromUnity) 
	{
		String className = "";
		String methodName = "";
		
		try
		{
			JSONObject json = (JSONObject)JSONValue.parse(strFromUnity);
			className = (String)json.get("class");
			
			Log.d("FB2NATIVE", "RecvMessage:" + strFromUnity);
			
			DMBaseClass helper = helpers.get(className);
			if(helper == null)
			{
				throw new Exception("Not Find Class:" + className);
			}
			methodName = (String)json.get("method");
			
			Method m = helper.GetMethod(methodName);
			if(m == null)
			{
				throw new Exception("Not Find Method:" + json.get("method"));
			}
			// The helper method gets the parsed JSON object as its only argument.
			m.invoke(helper, json);
		}
		catch (Exception e) 
		{
			// For an unknown class "X", methodName is still empty, giving "X::Not Find Class:X".
			String msg = className + ":" + methodName + ":" + e.getMessage(); 
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			SendErrorMessage(msg);
		} 
	}
	
	public static void SendMessage(JSONObject data)
	{
		// Both overloads deliver to the same Unity object and method.
		UnityPlayer.UnitySendMessage("DMNative", "CallbackJavaFunc", data.toString());
	}
	public static void SendMessage(String data)
	{
		UnityPlayer.UnitySendMessage("DMNative", "CallbackJavaFunc", data);
	}
	public static String MakeMethod(String method)
	{
		return String.format("{\"method\":\"%s\"}", method);
	}
	public static void SendErrorMessage(String error)
	{
		JSONObject json = new JSONObject();
        // "onErrorLog" lets the Unity side tell errors apart from "onLog" messages.
        json.put("method", "onErrorLog");
        json.put("message", error);
        
        AosNative.SendMessage(json);
	}
	
	public static void SendLogMessage(String msg)
	{
		JSONObject json = new JSONObject();
        json.put("method", "onLog");
        json.put("message", msg);
        
        AosNative.SendMessage(json);
	}
}
