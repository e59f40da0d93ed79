/*
 * Shows two rows, Local and Cloud, each with an icon resolved from the theme, in a ListView inside
 * an AlertDialog. onCreateDialog builds the list and keeps the dialog in a field, so the row
 * listener can dismiss it before calling into the host. The listener casts the host to
 * MainActivity. appPrefs is filled in onCreateDialog and read when Cloud is tapped, to decide
 * whether a login comes first.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

/**
 * Lets the user pick where the CSV export goes, a local document or the cloud, and hands the
 * choice to the hosting MainActivity.
 */
public class CSVOptionsDialog extends DialogFragment {

	private Activity mActivity;
	/**
	 * Set in onCreateDialog. The item click listener dismisses the dialog through this field
	 * because a plain ListView does not close the dialog itself.
	 */
	private AlertDialog alertDialog;
	protected Preferences appPrefs;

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

	public static CSVOptionsDialog newInstance() {
		CSVOptionsDialog frag = new CSVOptionsDialog();
		frag.setArguments(new Bundle());
		return frag;
	}

	// Position 0 is Local and 1 is Cloud; the cloud upload asks for a login first when needed.
	AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, id) -> {
		alertDialog.dismiss();
		if (position == 0) {
			((MainActivity) mActivity).doExportCSVLocal(null);
		} else if (position == 1) {
			if (appPrefs.getLoggedIn()) {
				((MainActivity) mActivity).doExportCSV();
			} else {
				((MainActivity) mActivity).doLoginExportCSV();
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appPrefs = new Preferences(mActivity);
		TypedValue typedValue1 = new TypedValue();
		// The icon resource ids come from attributes of the current theme, so each theme can
		// supply its own icons.
		getActivity().getTheme().resolveAttribute(R.attr.icsdcard, typedValue1, true);
		TypedValue typedValue2 = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.iccloud, typedValue2, true);
		String[] items = new String[] {"Local", "Cloud"};
		// images[i] belongs with items[i], and the position passed to the click listener indexes
		// both arrays.
		Integer[] images = new Integer[] {typedValue1.resourceId, typedValue2.resourceId};
		ListView listView = new ListView(mActivity);
		listView.setAdapter(new OptionDialogAdaptor(mActivity, images, items));
		listView.setOnItemClickListener(onItemClickListener);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(listView);
		builder.setTitle("Export CSV to...");
		alertDialog = builder.create();
		return alertDialog;
	}
}
