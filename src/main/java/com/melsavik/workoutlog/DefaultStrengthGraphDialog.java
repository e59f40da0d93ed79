/*
 * Shows a dialog where the user picks which of nine strength-graph types is the default, starting
 * from the index stored in Preferences. Picking an item in the spinner only updates
 * defaultStrengthGraph. Save writes that index to Preferences and passes it to the host activity,
 * which must be Settings. Save's handler is replaced in onStart so that it runs this code and then
 * dismisses the dialog itself. Cancel changes nothing.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public class DefaultStrengthGraphDialog extends DialogFragment implements AdapterView.OnItemSelectedListener {
	/**
	 * Set in onAttach and cleared in onDetach, so onCreateDialog and the Save handler work only
	 * while the fragment is attached.
	 */
	private Activity mActivity;
	private String TAG = "com.melsavik.workoutlog.DefaultStrengthGraphDialog";
	protected Preferences appPrefs;
	/**
	 * Spinner position into graphTypeList, loaded from Preferences in onCreateDialog, updated by
	 * onItemSelected and saved only when Save is clicked.
	 */
	private int defaultStrengthGraph;
	private Spinner graphType;
	private ArrayAdapter<String> graphTypeAdapter;
	private ArrayList<String> graphTypeList;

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

	public static DefaultStrengthGraphDialog newInstance() {
		return new DefaultStrengthGraphDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appPrefs = new Preferences(mActivity);
		defaultStrengthGraph = appPrefs.getDefaultStrengthGraph();
		graphTypeList = new ArrayList<>();
		// The order of these entries gives the stored integer its meaning: 0 is "Max weight" and 8
		// is "1RM Epley", so reordering them changes what saved values select.
		graphTypeList.add("Max weight");
		graphTypeList.add("Min weight");
		graphTypeList.add("Avg weight");
		graphTypeList.add("Total weight");
		graphTypeList.add("Max reps");
		graphTypeList.add("Min reps");
		graphTypeList.add("Avg reps");
		graphTypeList.add("Total reps");
		graphTypeList.add("1RM Epley");
		View v = View.inflate(mActivity, R.layout.defaultgraphdialog, null);
		graphType = (Spinner)v.findViewById(R.id.graphType);
		graphTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner, graphTypeList);
		graphTypeAdapter.setDropDownViewResource(R.layout.spinneritems);
		graphType.setAdapter(graphTypeAdapter);
		// The stored position is applied before the listener is registered, so
		// defaultStrengthGraph already matches the spinner when the dialog opens.
		graphType.setSelection(defaultStrengthGraph);
		graphType.setOnItemSelectedListener(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Default Strength Graph");
		builder.setView(v);
		// The empty listener is there so that the positive button is created; onStart replaces its
		// click handling.
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    }
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    }
		});
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The dialog has been shown by super.onStart, so getButton can return the created button
		// here.
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			Button positiveButton = (Button) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// Setting a View.OnClickListener on the button replaces the dialog's own click
			// handling, so the dialog closes only through the explicit dismiss() below.
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appPrefs.setDefaultStrengthGraph(defaultStrengthGraph);
					((Settings)mActivity).setDefaultStrengthGraph(defaultStrengthGraph);
					dismiss();
				}
			});
		}
	}

	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Only the position is kept; nothing is written until Save, so Cancel leaves the stored
		// preference as it was.
		defaultStrengthGraph = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
