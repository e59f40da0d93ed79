/*
 * Carries only a list position. On Remove it calls onDeleteExercise on the host with that position
 * and touches no database. The host has to implement NoticeDialogListener, or onAttach throws a
 * ClassCastException naming it. This dialog extends the androidx DialogFragment, so it is shown
 * through the androidx FragmentManager.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Confirms removing the row at a position from the routine being edited; the editor drops it from
 * its list, and the database row goes only when the routine is saved.
 */
public class DeleteExerciseFromRoutineDialog extends DialogFragment {

    public interface NoticeDialogListener {
        void onDeleteExercise(int which);
    }

    private NoticeDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    public static DeleteExerciseFromRoutineDialog newInstance(int position) {
        DeleteExerciseFromRoutineDialog frag = new DeleteExerciseFromRoutineDialog();
        Bundle args = new Bundle();
        args.putInt("position", position);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read when the dialog is built and passed back as is; the listener argument named which
        // is this position, not the clicked button.
        final int position = getArguments().getInt("position");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Remove exercise?");
        builder.setMessage("The exercise will be removed from this routine.");
        builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mListener.onDeleteExercise(position);
            }
        });
        // Cancel has no listener, so the host is not called and its list stays as it was.
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }
}
