/*
 * Stand-in for the display-ad SDK's popup dialog (an ad service is not rebuilt here). It shows a
 * plain view of the ad: one solid block labelled with the ad's image url; a tap closes it.
 */
package com.igaworks.displayad.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.igaworks.displayad.b.c;

public class s extends Dialog {
	public s(Context context, int theme, c ad, String adKey) {
		super(context, theme);
		TextView view = new TextView(context);
		view.setText(ad.b());
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.rgb(30, 110, 200));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(view);
	}
}
