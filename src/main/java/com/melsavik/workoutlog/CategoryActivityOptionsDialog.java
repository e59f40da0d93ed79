/*
 * Shows the long-press menu for one exercise in the category list, with rows to rename it, delete
 * it or remove it from the category, each with an icon from the current theme. Its arguments carry
 * the exercise name, exercise_id and the id of its exercisetocategory row. Choosing a row closes
 * this menu and opens the matching dialog with those values; that dialog then reports back to the
 * hosting activity through its listener.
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

public class CategoryActivityOptionsDialog extends DialogFragment{
    private String TAG = "com.melsavik.workoutlog.CategoryActivityOptionsDialog";
    private String exerciseName;
    private String exerciseId;
    private String categorytoexerciseId;
    private AlertDialog alertDialog;
    /**
     * Set only while attached; onCreateDialog uses it to build the list and the builder.
     */
    private Activity mActivity;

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

    /**
     * Values go into the fragment arguments, so they are available again if the fragment is
     * recreated.
     */
    public static CategoryActivityOptionsDialog newInstance(String n, String i, String catToId) {
        CategoryActivityOptionsDialog f = new CategoryActivityOptionsDialog();
        Bundle args = new Bundle();

        args.putString("exerciseName", n);
        args.putString("exerciseId", i);
        args.putString("categorytoexerciseId", catToId);
        f.setArguments(args);

        return f;
    }

    /**
     * Positions follow the order of the options array: 0 rename, 1 delete, 2 remove from category.
     */
    AdapterView.OnItemClickListener onItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    alertDialog.dismiss();
                    if (position == 0) {
                        FragmentManager fm = getFragmentManager();
                        // Rename needs the current name and the exercise_id.
                        EditExerciseDialog editExerciseDialog = EditExerciseDialog.newInstance(exerciseName, exerciseId, true);
                        editExerciseDialog.show(fm, "editExerciseDialog");
                    } else if (position == 1) {
                        FragmentManager fm = getFragmentManager();
                        DeleteExerciseDialog deleteExerciseDialog = DeleteExerciseDialog.newInstance(exerciseName, true);
                        deleteExerciseDialog.show(fm, "deleteExerciseDialog");
                    }
                    else if (position == 2) {
                        FragmentManager fm = getFragmentManager();
                        // Removal from the category needs the exercisetocategory row id, not the
                        // exercise_id.
                        DeleteExerciseFromCategoryDialog deleteExerciseFromCategoryDialog = DeleteExerciseFromCategoryDialog.newInstance(exerciseName, categorytoexerciseId);
                        deleteExerciseFromCategoryDialog.show(fm, "deleteExerciseFromCategoryDialog");
                    }
                }
            };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored in fields because the click listener reads them later.
        exerciseName = getArguments().getString("exerciseName");
        exerciseId = getArguments().getString("exerciseId");
        categorytoexerciseId = getArguments().getString("categorytoexerciseId");

        // Theme attributes are resolved into drawable resource ids, so the icons follow the
        // current light or dark theme.
        TypedValue tv_edit = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.icmodeedit, tv_edit, true);
        TypedValue tv_delete = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.icdelete, tv_delete, true);
        TypedValue tv_remove = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.icclose, tv_remove, true);

        String[] options = {"Rename exercise", "Delete exercise", "Remove from category"};

        // Must stay in the same order as options, since the adapter pairs them by index.
        Integer[] imgid = {
                tv_edit.resourceId,
                tv_delete.resourceId,
                tv_remove.resourceId,
        };

        ListView modeList = new ListView(mActivity);
        OptionDialogAdaptor adapter = new
                OptionDialogAdaptor(mActivity, imgid, options);
        modeList.setOnItemClickListener(onItemClickListener);
        modeList.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(modeList);
        // Kept in a field so the click listener can dismiss it before opening the next dialog.
        alertDialog = builder.create();
        return alertDialog;
    }
}
