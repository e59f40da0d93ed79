/*
 * Shows the fixed day ranges as a single-choice list with the stored default already ticked.
 * Picking a row saves that range to Preferences, passes it to the Settings host and closes the
 * dialog. Cancel leaves the stored value as it was.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Picks how many days back the graphs and analysis reach when they open.
 */
public class DefaultGraphRangeDialog extends DialogFragment {
	private Activity mActivity;
	protected Preferences appPrefs;
	/**
	 * The order here is the row order, so the tapped row index maps straight back into this array.
	 */
	private static final int[] RANGES = {7, 14, 30, 60, 90, 180, 365};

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

	public static DefaultGraphRangeDialog newInstance() {
		return new DefaultGraphRangeDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		appPrefs = new Preferences(mActivity);
		String[] items = new String[RANGES.length];
		// Stays -1, so no row is ticked, when the stored default matches none of the ranges.
		int checked = -1;
		for (int i = 0; i < RANGES.length; i++) {
			items[i] = RANGES[i] + " days";
			if (RANGES[i] == appPrefs.getDefaultGraphRange()) checked = i;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Default graph range");
		builder.setSingleChoiceItems(items, checked, (dialog, which) -> {
			// The value is saved first and the host is told after; mActivity is cast to Settings,
			// so this dialog has to be attached to that activity.
			appPrefs.setDefaultGraphRange(RANGES[which]);
			((Settings) mActivity).setDefaultGraphRange(RANGES[which]);
			dialog.dismiss();
		});
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}
}
