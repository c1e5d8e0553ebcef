/*
 * Drives PopupAdManager on a Robolectric activity: request builds a manager whose listener writes
 * each callback into events as text, asks for an ad and idles the main looper so queued work has
 * run. Tests then check the recorded sequence and the latest dialog.
 */
package com.igaworks.displayad.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.WindowManager;

import com.igaworks.displayad.common.DAErrorCode;
import com.igaworks.displayad.interfaces.IPopupEventCallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PopupAdManagerTest {
	/**
	 * Shared by all managers a test creates, so several requests append in order.
	 */
	private final List<String> events = new ArrayList<String>();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private PopupAdManager request(String appKey) {
		PopupAdManager manager = new PopupAdManager(activity);
		manager.setPopupEventCallbackListener(new IPopupEventCallbackListener() {
			public void OnPopupAdClosed() { events.add("closed"); }
			public void OnPopupAdReceiveFailed(DAErrorCode code) { events.add("failed " + code.getErrorCode()); }
			public void OnPopupAdReceiveSuccess() { events.add("success"); }
		});
		manager.requestAd(activity, appKey);
		// Runs the tasks queued on the main looper, so callbacks have arrived before request
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	@Test
	public void registeredAdShowsPopupAndReportsSuccessThenClosed() {
		// A key given an image URL by the register call, so a popup can be shown for it.
		com.igaworks.displayad.c.a.register("app-with-ad", "http://ads.example/popup.png");
		request("app-with-ad");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("[success]", events.toString());
		dialog.dismiss();
		// The close callback also waits on the looper after dismiss.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[success, closed]", events.toString());
	}

	@Test
	public void noAdErrorAnswerAndTimeoutReportFailure() {
		request("app-without-ads");
		PopupAdManager manager = request("");
		// Failures in call order: a key with nothing registered, an empty key, then the response
		// callback called directly with these arguments.
		manager.onNetResponseListener(3, null, null, true);
		assertEquals("[failed 5002, failed " + com.igaworks.displayad.c.a.ERROR_INVALID_APP_KEY + ", failed 5000]",
				events.toString());
		// None of the three may show a dialog.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void fullscreenActivityGetsFullscreenTheme() {
		PopupAdManager manager = new PopupAdManager(activity);
		// The theme follows the activity window's fullscreen flag.
		assertEquals(android.R.style.Theme_Translucent_NoTitleBar, manager.getTheme(activity));
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, manager.getTheme(activity));
	}
}
