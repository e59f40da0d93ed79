package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Picks the app theme, stored as appCurrentTheme ("System", "Light" or "Dark"), which every
 * screen reads in onCreate.
 */
public class SettingsThemeDialog extends DialogFragment {
	private Activity mActivity;
	protected Preferences appPrefs;
	private static final List<String> THEMES = Arrays.asList("System", "Light", "Dark");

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

	public static SettingsThemeDialog newInstance() {
		return new SettingsThemeDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		appPrefs = new Preferences(mActivity);
		String[] items = {"System Default", "Light", "Dark"};
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Theme");
		builder.setSingleChoiceItems(items, THEMES.indexOf(appPrefs.getCurrentAppTheme()), (dialog, which) -> {
			// Settings compares the new appCurrentTheme with appTheme (the theme MainActivity
			// started with) to tell its caller to restyle.
			boolean sameTheme = THEMES.get(which).equals(appPrefs.getCurrentAppTheme());
			appPrefs.setCurrentAppTheme(THEMES.get(which));
			((Settings) mActivity).setTheme(dialog, sameTheme);
		});
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}
}
