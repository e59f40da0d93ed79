package com.melsavik.workoutlog;

import android.app.Activity;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network, which is not rebuilt: no network, no ad views. It only shows a
 * plain placeholder text in the ad area of unpaid users' screens.
 */
public class Ads {

	public Ads(Activity activity) {
	}

	public void loadAds(LinearLayout adViewContainer, TextView adViewText, Display display) {
		if (adViewText != null) {
			adViewText.setText("Ad space");
			adViewText.setVisibility(View.VISIBLE);
		}
	}

	public void reloadAds(LinearLayout adViewContainer, TextView adViewText, Display display) {
		loadAds(adViewContainer, adViewText, display);
	}
}
