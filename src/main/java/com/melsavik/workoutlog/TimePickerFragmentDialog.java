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

	/** Listener and start time are static, set by newInstance, like TimerFragmentDialog's. */
	private static Listeners.TimeDialogFragmentListener mListener;
	private static Calendar mCalendar;

	public static TimePickerFragmentDialog newInstance(Listeners.TimeDialogFragmentListener listener, Calendar calendar) {
		mListener = listener;
		mCalendar = calendar;
		return new TimePickerFragmentDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new TimePickerDialog(getActivity(),
				(view, hourOfDay, minute) -> mListener.updateChangedTime(hourOfDay, minute),
				mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE),
				DateFormat.is24HourFormat(getActivity()));
	}
}
