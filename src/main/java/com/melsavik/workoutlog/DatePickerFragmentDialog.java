package com.melsavik.workoutlog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Date picker seeded from the caller's Calendar. The picked date goes to
 * updateChangedDate(year, month, day) with the month zero-based, as Calendar.set takes it.
 */
public class DatePickerFragmentDialog extends DialogFragment {

	/** Listener and start date are static, set by newInstance, like TimerFragmentDialog's. */
	private static Listeners.DateDialogFragmentListener mListener;
	private static Calendar mCalendar;

	public static DatePickerFragmentDialog newInstance(Listeners.DateDialogFragmentListener listener, Calendar calendar) {
		mListener = listener;
		mCalendar = calendar;
		return new DatePickerFragmentDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new DatePickerDialog(getActivity(),
				(view, year, month, dayOfMonth) -> mListener.updateChangedDate(year, month, dayOfMonth),
				mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
	}
}
