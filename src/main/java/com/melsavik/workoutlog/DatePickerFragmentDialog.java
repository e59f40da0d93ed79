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

	/** The listener is static, set by newInstance, like TimerFragmentDialog's; the start date is kept in the arguments. */
	private static Listeners.DateDialogFragmentListener mListener;
	private static final String ARG_CALENDAR = "calendar";

	public static DatePickerFragmentDialog newInstance(Listeners.DateDialogFragmentListener listener, Calendar calendar) {
		mListener = listener;
		DatePickerFragmentDialog fragment = new DatePickerFragmentDialog();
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
		return new DatePickerDialog(getActivity(),
				(view, year, month, dayOfMonth) -> {
					if (mListener != null) {
						mListener.updateChangedDate(year, month, dayOfMonth);
					}
				},
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}
}
