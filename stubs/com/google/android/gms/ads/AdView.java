// Stand-in for the ad service's banner (not rebuilt): the word "Ad" on one solid colour, and the
// state the activity last gave it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public String state = "new";

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(250, 200, 60));
	}

	public void loadAd() { state = "loaded"; }
	public void resume() { state = "resumed"; }
	public void pause() { state = "paused"; }
	public void destroy() { state = "destroyed"; }
}
