/*
 * Shows a two-row option list for one exercise and routes the choice to a rename or delete dialog.
 * newInstance stores the name and id in the fragment arguments, which onCreateDialog reads back,
 * so they survive the fragment being recreated. The activity saved in onAttach supplies the list
 * view, adapter and dialog builder, and the edit and delete icons come from theme attributes.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

public class ExerciseOptionsDialog extends DialogFragment {

    private String exerciseName;
    private String exerciseId;
    private AlertDialog alertDialog;
    private String TAG = "com.melsavik.workoutlog.ExerciseOptionsDialog";
    private Activity mActivity;

    /**
     * Positions follow the order of the name and icon arrays in onCreateDialog: 0 renames using
     * name and id, 1 deletes by name alone. The options dialog is dismissed first so only the
     * follow-up dialog stays on screen.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            alertDialog.dismiss();

            if (position == 0) {
                FragmentManager fm = getFragmentManager();
                EditExerciseDialog editExerciseDialog = EditExerciseDialog.newInstance
                        (exerciseName, exerciseId);

                editExerciseDialog.show(fm, "editExerciseDialog");
            } else if (position == 1) {
                FragmentManager fm = getFragmentManager();
                DeleteExerciseDialog deleteExerciseDialog = DeleteExerciseDialog
                        .newInstance(exerciseName);
                deleteExerciseDialog.show(fm, "deleteExerciseDialog");
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        // Held only between attach and detach; onCreateDialog runs while attached and relies on
        // it.
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
        mActivity = null;
    }

    public static ExerciseOptionsDialog newInstance(String name, String id) {
        ExerciseOptionsDialog frag = new ExerciseOptionsDialog();
        Bundle args = new Bundle();
        args.putString("exerciseName", name);
        args.putString("exerciseId", id);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exerciseName = getArguments().getString("exerciseName");
        exerciseId = getArguments().getString("exerciseId");

        TypedValue valueEdit = new TypedValue();
        // The resolved attribute's resourceId is passed as the icon, so the current theme decides
        // which drawable appears.
        getActivity().getTheme().resolveAttribute(R.attr.icmodeedit, valueEdit, true);

        TypedValue valueDelete = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.icdelete, valueDelete, true);

        String[] name = {"Rename exercise", "Delete exercise"};
        Integer[] imgId = {valueEdit.resourceId, valueDelete.resourceId};

        final ListView lView = new ListView(mActivity);

        OptionDialogAdaptor adapt = new OptionDialogAdaptor(mActivity, imgId, name);

        lView.setOnItemClickListener(onItemClickListener);
        lView.setAdapter(adapt);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(lView);

        // Kept in a field so the item click listener can dismiss it.
        alertDialog = builder.create();

        return alertDialog;
    }
}
