/*
 * Offers three buttons. Send feedback sets the don't-show preference and opens an email chooser
 * with a preset subject. Never only sets that preference, and Maybe later leaves it unset so the
 * prompt can come back.
 */
package com.melsavik.workoutlog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Follow-up for users who answered "It's alright"; offers to send feedback by email.
 */
public class RateItsAlrightDialog extends DialogFragment {

	public static RateItsAlrightDialog newInstance() {
		return new RateItsAlrightDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Preferences appPrefs = new Preferences(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("How can we improve?");
		builder.setMessage("Would you tell us what would make the app better for you?");
		builder.setPositiveButton("Send feedback", (dialog, id) -> {
			// Set before the chooser opens, so the prompt stays off even if no email is sent.
			appPrefs.setDontShow(true);
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "App Feedback - It's alright");
			startActivity(Intent.createChooser(emailIntent, "Send email"));
		});
		builder.setNegativeButton("Never", (dialog, id) -> appPrefs.setDontShow(true));
		builder.setNeutralButton("Maybe later", null);
		return builder.create();
	}
}
