/*
 * Asks the user whether they enjoy the app and offers three buttons, each of which shows a
 * different follow-up rating dialog through the fragment manager. The follow-up dialog is shown
 * from the button's click handler, so each answer leads to exactly one next dialog with its own
 * tag.
 */
package com.melsavik.workoutlog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class RateDialog extends DialogFragment {
	protected static Preferences appPrefs;

	public static RateDialog newInstance() {
		RateDialog frag = new RateDialog();
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		appPrefs = new Preferences(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("How are we doing?");
		builder.setMessage("Do you enjoy using Simple Workout Log?");
		builder.setPositiveButton("Love it!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The fragment manager is looked up at click time, while this fragment is still
				// attached and the dialog is being dismissed.
				FragmentManager fm = getFragmentManager();
				RateLoveItDialog rateLoveItDialog = RateLoveItDialog.newInstance();
				rateLoveItDialog.show(fm, "RateLoveitDialog");
			}
		});
		builder.setNeutralButton("It's alright", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FragmentManager fm = getFragmentManager();
				RateItsAlrightDialog rateItsAlrightDialog = RateItsAlrightDialog.newInstance();
				rateItsAlrightDialog.show(fm, "RateItsAlrightDialog");
			}
		});
		builder.setNegativeButton("Hate it!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FragmentManager fm = getFragmentManager();
				RateHateItDialog rateHateItDialog = RateHateItDialog.newInstance();
				rateHateItDialog.show(fm, "RateHateItDialog");
			}
		});
		return builder.create();
	}
}
