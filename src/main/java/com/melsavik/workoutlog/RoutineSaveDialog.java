/*
 * Offers three choices. Save calls saveRoutine, Discard calls cancelSaveRoutine, and Cancel closes
 * the dialog without calling the host. The host activity has to implement NoticeDialogListener, or
 * onAttach throws a ClassCastException naming it. This dialog extends the androidx DialogFragment,
 * so it is shown through the androidx FragmentManager.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asked on leaving the routine editor with unsaved changes: save them, drop them, or stay.
 */
public class RoutineSaveDialog extends DialogFragment {

    public interface NoticeDialogListener {
        void saveRoutine();

        void cancelSaveRoutine();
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

    public static RoutineSaveDialog newInstance() {
        return new RoutineSaveDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Save changes?");
        builder.setMessage("The routine has unsaved changes.");
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mListener.saveRoutine();
            }
        });
        builder.setNegativeButton("Discard", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mListener.cancelSaveRoutine();
            }
        });
        // Has no listener, so the dialog only closes and the host keeps its unsaved changes and
        // stays open.
        builder.setNeutralButton("Cancel", null);
        return builder.create();
    }
}
