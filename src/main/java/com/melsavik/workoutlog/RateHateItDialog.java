package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

public class RateHateItDialog extends DialogFragment {
	private Activity mActivity;
	/**
	 * Static, so every instance shares it; it is reassigned each time a dialog is built.
	 */
	protected static Preferences appPrefs;

	private String TAG = "com.melsavik.workoutlog.RateHateItDialog";

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		mActivity = activity;
	}
	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();
		mActivity = null;
	}
	public static RateHateItDialog newInstance() {
		RateHateItDialog frag = new RateHateItDialog();
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		appPrefs = new Preferences(mActivity);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("How can we improve?");
		builder.setMessage("We're sorry you're disappointed with Simple Workout Log. Would you be willing to provide us with some feedback on what you would like to see changed?");
		builder.setPositiveButton("If I must...", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				appPrefs.setDontShow(true);
				// ACTION_SENDTO with a mailto URI limits the handlers to email apps, and the
				// chooser lets the user pick one of them.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Simple Workout Log Feedback - Needs work!");
				startActivity(Intent.createChooser(emailIntent, "Send email"));
			}
		});
		builder.setNegativeButton("Never", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				appPrefs.setDontShow(true);
			}
		});
		builder.setNeutralButton("Maybe later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// no code needed
			}
		});
		return builder.create();
	}
}
