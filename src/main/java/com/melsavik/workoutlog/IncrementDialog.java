package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

/**
 * Tells the user how the reps/weight increment buttons work. Callers show it only while
 * getShowIncrementDialog and getIncrementButtonsOn are both true; ticking "Don't show again"
 * clears getShowIncrementDialog.
 */
public class IncrementDialog extends DialogFragment {

	private Activity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	public static IncrementDialog newInstance() {
		return new IncrementDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Preferences appPrefs = new Preferences(mActivity);
		View view = View.inflate(mActivity, R.layout.incrementdialog, null);
		final CheckBox dontShow = view.findViewById(R.id.incrementDontShow);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Increment buttons");
		builder.setView(view);
		builder.setPositiveButton("Ok", (dialog, which) -> appPrefs.setgetShowIncrementDialog(!dontShow.isChecked()));
		return builder.create();
	}
}
