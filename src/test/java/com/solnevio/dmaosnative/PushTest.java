/*
 * Covers GCM registration and push delivery under Robolectric.
 * GCMController.ProcessRegisterInBackground answers Unity from another thread, so register counts
 * the messages that carry a regId, waits with UnityLog.await until that count grows, and then
 * reads the newest OnSetAppActive reply. push sends the GCM broadcast as an ordered broadcast,
 * checks that the receiver marked it handled, and finds the GcmIntentService it started. It then
 * runs that service's intent by hand, checks that the wake lock was released, and returns whatever
 * notification was posted under NOTIFICATION_ID.
 */
package com.solnevio.dmaosnative;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solnevio.gcm.GCMController;
import com.solnevio.gcm.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** GCM registration as Unity starts it, and a push through the receiver and the service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	static int regIds()
	{
		int n = 0;
		// Each message to Unity that mentions regId counts, so a call to register waits for
		// exactly one new one.
		for (String line : UnityLog.all()) if (line.contains("regId")) n++;
		return n;
	}

	static String register(String senderId)
	{
		int n = regIds();
		GCMController.ProcessRegisterInBackground(senderId);
		assertTrue(UnityLog.await(() -> regIds() > n));
		return (String) UnityLog.reply("OnSetAppActive").get("regId");
	}

	@Test
	public void registersOnceAndAgainForANewAppVersion()
	{
		AosNative act = Robolectric.buildActivity(AosNative.class).setup().get();
		act.BuildGooglePlayService("S1");
		String pkg = act.getPackageName();
		// The id is the sender id joined to the package name, "S1:" plus the package.
		assertEquals("S1:" + pkg, register("S1"));
		// A second registration under another sender keeps the stored S1 id, because the app
		// version has not changed.
		assertEquals("S1:" + pkg, register("S2"));
		// Storing appVersion -5 makes the saved version differ from the app's, so the next call
		// registers again and now gets the S2 id.
		act.getSharedPreferences("AosNative", Context.MODE_PRIVATE).edit().putInt("appVersion", -5).commit();
		assertEquals("S2:" + pkg, register("S2"));

		act.getSharedPreferences("AosNative", Context.MODE_PRIVATE).edit().clear().commit();
		// After the preferences are cleared, an empty sender id fails: an Error is logged under
		// "GCM Controller" and no new regId is sent, so the newest one is still S2.
		GCMController.ProcessRegisterInBackground("");
		assertTrue(UnityLog.await(() -> ShadowLog.getLogsForTag("GCM Controller").stream().anyMatch(l -> l.msg.contains("Error"))));
		assertEquals("S2:" + pkg, UnityLog.reply("OnSetAppActive").get("regId"));
	}

	/** Sends a GCM broadcast, runs the service it starts, and answers the notification posted, or null. */
	static Notification push(Intent extras)
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(extras);
		// A one-element array lets the anonymous receiver write the result code back out.
		int[] result = {0};
		app.sendOrderedBroadcast(gcm, null, new BroadcastReceiver()
		{
			public void onReceive(Context c, Intent i) { result[0] = getResultCode(); }
		}, null, Activity.RESULT_CANCELED, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, result[0]);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	@Test
	public void pushPostsNotificationUnlessEmptyOrNotAMessage()
	{
		// Neither an empty message nor a message of type deleted_messages posts a notification. An
		// ordinary message is posted with the title DMAosNative and the message text as its body.
		assertNull(push(new Intent().putExtra("message", "")));
		assertNull(push(new Intent().putExtra("message", "hi").putExtra("message_type", "deleted_messages")));
		Notification n = push(new Intent().putExtra("message", "Your energy is full"));
		assertEquals("DMAosNative", shadowOf(n).getContentTitle());
		assertEquals("Your energy is full", shadowOf(n).getContentText());
	}
}
