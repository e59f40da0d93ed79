/*
 * Offers one to five rings as a single-choice list with the stored count checked. A pick saves the
 * count, has the host Settings activity refresh, and closes the dialog.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Picks how many times the timer alert sound plays.
 */
public class SettingsRepeatDialog extends DialogFragment {
	private Activity mActivity;
	protected Preferences appPrefs;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	public static SettingsRepeatDialog newInstance() {
		return new SettingsRepeatDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		appPrefs = new Preferences(mActivity);
		String[] items = {"1 Ring", "2 Rings", "3 Rings", "4 Rings", "5 Rings"};
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Repeat");
		// Rows are zero-based and counts one-based, so the value is shifted both ways: a stored 3
		// checks row 2 ("3 Rings"), and picking row 4 stores 5.
		builder.setSingleChoiceItems(items, appPrefs.getNotificationRepeat() - 1, (dialog, which) -> {
			appPrefs.setNotificationRepeat(which + 1);
			((Settings) mActivity).setRepeat();
			dialog.dismiss();
		});
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}
}
