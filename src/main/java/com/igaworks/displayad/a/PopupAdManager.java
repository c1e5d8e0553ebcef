/*
 * Requests a popup ad through netManager and shows it as a dialog. The reply comes back through
 * onNetResponseListener with request code 3 and goes to handleResponse. That method fills
 * adInfoList and adKey and either calls showPopup or reports a failure code. showPopup builds the
 * dialog from the first list entry only and reports success after show(); a later dismissal
 * reports closed. Every outcome goes through the three On* methods, which forward to the listener
 * from setPopupEventCallbackListener when one is set. requestAd needs the Context constructor,
 * because the no-argument one leaves netManager null.
 */
package com.igaworks.displayad.a;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.igaworks.displayad.common.DAErrorCode;
import com.igaworks.displayad.interfaces.IPopupEventCallbackListener;

import java.util.ArrayList;

public class PopupAdManager implements IPopupEventCallbackListener, com.igaworks.displayad.interfaces.a {
	private Context context;
	private com.igaworks.displayad.c.a netManager;
	/**
	 * Raw list filled from each successful reply. Only index 0 is ever read, and only after the
	 * size check in handleResponse.
	 */
	private ArrayList adInfoList = null;
	private String adKey = "";
	private IPopupEventCallbackListener popupEventCallbackListener;
	private Dialog dialog;

	public PopupAdManager() {
		init();
	}

	public PopupAdManager(Context _context) {
		this.context = _context;
		init();
		netManager = new com.igaworks.displayad.c.a(context);
		com.igaworks.displayad.common.b.a(context);
	}

	private void init() {

	}

	/**
	 * Only strings longer than four characters are passed on, with request code 6. Null or shorter
	 * values send nothing.
	 */
	private void requestPopupInfo(String imageURL) {
		if (imageURL != null && imageURL.length() > 4)
			netManager.a(6, imageURL, this);

	}

	private void clearAdList() {
		if (adInfoList != null)
			adInfoList.clear();
	}

	@Override
	public void OnPopupAdClosed() {
		// With no listener registered, the event is dropped silently. The same applies to the
		// other two forwarding methods.
		if (popupEventCallbackListener != null)
			popupEventCallbackListener.OnPopupAdClosed();
	}

	@Override
	public void OnPopupAdReceiveFailed(DAErrorCode errorCode) {
		if (popupEventCallbackListener != null)
			popupEventCallbackListener.OnPopupAdReceiveFailed(errorCode);
	}

	@Override
	public void OnPopupAdReceiveSuccess() {
		if (popupEventCallbackListener != null)
			popupEventCallbackListener.OnPopupAdReceiveSuccess();
	}

	/**
	 * szData receives the callback's response string and isError its timeout flag. Every path ends
	 * in exactly one success or failure report.
	 */
	private void handleResponse(String szData, String netStateCode, boolean isError) {
		try {
			if (isError) {
				// A timeout reports code 5000 without looking at szData.
				OnPopupAdReceiveFailed(new DAErrorCode(5000));
			} else {
				if (szData != null && szData.length() > 0) {
					if (com.igaworks.displayad.common.i.a(szData)) {
						adInfoList = com.igaworks.displayad.common.i.f(szData);
						adKey = com.igaworks.displayad.common.i.b(szData);
						if (adInfoList != null && adInfoList.size() > 0) {
							showPopup();
						} else {
							// A reply that passes the first check but yields no entries reports
							// 5002, and no dialog is shown.
							OnPopupAdReceiveFailed(new DAErrorCode(5002));
						}

					} else {
						int errorCode = com.igaworks.displayad.common.i.h(szData);
						OnPopupAdReceiveFailed(new DAErrorCode(errorCode));
					}
				} else {
					// An empty or null reply reports 200, the same code used for any exception
					// thrown in this method.
					OnPopupAdReceiveFailed(new DAErrorCode(200));
				}
			}
		} catch (Exception e) {
			OnPopupAdReceiveFailed(new DAErrorCode(200));
		}
	}

	/**
	 * Clears the ad list only. adKey and any dialog reference stay, and the listener stays
	 * registered.
	 */
	public void reset() {
		clearAdList();
		init();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void requestAd(Context context, String appKey) {
		setContext(context);
		// Replies arrive through onNetResponseListener, which handles only code 3, the code this
		// request uses.
		netManager.a(3, "", appKey, this);
	}

	public void setPopupEventCallbackListener(
			IPopupEventCallbackListener _listener) {
		this.popupEventCallbackListener = _listener;
	}

	/**
	 * Defaults to the translucent no-title theme, which is also the result for a non-Activity
	 * context or any other exception.
	 */
	public int getTheme(Context context) {
		int theme = android.R.style.Theme_Translucent_NoTitleBar;

		try {
			int flag = ((Activity) context).getWindow().getAttributes().flags;
			// Only the FLAG_FULLSCREEN bit is tested. If context is not an Activity, the cast throws
			// and the non-fullscreen theme is kept.
			if ((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
				theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
			}

		} catch (Exception e) {

		}
		return theme;
	}

	public void showPopup() {
		try {

			int theme = getTheme(context);

			// Sent before the dialog is built, using the first entry's value. The reply, with code
			// 6, is ignored by onNetResponseListener.
			requestPopupInfo(((com.igaworks.displayad.b.c) adInfoList.get(0)).b());

			// Only the reference is dropped. An earlier dialog is not dismissed here.
			if(dialog!=null)
				dialog = null;
			
			dialog = new com.igaworks.displayad.activity.s(context, theme,
					(com.igaworks.displayad.b.c) adInfoList.get(0), adKey);
			dialog.show();
			// The listener is attached after show(), so the closed event reaches the callback only
			// through this dismissal path.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					OnPopupAdClosed();
				}
			});

			OnPopupAdReceiveSuccess();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building or showing the dialog reports code 200. Success is
			// reported only when every step before it has finished.
			OnPopupAdReceiveFailed(new DAErrorCode(200));
		}
	}

	@Override
	public void onNetResponseListener(int what, String netStateCode,
			String responseString, boolean isTimeout) {
		// Only code 3 is routed to handleResponse. Other codes, including the 6 from
		// requestPopupInfo, are ignored, and netStateCode is passed along but never read.
		switch (what) {
		case 3:
			handleResponse(responseString, netStateCode, isTimeout);
			break;

		}
	}

}
