/*
 * Shows a two-row dialog that offers picking an exercise from the full list or by category, each
 * row with an icon taken from the current theme. Tapping a row closes the dialog and starts the
 * matching activity from the host activity with request code 700. mActivity is set in onAttach and
 * cleared in onDetach, so building the dialog and handling taps both need the fragment attached.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class RoutineAddExerciseOptionsDialog extends DialogFragment {
	private String TAG = "com.melsavik.workoutlog.RoutineAddExerciseOptionsDialog";

	// Parent activity
	private Activity mActivity;
	
	// The dialog for this fragment
	private AlertDialog alertDialog;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();
		mActivity = null;
	}
	
	public static RoutineAddExerciseOptionsDialog newInstance() {
		RoutineAddExerciseOptionsDialog f = new RoutineAddExerciseOptionsDialog();
        return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The icons come from theme attributes, so each row's image follows the active theme;
        // resourceId holds the drawable the attribute points to.
        TypedValue value = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.iclist, value, true);
        
        TypedValue value2 = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.icfolder, value2, true);
        
		String[] names = { "Choose from Exercises", "Choose from Category" };
	    // The order here must match names, because the tapped position picks both the row and the
	    // activity to launch.
	    Integer[] imgId = { value.resourceId, value2.resourceId };
	                 
	    ListView optionList = new ListView(mActivity);
	    OptionDialogAdaptor adapter = new OptionDialogAdaptor(mActivity, imgId, names);  
	    optionList.setOnItemClickListener(onItemClickListener);
	    optionList.setAdapter(adapter);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(optionList);
        alertDialog = builder.create();
        return alertDialog;
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        	// alertDialog is assigned in onCreateDialog, so this listener only works after the
        	// dialog is built.
        	alertDialog.dismiss();
        	
        	// Position 0 is "Choose from Exercises" and 1 is "Choose from Category"; any other
        	// position does nothing.
        	if( position == 0 ) {
                Intent intent = new Intent(mActivity, RoutineExerciseActivity.class);
                // Started through the host activity rather than the fragment, so the result
                // returns to the host's onActivityResult under code 700.
                getActivity().startActivityForResult(intent, 700);
        	} else if( position == 1 ) {
                Intent intent = new Intent(mActivity, RoutineCategoryActivity.class);
                getActivity().startActivityForResult(intent, 700);
        	}
        }
    };
}
