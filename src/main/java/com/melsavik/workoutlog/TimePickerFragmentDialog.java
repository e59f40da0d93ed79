package com.melsavik.workoutlog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Time picker seeded from the caller's Calendar, in the device's 12/24-hour form. The picked time
 * goes to updateChangedTime(hourOfDay, minute), the hour 0-23.
 */
public class TimePickerFragmentDialog extends DialogFragment {

	/** The listener is static, set by newInstance, like TimerFragmentDialog's; the start time is kept in the arguments. */
	private static Listeners.TimeDialogFragmentListener mListener;
	private static final String ARG_CALENDAR = "calendar";

	public static TimePickerFragmentDialog newInstance(Listeners.TimeDialogFragmentListener listener, Calendar calendar) {
		mListener = listener;
		TimePickerFragmentDialog fragment = new TimePickerFragmentDialog();
		Bundle args = new Bundle();
		args.putSerializable(ARG_CALENDAR, calendar);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog that the framework restores (its host rebuilt) has no listener for the new
		// host, only the old one's or none, so it closes rather than lose the choice.
		if (savedInstanceState != null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = (Calendar) getArguments().getSerializable(ARG_CALENDAR);
		return new TimePickerDialog(getActivity(),
				(view, hourOfDay, minute) -> {
					if (mListener != null) {
						mListener.updateChangedTime(hourOfDay, minute);
					}
				},
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				DateFormat.is24HourFormat(getActivity()));
	}
}
