/*
 * Checks Google Play Services on the host activity and registers the device with Google Cloud
 * Messaging, caching the registration ID in shared preferences together with the app's version
 * code. checkPlayServices stores the activity in the static mainContext, which every later step
 * reads, so it has to run before ProcessRegisterInBackground. Registration runs on an AsyncTask:
 * it reuses a cached ID when the stored version matches the installed one, otherwise asks the GCM
 * service for a new ID and saves it, then forwards the ID to the native layer in an OnSetAppActive
 * message.
 */
package com.solnevio.gcm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solnevio.dmaosnative.AosNative;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GCMController {
	/**
	 * Created lazily by the background task on first registration and then reused by later
	 * registrations.
	 */
	private static GoogleCloudMessaging gcm;   
	/**
	 * Null until checkPlayServices runs; the background task, the preference lookup and the dialog
	 * callbacks all read it.
	 */
	public static AosNative mainContext=null; 
	public static final String EXTRA_MESSAGE = "message";     
    public static final String PROPERTY_REG_ID = "registration_id";    
    private static final String PROPERTY_APP_VERSION = "appVersion";   
    /**
     * Request code handed to the error dialog, so the activity's onActivityResult can tell this
     * resolution apart from other results.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9012; 
    private static final String TAG = "GCM Controller"; 
    /**
     * Holds the last status from isGooglePlayServicesAvailable so the UI-thread runnable below can
     * build the matching dialog.
     */
    public static int gpsAvailable=0;
	 
	/**
	 * Returns true only for ConnectionResult.SUCCESS; a recoverable error shows a resolution
	 * dialog and returns false, an unrecoverable one shows a toast and finishes the activity, and
	 * any exception is logged with false returned.
	 */
	public static boolean checkPlayServices(AosNative cont) {
        boolean chk=false;
        mainContext=cont;
        try
        {
        	Log.d("GPS", "checkPlayServices 0");
            gpsAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainContext);
            Log.d("GPS", "checkPlayServices 1");
            if (gpsAvailable != ConnectionResult.SUCCESS)
            { 
            	Log.d("GPS", "checkPlayServices 2");	
                if (GooglePlayServicesUtil.isUserRecoverableError(gpsAvailable))
                {
                	Log.d("GPS", "checkPlayServices 3");
                    // The dialog is posted to the UI thread so this check can be called from a
                    // non-UI thread.
                    mainContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() { 
                            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(gpsAvailable, mainContext,PLAY_SERVICES_RESOLUTION_REQUEST);
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling the resolution dialog ends the activity, since
                                    // the app cannot continue without Play Services.
                                    mainContext.finish(); 
                                } 	
                            });
                            dialog.show();
                        } 
                    });	
                    
                } else {
                	Log.d("GPS", "checkPlayServices 3-1"); 
                	Toast.makeText(mainContext,"Google Play Services is not available.", Toast.LENGTH_LONG).show();
                    mainContext.finish();
                }  
                Log.d("GPS", "checkPlayServices 4");	
            } else {
                chk = true;
            }
        }catch(Exception e){
        	Log.d("GPS", "checkPlayServices e:"+e.getMessage()); 
        }
        return chk;
    }
    
	//*  Registers the application with GCM servers asynchronously.
     //*  Stores the registration ID and the app versionCode in the application's
     //*  shared preferences.
    
    public static void ProcessRegisterInBackground(final String SenderID){
    	
        // background activity that "registers" the device     
    	class RegisterGCMBackground extends AsyncTask<String,Void,String>
    	{
    		  /**
    		   * Only args[0] is read; the result is empty on success and holds the error text when
    		   * registration throws an IOException.
    		   */
    		  protected String doInBackground(final String... args) {  
		          String msg = "";
		          String regid;
		          String SenderID = args[0];
		          try {  
		              regid = GetRegId(mainContext);   
		              // An empty ID means nothing was cached or it was saved under another app
		              // version, so a fresh registration is needed.
		              if(regid.equals(""))
		              {
			              if (gcm == null) { 
			                  gcm = GoogleCloudMessaging.getInstance(mainContext); 
			              } 
			              // register is a blocking network call, which is why it runs in
			              // doInBackground rather than on the UI thread.
			              regid = gcm.register(SenderID); 
		                  SetRegId(mainContext, regid);
		              }
		              
		          	  // The cached or new ID is attached to the OnSetAppActive method message and
		          	  // sent to the native layer on either path.
		          	  JSONObject json = (JSONObject)JSONValue.parse(AosNative.MakeMethod("OnSetAppActive"));
		          	  json.put("regId", regid);
		          	  AosNative.SendMessage(json.toString()); 
		              
		          } catch (IOException ex) {
		              msg = "Error :" + ex.getMessage();
		          }
		  
		          return msg;
		      }
    		  
		      /**
		       * Runs on the UI thread after doInBackground and only logs its result.
		       */
		      protected void onPostExecute(String msg) {
		          Log.i(TAG, "onPostExecute ="+msg); 
		      }
    	}
    	
    	// The two trailing nulls fill the varargs and are ignored, since the task reads only the
    	// first argument.
    	new RegisterGCMBackground().execute(SenderID,null,null);
    } 
    
    /**    
    * Stores the registration ID and the app versionCode in the application's    
    * {@code SharedPreferences}.     
    *  
    * @param context application's context.   
    * @param regId registration ID    
    */    
    private static void SetRegId(Context context, String regId) {    
        final SharedPreferences prefs = getGcmPreferences(context);   
        // The version is saved next to the ID so GetRegId can reject the ID after an app update.
        int appVersion = GetVersion(context);    
        SharedPreferences.Editor editor = prefs.edit();      
        editor.putString(PROPERTY_REG_ID, regId);    
        editor.putInt(PROPERTY_APP_VERSION, appVersion);    
        editor.commit(); 
        
    }   
    
    /**   
     * Gets the current registration ID for application on GCM service, if there is one.  
     *    
     * @return registration ID, or empty string if there is no existing    
     *         registration ID.    
     */    
    private static String GetRegId(Context context) {    
        final SharedPreferences prefs = getGcmPreferences(context);  
        String regid = prefs.getString(PROPERTY_REG_ID, "");  
        if (regid.equals("")) { 
            Log.i(TAG, "Registration not found.");    
            return "";   
        }    
        // A registration ID stored under a different app version is not used.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE); 
        int currentVersion = GetVersion(context);     
        // For example, an ID saved under versionCode 3 and read after an update to 4 yields "", so
        // the task registers again and overwrites both keys. A missing version reads as
        // Integer.MIN_VALUE and is compared the same way.
        if (registeredVersion != currentVersion) { 
            Log.i(TAG, "App version changed.");   
            return "";    
        }    
        return regid;   
    }   
    
    private static SharedPreferences getGcmPreferences(Context context) {  
        // The preferences file is opened from mainContext and named after its class's simple name,
        // whatever context is passed in.
        return mainContext.getSharedPreferences(mainContext.getClass().getSimpleName(),    
        Context.MODE_PRIVATE);    
    }   
    
    /**   
     * @return Application's version code from the {@code PackageManager}.   
     */   
    private static int GetVersion(Context context) { 
        try {   
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);  
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) { 
            // The checked exception is wrapped so callers do not have to declare it.
            throw new RuntimeException("Could not get package name: " + e); 
        }    
    } 
}
