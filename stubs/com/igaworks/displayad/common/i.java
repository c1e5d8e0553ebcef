/*
 * Stand-in for the display-ad SDK's reader of ad-list answers (an ad service is not rebuilt here).
 * It reads the JSON that the net manager stand-in (com.igaworks.displayad.c.a) answers.
 */
package com.igaworks.displayad.common;

import com.igaworks.displayad.b.c;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class i {
	/** Whether the answer is a success. */
	public static boolean a(String answer) throws JSONException {
		return new JSONObject(answer).getBoolean("Result");
	}

	/** The ads of the answer. */
	public static ArrayList f(String answer) throws JSONException {
		JSONArray ads = new JSONObject(answer).getJSONArray("Ads");
		ArrayList<c> list = new ArrayList<c>();
		for (int n = 0; n < ads.length(); n++) {
			list.add(new c(ads.getJSONObject(n).getString("ImageUrl")));
		}
		return list;
	}

	/** The ad key of the answer. */
	public static String b(String answer) throws JSONException {
		return new JSONObject(answer).getString("AdKey");
	}

	/** The error code of the answer. */
	public static int h(String answer) throws JSONException {
		return new JSONObject(answer).getInt("ResultCode");
	}
}
