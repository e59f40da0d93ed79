/*
 * Shows a two-item menu, edit or delete, for one completed strength set. Picking an item closes
 * the menu and opens an EditStrengthSetDialog or a DeleteStrengthSetDialog, passing on the same
 * listener and the set's position. The listener lives in a static field set by newInstance, while
 * the set data and position travel in the arguments bundle, so the fragment must be built through
 * newInstance. An instance that the framework restores closes itself in onCreate.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

public class StrengthSetOptionsDialog extends DialogFragment {

	private String TAG = "com.melsavik.workoutlog.StrengthSetOptionsDialog";
	private Activity 						mActivity;
	/**
	 * Static, so every instance shares it: the latest newInstance call decides which listener is
	 * used, and onDetach of any instance clears it.
	 */
	private static Listeners.SetDialogFragmentListener	mListener;
	private 										AlertDialog		alertDialog;
	private String[]								set;
	private int										position;
	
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
		// The listener belongs to the screen that opened this dialog; dropping it lets that
		// screen be freed, and a dialog restored after recreation has nothing to act on.
		mListener = null;
	}

	public StrengthSetOptionsDialog(){
	}

	/**
	 * The listener goes into the static field, not the bundle; completedSet and loc are stored
	 * under "set" and "position", the same keys onCreateDialog reads back.
	 */
	public static StrengthSetOptionsDialog newInstance(Listeners.SetDialogFragmentListener listener, String[] completedSet, int loc){
		mListener = listener;
		StrengthSetOptionsDialog frag = new StrengthSetOptionsDialog();
		Bundle args = new Bundle();
		args.putStringArray("set", completedSet);
		args.putInt("position", loc);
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
		
		// getArguments is only filled when the fragment came from newInstance; a fragment made
		// with the bare constructor has no bundle here.
		set			= getArguments().getStringArray("set");
		position		= getArguments().getInt("position");

		//Theme Info
		TypedValue typedValueEditSet = new TypedValue();
		Resources.Theme themeEditSet = getActivity().getTheme();
	    // Looks up the icon drawable that the current theme maps to this attribute, so the menu
	    // icons follow the active theme.
	    themeEditSet.resolveAttribute(R.attr.icmodeedit, typedValueEditSet, true);
		
	    TypedValue typedValueDeleteSet = new TypedValue();
		Resources.Theme themeDeleteSet = getActivity().getTheme();
		themeDeleteSet.resolveAttribute(R.attr.icdelete, typedValueDeleteSet, true);
	    
		//Set Options: Edit, Delete
		String[] listEntries = {"Edit set", "Delete set"};
		// Icons are index-aligned with listEntries, and onItemClick relies on that same order:
		// position 0 is edit and position 1 is delete.
		Integer[] listIcons = new Integer[]{ typedValueEditSet.resourceId, typedValueDeleteSet.resourceId};
		
		//Create listview for setview options
		ListView listview = new ListView(mActivity);
		// mActivity is set in onAttach, which runs before onCreateDialog.
		OptionDialogAdaptor dialogAdaptor = new OptionDialogAdaptor(mActivity, listIcons, listEntries);
		listview.setOnItemClickListener(onItemClickListener);
		listview.setAdapter(dialogAdaptor);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		alertDialogBuilder.setView(listview);
		
		
		
		alertDialog = alertDialogBuilder.create();
		
		return alertDialog;
	}

    /**
     * A field initializer, so the click handler exists from construction, before onCreateDialog
     * attaches it to the list.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int item, long id) {
			// Dismissing comes first, so the menu closes even when the listener has been cleared
			// and nothing else happens.
			alertDialog.dismiss();
			if (mListener == null) {
				return;
			}
			if (item == 0){
				FragmentManager fm = getFragmentManager();
				// The follow-up dialog gets the same listener, set data and position, and is shown
				// through this fragment's manager under a fixed tag.
				EditStrengthSetDialog.newInstance(mListener, set, position).show(fm, "editStrengthSetDialog");
			} else if (item == 1){
				FragmentManager fm = getFragmentManager();
				DeleteStrengthSetDialog.newInstance(mListener, position).show(fm, "deleteStrengthSetDialog");
			}
		}
	};
	
	

}
