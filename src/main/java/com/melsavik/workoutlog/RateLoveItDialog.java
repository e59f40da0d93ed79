package com.melsavik.workoutlog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Follow-up for users who answered "Love it!"; offers to rate the app in the store.
 */
public class RateLoveItDialog extends DialogFragment {

	public static RateLoveItDialog newInstance() {
		return new RateLoveItDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Preferences appPrefs = new Preferences(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Rate the app");
		builder.setMessage("Glad you like it! Would you take a moment to rate the app?");
		builder.setPositiveButton("Rate it", (dialog, id) -> {
			appPrefs.setDontShow(true);
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melsavik.workoutlog")));
			} catch (ActivityNotFoundException e) {
				// No store app is installed to open the page.
			}
		});
		builder.setNegativeButton("Never", (dialog, id) -> appPrefs.setDontShow(true));
		// Leaves the preference unset so the rating prompt can appear again.
		builder.setNeutralButton("Maybe later", null);
		return builder.create();
	}
}
