/*
 * Lets the user choose a timer length, 0–99 minutes and 0–59 seconds, and reports the choice to a
 * listener when Save is pressed. newInstance stores the listener and the starting values in static
 * fields rather than arguments, so onCreateDialog shows whatever the most recent newInstance call
 * left there. A restored instance dismisses itself in onCreate.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

public class TimerFragmentDialog extends DialogFragment{
	
	private String TAG = "com.melsavik.workoutlog.TimerFragmentDialog";
	private Activity 			mActivity;
	private NumberPicker		numPickMin;
	private NumberPicker		numPickSec;
	private static Listeners.TimerFragmentListener mListener;
	/**
	 * Static, like mSeconds, so every instance shares it; it is only used to preload the picker.
	 */
	private static int						mMinutes;
	private static int						mSeconds;
	private AlertDialog			alertdialog;
	
	@Override
	public void onAttach(Activity activity){
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public void onDetach(){
		Log.d(TAG, "onDetach");
		super.onDetach();
		mActivity = null;
	}

	public TimerFragmentDialog(){
	}

	public static TimerFragmentDialog newInstance(Listeners.TimerFragmentListener listener, int minutes, int seconds){
		mListener = listener;
		mMinutes = minutes;
		mSeconds = seconds;
		return new TimerFragmentDialog();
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
	public Dialog onCreateDialog(Bundle savedInstanceState){
		
		View view = View.inflate(mActivity, R.layout.timer, null);
		numPickMin = (NumberPicker) view.findViewById(R.id.numPickMin);
		numPickSec = (NumberPicker) view.findViewById(R.id.numPickSec);

		numPickMin.setMinValue(0);
		numPickMin.setMaxValue(99);
		// The range is set before the value, so the start value is placed within 0–99.
		numPickMin.setValue(mMinutes);
		numPickSec.setMinValue(0);
		numPickSec.setMaxValue(59);
		numPickSec.setValue(mSeconds);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		alertDialogBuilder.setTitle("Timer");
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing focus commits any number still being typed into a picker's text field
				// before getValue reads it.
				numPickMin.clearFocus();
				numPickSec.clearFocus();
				// Without a listener, Save just closes the dialog and nothing is reported.
				if (mListener != null) {
					mListener.updateTimer(numPickMin.getValue(), numPickSec.getValue());
				}
			}
		});
		
		alertdialog = alertDialogBuilder.create();
		// Keeps the soft keyboard hidden when the dialog opens, even though the pickers contain
		// editable text fields.
		alertdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		return alertdialog;
	}

	
}
