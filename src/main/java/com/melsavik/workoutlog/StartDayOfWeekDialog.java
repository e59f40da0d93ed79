/*
 * Lists the seven weekdays starting with Sunday, with the stored start day checked. A pick saves
 * the index, passes it to the host Settings activity's setStartDayOfWeek, and closes the dialog.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Picks the day the calendar weeks start on.
 */
public class StartDayOfWeekDialog extends DialogFragment {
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

	public static StartDayOfWeekDialog newInstance() {
		return new StartDayOfWeekDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		appPrefs = new Preferences(mActivity);
		String[] items = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("First Day of Week");
		// The stored index is the checked row with no offset. Picking Wednesday stores 3 and
		// passes 3 to Settings.
		builder.setSingleChoiceItems(items, appPrefs.getCalendarStartDate(), (dialog, which) -> {
			// 0 = Sunday through 6 = Saturday, as the calendar reads it.
			appPrefs.setCalendarStartDate(which);
			((Settings) mActivity).setStartDayOfWeek(which);
			dialog.dismiss();
		});
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}
}
