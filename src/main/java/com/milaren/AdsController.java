package com.milaren;

import android.app.Activity;
import android.content.Intent;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.milaren.reflexis.R;

/** Shows the banner ad at the bottom of the game's layout and keeps it in step with the activity. */
public class AdsController {
	private static AdView sAdView;

	public static void init(Activity activity, RelativeLayout layout) {
		sAdView = new AdView(activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				activity.getResources().getDimensionPixelSize(R.dimen.ads_banner_height));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addView(sAdView, params);
		sAdView.loadAd();
	}

	public static void onResume(Activity activity) {
		sAdView.resume();
	}

	public static void onPause(Activity activity) {
		sAdView.pause();
	}

	public static void onDestroy(Activity activity) {
		sAdView.destroy();
	}

	/** The ads start no activity, so no result is theirs. */
	public static boolean handleActivityResult(int request, int response, Intent data) {
		return false;
	}
}
