/*
 * Shows a spinner of five cardio graph types, preselected from the stored default, with Save and
 * Cancel buttons. The spinner position is the stored value: Duration 0, Distance 1, Heart 2,
 * Calories 3, Speed 4. A selection only updates a field; Save writes it to Preferences, tells the
 * host Settings activity and dismisses, while Cancel saves nothing.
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

public class DefaultCardioGraphDialog extends DialogFragment implements AdapterView.OnItemSelectedListener {
  private String TAG = "com.melsavik.workoutlog.DefaultCardioGraphDialog";
  protected Preferences appPrefs;
  /**
   * Host activity, set in onAttach and cleared in onDetach; onCreateDialog and the Save handler
   * use it.
   */
  private Activity mActivity;
  /**
   * Spinner index waiting to be saved; it starts from the stored preference and changes with each
   * selection.
   */
  private int defaultCardioGraph;
  private Spinner graphType;
  private ArrayList<String> graphTypeList;
  private ArrayAdapter<String> graphTypeAdapter;

  public DefaultCardioGraphDialog() {
  }/* DefaultCardioGraphDialog Constructor */

  @Override
  public void onAttach(Activity activity) {
    Log.d(TAG, "onAttach");
    super.onAttach(activity);
    this.mActivity = activity;
  }/* onAttach */

  @Override
  public void onDetach() {
    Log.d(TAG, "onDetach");
    super.onDetach();
    mActivity = null;
  }/* onDetach */

  public static DefaultCardioGraphDialog newInstance() {
    return new DefaultCardioGraphDialog();
  }/* newInstance */

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    appPrefs = new Preferences(mActivity);
    defaultCardioGraph = appPrefs.getDefaultCardioGraph();

    graphTypeList = new ArrayList<>();
    graphTypeList.add("Duration");
    graphTypeList.add("Distance");
    graphTypeList.add("Heart");
    graphTypeList.add("Calories");
    graphTypeList.add("Speed");
    View v = View.inflate(mActivity, R.layout.defaultgraphdialog, null);
    graphType = v.findViewById(R.id.graphType);
    graphTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner, graphTypeList);
    graphTypeAdapter.setDropDownViewResource(R.layout.spinneritems);
    graphType.setAdapter(graphTypeAdapter);
    // The stored int is used as a position in graphTypeList, so the list order must match the
    // indexes already saved.
    graphType.setSelection(defaultCardioGraph);
    graphType.setOnItemSelectedListener(this);

    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setTitle("Default Cardio Graph");
    builder.setView(v);
    // Empty listener so that the button is created; its real handler is attached in onStart.
    builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    return builder.create();
  }/* onCreateDialog */

  @Override
  public void onStart() {
    super.onStart();

    // The AlertDialog's buttons exist only once it has been shown, so the Save handler is set here
    // rather than in onCreateDialog.
    final AlertDialog alertDialog = (AlertDialog) getDialog();
    if (alertDialog != null) {

      Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

      // Replacing the button's View listener means the dialog no longer closes by itself, so
      // dismiss is called explicitly after saving.
      positiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          appPrefs.setDefaultCardioGraph(defaultCardioGraph);
          ((Settings) mActivity).setDefaultCardioGraph(defaultCardioGraph);
          dismiss();
        }
      });
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Only records the index; nothing is saved until Save is pressed.
    defaultCardioGraph = position;
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

  @Override
  public void onCancel(DialogInterface dialog) {
  }// OnCancel
}/* DefaultCardioGraphDialog */
