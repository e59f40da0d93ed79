/*
 * Offers three weight steps with the stored one checked. A pick stores the row index itself, has
 * the host Settings activity refresh, and closes the dialog.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Picks the step of the weight increment buttons.
 */
public class SettingsWeightIncrementDialog extends DialogFragment {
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

	public static SettingsWeightIncrementDialog newInstance() {
		return new SettingsWeightIncrementDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		appPrefs = new Preferences(mActivity);
		String[] items = {"Increment weight by tenths", "Increment weight by one", "Increment weight by five"};
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Increment weight");
		// The stored value is used as the checked row with no offset, so it must be 0 to 2 for a
		// row to be checked; the picked row index is saved unchanged.
		builder.setSingleChoiceItems(items, appPrefs.getWeightIncrements(), (dialog, which) -> {
			// 0 = tenths, 1 = one, 2 = five, as Settings and StrengthFragment read it.
			appPrefs.setWeightIncrements(which);
			((Settings) mActivity).setWeightIncrement();
			dialog.dismiss();
		});
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}
}
