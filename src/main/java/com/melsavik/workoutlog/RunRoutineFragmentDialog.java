package com.melsavik.workoutlog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks whether to save or discard the unsaved entry before a running routine moves to another
 * exercise.
 */
public class RunRoutineFragmentDialog extends DialogFragment {
	private static Listeners.RunRoutineDialogFragmentListener mListener;

	public static RunRoutineFragmentDialog newInstance(Listeners.RunRoutineDialogFragmentListener listener) {
		mListener = listener;
		return new RunRoutineFragmentDialog();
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
		builder.setTitle("Save entry?");
		builder.setMessage("This exercise has an unsaved entry. Save it before moving on?");
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mListener != null) {
					mListener.saveMethod(true);
				}
			}
		});
		builder.setNegativeButton("Discard", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mListener != null) {
					mListener.cancelMethod(true);
				}
			}
		});
		builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mListener != null) {
					mListener.cancelMethod(false);
				}
			}
		});
		return builder.create();
	}
}
