/*
 * Builds a single-button alert that tells the user the app now runs BuildConfig.VERSION_NAME. The
 * Ok button has no listener, so it only closes the dialog, and newInstance passes no arguments, so
 * there is nothing to restore on recreation.
 */
package com.melsavik.workoutlog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Change log, shown once after an upgrade (MainActivity) and on request from Settings.
 */
public class WhatsNewDialog extends DialogFragment {

	public static WhatsNewDialog newInstance() {
		return new WhatsNewDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("What's New");
		builder.setMessage("The app has been updated to version " + BuildConfig.VERSION_NAME + ".");
		builder.setPositiveButton("Ok", null);
		return builder.create();
	}
}
