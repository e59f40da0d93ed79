package com.melsavik.workoutlog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks whether to save or discard changes before an exercise is closed.
 */
public class QuitDialog extends DialogFragment {
	/**
	 * The listener is static, so it is shared across instances and replaced by each newInstance.
	 */
	private static Listeners.QuitDialogFragmentListener mListener;

	public static QuitDialog newInstance(Listeners.QuitDialogFragmentListener listener) {
		mListener = listener;
		QuitDialog frag = new QuitDialog();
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
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Discard changes?");
		builder.setMessage("Are you sure you want to close this exercise? Any unsaved changes will be lost.");
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mListener != null) {
					mListener.saveMethod(true);
				}
			}
		});
		builder.setNegativeButton("Discard", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Discard and Cancel both go to cancelMethod; the flag tells them apart, true to
				// close without saving and false to stay.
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

	/**
	 * Empty on purpose, so a back press or outside tap calls neither listener method.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
