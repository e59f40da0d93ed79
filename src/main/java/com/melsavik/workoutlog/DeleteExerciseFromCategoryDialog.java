/*
 * Reads the exercise name and an exercisetocategory row id from its arguments. On Remove it
 * deletes only that link row, then calls onDeleteExercise on the host with the same id and name so
 * the host can update its list. onAttach casts the host to NoticeDialogListener and throws a
 * ClassCastException naming the activity if it does not implement it. That failure therefore comes
 * when the dialog attaches, not when Remove is tapped.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Confirms taking one exercise out of a category: deletes its exercisetocategory row (the exercise
 * itself stays) and tells the host the row id and the exercise name.
 */
public class DeleteExerciseFromCategoryDialog extends DialogFragment {

    public interface NoticeDialogListener {
        void onDeleteExercise(String exerciseToCategoryId, String exerciseName);
    }

    private NoticeDialogListener mListener;
    private Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        try {
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public static DeleteExerciseFromCategoryDialog newInstance(String exerciseName, String exerciseToCategoryId) {
        DeleteExerciseFromCategoryDialog frag = new DeleteExerciseFromCategoryDialog();
        Bundle args = new Bundle();
        args.putString("exerciseName", exerciseName);
        args.putString("exerciseToCategoryId", exerciseToCategoryId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String exerciseName = getArguments().getString("exerciseName");
        // linkId is the exercisetocategory row id; it is both the key for the delete and the id
        // the host receives.
        final String linkId = getArguments().getString("exerciseToCategoryId");

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Remove from category?");
        // The name is only shown here and passed back; it plays no part in the delete.
        builder.setMessage(exerciseName + " will be removed from this category. The exercise and its history are kept.");
        builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MySQLiteHelper dbHelper = new MySQLiteHelper(mActivity);
                // Only the row whose id equals linkId is deleted; no other table is touched here.
                dbHelper.getWritableDatabase().delete("exercisetocategory", "id = ?", new String[]{linkId});
                dbHelper.close();
                // Called after the helper is closed, so the host sees the link already gone.
                mListener.onDeleteExercise(linkId, exerciseName);
            }
        });
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }
}
