/*
 * Shows a one-item options menu for an exercise in a routine. When that item is picked, the menu
 * closes and a DeleteExerciseFromRoutineDialog opens with the list position the menu was given.
 * newInstance stores the inputs in the fragment arguments. onCreateDialog reads the position back,
 * builds a ListView with one icon and label through OptionDialogAdaptor, and wraps it in an
 * AlertDialog. That AlertDialog is kept in a field so the click listener can dismiss it.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class RoutineActivityOptionsDialog extends DialogFragment {
    /**
     * Set in onAttach and cleared in onDetach. onCreateDialog uses it as the context for the list
     * view, the adapter and the builder, so it relies on the fragment being attached before the
     * dialog is built.
     */
    private Activity mActivity;
    private int position;
    private String TAG = "com.melsavik.workoutlog.RoutineActivityOptionsDialog";
    private AlertDialog alertDialog;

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

    public static RoutineActivityOptionsDialog newInstance(String exerciseName, String exerciseId, int position) {
        RoutineActivityOptionsDialog routineActivityOptionsDialog = new RoutineActivityOptionsDialog();

        // Supply position input as an argument.
        Bundle args = new Bundle();
        args.putString("exerciseName", exerciseName);
        args.putString("exerciseId", exerciseId);
        args.putInt("position", position);
        routineActivityOptionsDialog.setArguments(args);

        return routineActivityOptionsDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the position argument is read back here, and it is passed on unchanged to the
        // delete dialog.
        position = getArguments().getInt("position");
        TypedValue typedValue = new TypedValue();
        // Resolves the theme attribute to a drawable resource id, so the close icon follows
        // whichever app theme is active.
        getActivity().getTheme().resolveAttribute(R.attr.icclose, typedValue, true);

        //Initialize values for option dialog listview
        String[] list = new String[]{"Remove from routine"};

        // Icons and labels are parallel arrays, and index 0 of each forms the single row.
        Integer[] imageIDs = new Integer[]{
                typedValue.resourceId
        };

        ListView listView = new ListView(mActivity);
        OptionDialogAdaptor adapter = new OptionDialogAdaptor(mActivity, imageIDs, list);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(listView);
        alertDialog = builder.create();

        return alertDialog;
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            alertDialog.dismiss();
            RoutineActivityOptionsDialog activityOptionsDialog = RoutineActivityOptionsDialog.this;
            // The position parameter is the clicked row and hides the field of the same name, so
            // the routine position is read through the outer instance below. Row 0 is the only
            // option.
            if (position == 0) {
                FragmentManager fm = activityOptionsDialog.getFragmentManager();
                DeleteExerciseFromRoutineDialog fragment = DeleteExerciseFromRoutineDialog.newInstance(activityOptionsDialog.position);
                fragment.show(fm, "deleteExerciseFromRoutineDialog");
            }
        }
    };
}
