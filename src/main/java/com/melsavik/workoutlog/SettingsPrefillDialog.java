/*
 * Shows the two prefill choices as a single-choice list with the stored choice checked. A pick
 * saves the flag, has the host Settings activity refresh its display, and closes the dialog;
 * Cancel leaves the preference unchanged.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Picks which set of the last completed workout prefills a new strength set.
 */
public class SettingsPrefillDialog extends DialogFragment {
	/**
	 * Set in onAttach and cleared in onDetach; onCreateDialog and the pick handler read it and
	 * cast it to Settings, so the host activity must be Settings.
	 */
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

	public static SettingsPrefillDialog newInstance() {
		return new SettingsPrefillDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		appPrefs = new Preferences(mActivity);
		String[] items = {"Use first set from last completed workout", "Use last set from last completed workout"};
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Strength Autofill Set");
		// Row 0 stands for true (first set) and row 1 for false (last set); the listener writes
		// which == 0 back, so checking and saving use the same mapping.
		builder.setSingleChoiceItems(items, appPrefs.getPrefillStrengthPos() ? 0 : 1, (dialog, which) -> {
			appPrefs.setPrefillStrengthPos(which == 0);
			((Settings) mActivity).setPrefill();
			dialog.dismiss();
		});
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}
}
