/*
 * Offers Imperial or Metric with the current system checked. A pick calls setStandard or
 * setMetric, has the host Settings activity refresh, and closes the dialog; Cancel changes
 * nothing.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Picks imperial (lb, miles) or metric (kg, km) units.
 */
public class SettingsUnitsDialog extends DialogFragment {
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

	public static SettingsUnitsDialog newInstance() {
		return new SettingsUnitsDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A new Preferences is made from the attached activity each time the dialog is built.
		appPrefs = new Preferences(mActivity);
		String[] items = {"Imperial", "Metric"};
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Units");
		// Row 0 maps to the standard (imperial) setting and row 1 to metric, both for the checked
		// row and in the listener.
		builder.setSingleChoiceItems(items, appPrefs.isStandard() ? 0 : 1, (dialog, which) -> {
			if (which == 0) {
				appPrefs.setStandard();
			} else {
				appPrefs.setMetric();
			}
			((Settings) mActivity).setUnits();
			dialog.dismiss();
		});
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}
}
