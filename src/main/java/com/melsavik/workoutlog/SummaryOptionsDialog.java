package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

/**
 * Offers "Edit" and "Delete" for one summary entry and reports the choice to the listener with the
 * stored location.
 */
public class SummaryOptionsDialog extends DialogFragment {

	private String TAG = "com.melsavik.workoutlog.SummaryOptionsDialog";
	private Activity 			mActivity;
	private AlertDialog			alertDialog;
	/**
	 * The listener is static, set by newInstance; the location is kept in the arguments bundle,
	 * so each instance has its own.
	 */
	static Listeners.SummaryListener			mListener;
	int										mLoc;

	
	@Override
	public void onAttach(Activity activity){
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public void onDetach(){
		Log.d(TAG, "onDetach");
		super.onDetach();
		mActivity = null;
	}

	public SummaryOptionsDialog(){
	}

	public static SummaryOptionsDialog newInstance(Listeners.SummaryListener listener, int loc){
		mListener = listener;
		SummaryOptionsDialog frag = new SummaryOptionsDialog();
		Bundle args = new Bundle();
		args.putInt("loc", loc);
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
	public Dialog onCreateDialog(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mLoc = getArguments().getInt("loc");

		//Theme Info
		TypedValue typedValueEditSet = new TypedValue();
		Resources.Theme themeEditSet = getActivity().getTheme();
	    themeEditSet.resolveAttribute(R.attr.icmodeedit, typedValueEditSet, true);
		
	    TypedValue typedValueDeleteSet = new TypedValue();
		Resources.Theme themeDeleteSet = getActivity().getTheme();
		themeDeleteSet.resolveAttribute(R.attr.icdelete, typedValueDeleteSet, true);
	    
		//Set Options: Edit, Delete
		String[] listEntries = {"Edit", "Delete"};
		// Icons are given in the same order as listEntries, so entry i shows icon i.
		Integer[] listIcons = new Integer[]{ typedValueEditSet.resourceId, typedValueDeleteSet.resourceId};
		
		//Create listview for setview options
		ListView listview = new ListView(mActivity);
		OptionDialogAdaptor dialogAdaptor = new OptionDialogAdaptor(mActivity, listIcons, listEntries);
		listview.setOnItemClickListener(onItemClickListener);
		listview.setAdapter(dialogAdaptor);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		alertDialogBuilder.setView(listview);
		
		alertDialog = alertDialogBuilder.create();
		
		return alertDialog;
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int item, long id) {
			alertDialog.dismiss();
			// Click position 0 means edit and 1 means delete, matching the order of listEntries.
			if (mListener == null) return;
			if (item == 0) mListener.onEdit(mLoc);
			else if (item == 1)	mListener.onDelete(mLoc);
		}
	};

}
