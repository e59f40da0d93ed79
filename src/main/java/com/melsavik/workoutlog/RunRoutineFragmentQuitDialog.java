package com.melsavik.workoutlog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks before a running routine is quit.
 */
public class RunRoutineFragmentQuitDialog extends DialogFragment {
	private static Listeners.RunRoutineQuitDialogFragmentListener mListener;

	public static RunRoutineFragmentQuitDialog newInstance(Listeners.RunRoutineQuitDialogFragmentListener listener) {
		mListener = listener;
		return new RunRoutineFragmentQuitDialog();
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
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Quit routine?");
		builder.setMessage("Are you sure you want to quit this routine? Unsaved entries will be lost.");
		builder.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mListener != null) {
					mListener.quitMethod(true);
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mListener != null) {
					mListener.quitMethod(false);
				}
			}
		});
		return builder.create();
	}
}
