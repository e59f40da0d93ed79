/*
 * Shows a titled list dialog with two choices, "Local" and "Cloud", each with an icon taken from
 * the current theme, and hands the tap to the host activity. The host is held from onAttach to
 * onDetach and is cast to MainActivity on a tap, so the dialog must be shown from a MainActivity.
 * A tap first dismisses the dialog. Position 0 starts a local file export. Position 1 starts a
 * remote backup if the stored preferences say the user is logged in, and a login-then-export flow
 * if not.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

public class ExportOptionsDialog extends DialogFragment {
	private Activity mActivity;
	private String TAG="com.melsavik.workoutlog.MessagesDialog";
	private AlertDialog alertDialog;
	protected Preferences appPrefs;


	@Override
	public void onAttach(Activity activity){
		Log.d(TAG,"onAttach");
		super.onAttach(activity);
		mActivity =activity;
	}

	@Override
	public void onDetach(){
		Log.d(TAG, "onDetach");
		super.onDetach();
		mActivity = null;
	}

	public static ExportOptionsDialog newInstance() {
		ExportOptionsDialog frag = new ExportOptionsDialog();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Uses alertDialog and appPrefs, which are both set in onCreateDialog before the list that
	 * fires this listener exists.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			alertDialog.dismiss();
			if(position == 0){
				((MainActivity) mActivity).createFile(null);
			} else if (position == 1){
				// Both cloud branches pass false, so the logged-in flag alone decides between a
				// direct backup and a login first.
				if (appPrefs.getLoggedIn()){
					((MainActivity) mActivity).doRemoteBackup(false);
				} else {
					((MainActivity) mActivity).doLoginExport(false);					
				}
			}
		}
	};

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appPrefs = new Preferences(mActivity);
		TypedValue typedValue1 = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.icsdcard,typedValue1, true);
		TypedValue typedValue2 = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.iccloud,typedValue2, true);
		// items and images are parallel arrays: index 0 pairs "Local" with the sd-card theme icon
		// and index 1 pairs "Cloud" with the cloud icon; this order must match the positions
		// tested in the listener.
		String[] items = new String[] {"Local","Cloud"};
		Integer[] images = new Integer[] {typedValue1.resourceId,typedValue2.resourceId};
		ListView listView = new ListView(mActivity);
		OptionDialogAdaptor adapter = new OptionDialogAdaptor(mActivity, images, items);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setAdapter(adapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(listView);
		builder.setTitle("Export to...");
		// Kept in a field so the item listener can dismiss this same dialog.
		alertDialog = builder.create();
		return alertDialog;
	}
}
