/*
 * Handles GCM intents passed on by GcmBroadcastReceiver on the IntentService worker thread,
 * turning each regular message that carries a non-empty "message" extra into a status-bar
 * notification. Send-error and deleted notices are dropped, and the receiver's wake lock is
 * released after the intent is handled. Tapping the notification opens AosNative with the text in
 * the "msg" extra.
 */
package com.solnevio.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solnevio.dmaosnative.AosNative;

public class GcmIntentService extends IntentService {  
    /**
     * A fixed ID, so each new message replaces the previous notification instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 1;  
    NotificationCompat.Builder builder;   
    private static final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        super(TAG);
    }
 
    @Override
    protected void onHandleIntent(Intent intent) { 
        Bundle extras = intent.getExtras();  
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this); 
        // The getMessageType() intent parameter must be the intent you received        
        // in your BroadcastReceiver.   
        String messageType = gcm.getMessageType(intent);   
  
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle         
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {   
                // send errors are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) { 
                // deleted-message notices are ignored
            // If it's a regular GCM message, do some work.  
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {  
            	// Any failure while reading the message or building the notification is logged.
            	try { 
            		// A missing or empty "message" extra produces no notification.
            		String msg = extras.getString("message");	 
	            	if(msg!=null)
	            	{ 
	            		if(!msg.equals(""))
	            		{
	            			sendNotification(msg);
	            		}
	            	} 
            	}catch(Exception e){
            		// Catching here lets the wake lock still be released below when building the
            		// notification fails.
            		Log.e(TAG, "notification failed", e);
            	}
            }  
        }   
        // Release the wake lock provided by the WakefulBroadcastReceiver, whatever the intent held.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }   
 
    private void sendNotification(String msg) {
    	NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE); 
        
    	// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
    	// rather than from an activity.
    	Intent intent = new Intent(getApplicationContext(), AosNative.class);  
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        intent.putExtra("msg", msg);                
        String packagename = getPackageName();     
        Context context = getApplicationContext(); 
        Resources resources = getResources();    
        // The app name and icon are looked up by resource name at run time; if app_name is not
        // found, getString throws and the failure is logged by the caller.
        int app_name_def = resources.getIdentifier(packagename + ":string/app_name", null, null);   
        String app_name = resources.getString(app_name_def);   
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so tapping opens
        // AosNative with the latest message rather than an older one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,    
         intent, PendingIntent.FLAG_UPDATE_CURRENT); 
        int icon_id = resources.getIdentifier(packagename + ":drawable/app_icon", null, null);  
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);   
        
        // The vibration pattern below starts immediately and vibrates for 500 ms, and auto-cancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder =   
        new NotificationCompat.Builder(this)
        .setSmallIcon(icon_id) 
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon_id))
        .setTicker(app_name + ":" + msg)   
        .setContentTitle(app_name)  
        .setContentText(msg)   
        .setSound(soundUri)         
        .setAutoCancel(true)      
        .setVibrate(new long[] { 0, 500 });        
        mBuilder.setContentIntent(contentIntent);           
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());     
    }
}
