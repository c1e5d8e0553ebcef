/*
 * Stand-in for the display-ad SDK's net manager (an ad service is not rebuilt here). There is no
 * ad server: the ad-list request (kind 3) answers, on the main looper, a list of the ads that a
 * test's own call registered for the app key, and none otherwise; an empty app key gets an error
 * answer. The popup image request (kind 6) fetches nothing and answers without data.
 */
package com.igaworks.displayad.c;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class a {
	public static final int ERROR_INVALID_APP_KEY = 1000;
	private static final Map<String, List<String>> registeredAds = new HashMap<String, List<String>>();

	private Handler handler = new Handler(Looper.getMainLooper());

	public a(Context context) {
	}

	/** Registers an ad, by its image url, for the app key. */
	public static void register(String appKey, String imageUrl) {
		if (!registeredAds.containsKey(appKey))
			registeredAds.put(appKey, new ArrayList<String>());
		registeredAds.get(appKey).add(imageUrl);
	}

	public void a(final int what, String url, final com.igaworks.displayad.interfaces.a listener) {
		answer(listener, what, "");
	}

	public void a(int what, String url, String appKey, com.igaworks.displayad.interfaces.a listener) {
		JSONObject answer = new JSONObject();
		try {
			if (appKey == null || appKey.isEmpty()) {
				answer.put("Result", false);
				answer.put("ResultCode", ERROR_INVALID_APP_KEY);
			} else {
				JSONArray ads = new JSONArray();
				List<String> images = registeredAds.get(appKey);
				if (images != null) {
					for (String image : images)
						ads.put(new JSONObject().put("ImageUrl", image));
				}
				answer.put("Result", true);
				answer.put("AdKey", appKey);
				answer.put("Ads", ads);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		answer(listener, what, answer.toString());
	}

	private void answer(final com.igaworks.displayad.interfaces.a listener, final int what, final String response) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onNetResponseListener(what, "200", response, false);
			}
		});
	}
}
