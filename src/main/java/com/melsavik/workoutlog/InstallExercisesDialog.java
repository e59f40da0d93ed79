package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

/**
 * Dialog letting the user pick exercises to add to the exercises table.
 */
public class InstallExercisesDialog extends DialogFragment {

    private String TAG = "com.melsavik.workoutlog.InstallExercisesDialog";

    private Activity mActivity;
    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * The host activity, cast in onAttach; it receives onUpdateExercise after an install.
     */
    NoticeDialogListener mListener;

    private ArrayList<String> names,categories;
    /**
     * Checked state per name, indexed like names and categories.
     */
    private boolean[] booleanArray;

    // Container Activity must implement this interface
    public interface NoticeDialogListener {
        void onUpdateExercise(boolean reloadDefaults);
    }

    /**
     * The Activity calling me
     */
    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        this.mActivity = activity;

        // Verify that the activity implements the callback interface
        try {
            // Fails early at attach if the host does not implement the callback.
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * Release reference
     */
    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
        this.mActivity = null;
    }

    /**
     * Create a new instance of InstallExercisesDialog with the exercise names
     * and categories as arguments.
     */
    public static InstallExercisesDialog newInstance(Context context, ArrayList<String> names, ArrayList<String> categories) {
        InstallExercisesDialog f = new InstallExercisesDialog();

        // Supply names and categories as arguments.
        Bundle args = new Bundle();
        // Names and categories must have equal length with matching indices, and index 0 is the
        // select-all entry.
        args.putStringArrayList("names", (ArrayList<String>) names);
        args.putStringArrayList("categories", (ArrayList<String>) categories);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize database
        dbHelper = new MySQLiteHelper(mActivity);

        // Get array lists
        names = getArguments().getStringArrayList("names");
        categories = getArguments().getStringArrayList("categories");

        // new boolean array to track selected items
        booleanArray = new boolean[names.size()];

        // Initialize alert dialog builder and set title
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Select exercises");

        // Add a list of all the items
        builder.setMultiChoiceItems(names.toArray(new CharSequence[names.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                AlertDialog dialogActual = (AlertDialog) dialog;

                ListView list = dialogActual.getListView();

                // The first item selects or deselects all other items
                if (which == 0 && list != null) {

                    // Ticking entry 0 sets every other entry to the same state, both in the list
                    // and in booleanArray.
                    for (int i = 0; i < list.getCount(); i++) {


                        // Skip the select-all item itself
                        if (i > 0) {
                            list.setItemChecked(i, isChecked);
                            booleanArray[i] = isChecked; // updating the boolean-array
                        }
                    }
                }

                // Updating the boolean-array according to the list
                booleanArray[which] = isChecked;

            }
        });

        // The listener is replaced in onStart, so tapping Add leaves the dialog open while the
        // install runs.
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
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
    }

    /**
     * Over ride onStart and set the positive button so it doesn't automatically dismiss
     * the alert dialog when clicked.
     * This allows the alert dialog to not be dismissed.
     */
    @Override
    public void onStart() {
        super.onStart();

        AlertDialog d = (AlertDialog) getDialog();
        if(d != null){
            // The button exists only after the dialog is shown, which is why this is done in
            // onStart rather than onCreateDialog.
            Button addButton = d.getButton(Dialog.BUTTON_POSITIVE);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new installExercises().execute();
                }
            });
        }
    }

    /**
     * Open the SQLite database.
     * @throws SQLException if the database cannot be opened
     */
    private void open() throws SQLException {

        database = dbHelper.getWritableDatabase();

    }

    /**
     * Check to see if the database is open or not.  If not, then open it.
     */
    private void checkDBForOpen()
    {

        // Opens on first use, and again after close() has shut the database.
        if (database != null) {

            if (!database.isOpen()) {

                open();

            }

        } else {

            open();

        }
    }

    /* Close the database
     *
     */
    private void close() {
        dbHelper.close();
    }

    private class installExercises extends AsyncTask<String, Void, Boolean> {
        // Add progress dialog
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            //Start the progress dialog
            dialog = new ProgressDialog(mActivity);
            dialog.setTitle("Adding exercises");
            dialog.setMessage("Please wait while your exercises are added.");
            dialog.setCancelable(false);
            dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));
            dialog.show();
        }

        protected Boolean doInBackground(String... types) {

            // Add the selected exercises
            for(int i=1;i< names.size();i++) {
                if(booleanArray[i]) {

                        // Strips line breaks and outer spaces so the stored name matches later
                        // lookups.
                        String name = names.get(i).replaceAll("[\n\r]", "").trim();
                        checkDBForOpen();
                        // Inserts only when no row has this exact name, so repeated installs add
                        // no duplicates.
                        database.execSQL("INSERT INTO exercises (exercise, type) SELECT ?, ?"
                                + " WHERE NOT EXISTS (SELECT 1 FROM exercises WHERE exercise = ?);",
                                new Object[]{name, categories.get(i), name});
                        // Closed after each insert; the next selected item reopens it.
                        close();

                }
            }

            // Always true. An SQL error throws instead of returning false.
            return true;
        }

        protected void onPostExecute(Boolean result) {

            //Kill the progress dialog
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // The fragment is no longer attached, so there is no context to show anything in
            if (mActivity == null) {
                return;
            }

            // If got here, then the exercises were added
            if (result) {

                // Notify the listener that the exercises changed
                mListener.onUpdateExercise(false);

                // Tell the user the exercises were added
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        mActivity); // Get a reference to the Activity object
                // to call this from a
                // non Activity class
                // Set title
                builder.setTitle("Exercises added");
                // Get message
                builder.setMessage("The selected exercises have been successfully added.");
                // Add a button
                builder.setPositiveButton("Ok", null);
                // Create alert dialog
                AlertDialog alert = builder.create();
                // Show alert
                alert.show();

                // Close this dialog
                dismiss();


            } else {

                // Tell user to try again
                Toast.makeText(getActivity(),"Failed to add exercises. Please try again.", Toast.LENGTH_LONG).show();

            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog){

    }
}
