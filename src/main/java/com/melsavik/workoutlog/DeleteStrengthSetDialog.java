package com.melsavik.workoutlog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks before a completed set is removed; the listener removes it from the screen's list (the
 * edit screen deletes its reps row when the workout is saved).
 */
public class DeleteStrengthSetDialog extends DialogFragment {

	/**
	 * Static like the other set dialogs' listener: the last newInstance call sets it.
	 */
	static Listeners.SetDialogFragmentListener mListener;

	public static DeleteStrengthSetDialog newInstance(Listeners.SetDialogFragmentListener listener, int position) {
		mListener = listener;
		DeleteStrengthSetDialog frag = new DeleteStrengthSetDialog();
		Bundle args = new Bundle();
		args.putInt("position", position);
		frag.setArguments(args);
		return frag;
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
		final int position = getArguments().getInt("position");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Delete set " + (position + 1) + "?");
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null) {
					mListener.deleteSet(position);
				}
			}
		});
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}
}
