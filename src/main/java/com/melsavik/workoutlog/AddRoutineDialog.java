/*
 * Creates a routine from a typed name in a dialog that stays open until the name is accepted.
 * onCreateDialog inflates the name field and a hidden error bar and registers Save with no
 * listener. onStart runs once the dialog's buttons exist and attaches the real click handling to
 * that button, so the check and the insert happen without the dialog closing by itself. On success
 * the dialog is dismissed and the host is told through onUpdateRoutine; on failure the error bar
 * shows the reason.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


/**
 * Dialog that creates a routine from a typed name, refusing an empty name or one another routine
 * already has (ignoring case). The host is told through onUpdateRoutine.
 */
public class AddRoutineDialog extends DialogFragment {

    public interface NoticeDialogListener {
        void onUpdateRoutine();
    }

    private NoticeDialogListener mListener;
    private Activity mActivity;
    /**
     * These views are kept as fields because the click handler set in onStart reads them after
     * onCreateDialog has returned.
     */
    private EditText routineName;
    private LinearLayout error;
    private TextView errorText;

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

    /**
     * No arguments are needed, so each dialog starts with an empty name.
     */
    public static AddRoutineDialog newInstance() {
        return new AddRoutineDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(mActivity, R.layout.editroutinenamedialog, null);
        routineName = view.findViewById(R.id.name);
        error = view.findViewById(R.id.error);
        errorText = view.findViewById(R.id.errorText);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("New routine...");
        builder.setView(view);
        // The positive button's real handler is set in onStart, so a refused name keeps the dialog
        // open.
        builder.setPositiveButton("Save", null);
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        // getDialog can return null when the fragment shows no dialog, and then no handler is
        // attached.
        if (d == null) {
            return;
        }
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Line breaks are removed before trimming, so a pasted "Legs\n" is stored as
                // "Legs", and a name made only of spaces or breaks counts as empty.
                String name = routineName.getText().toString().replaceAll("[\n\r]", "").trim();
                String errorMessage = null;
                MySQLiteHelper dbHelper = new MySQLiteHelper(mActivity);
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                if (name.length() == 0) {
                    errorMessage = "Enter a name";
                } else {
                    // Because both sides are lowered, typing "legs" clashes with an existing
                    // "Legs".
                    Cursor c = database.query("routines", new String[]{"id"}, "LOWER(routine) = LOWER(?)",
                            new String[]{name}, null, null, null);
                    if (c.moveToFirst()) {
                        errorMessage = "Routine already exists";
                    } else {
                        // The insert runs only when the lookup found no row, using the same open
                        // database as the check.
                        database.execSQL("INSERT INTO routines (routine) VALUES (?)", new Object[]{name});
                    }
                    c.close();
                }
                dbHelper.close();

                // The host is told only after a successful insert. On an error the dialog stays
                // open with the typed text kept and the message shown.
                if (errorMessage == null) {
                    dismiss();
                    mListener.onUpdateRoutine();
                } else {
                    errorText.setText(errorMessage);
                    error.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
