/*
 * Asks the user to confirm deleting a routine, then removes the routine row and its exercise links
 * on a background thread. On success it calls the host activity's onUpdateRoutine. onAttach
 * requires the host to implement NoticeDialogListener. The routine id travels from newInstance
 * through the arguments bundle into onCreateDialog, and from there into the task as its only
 * parameter.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

public class DeleteRoutineDialog extends DialogFragment {

	NoticeDialogListener mListener;
	private MySQLiteHelper dbHelper;
	private SQLiteDatabase database;

	private Activity mActivity;
	private String routineId;
	/**
	 * Set by deleteRoutine on the background thread when any step throws, and read at the end of
	 * doInBackground to build the result.
	 */
	private boolean error = false;
	private String TAG = "com.melsavik.workoutlog.DeleteRoutineDialog";

	public interface NoticeDialogListener {
		void onUpdateRoutine();
	}

	// Override the Fragment.onAttach() method to instantiate the
	// NoticeDialogListener
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		mActivity = activity;
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the NoticeDialogListener so we can send events to the
			// host
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement NoticeDialogListener");
		}
	}
	
	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();
		mActivity = null;
	}
	
	public DeleteRoutineDialog() {
	}

	/*
	 * This should be used to create a new instance of the DeleteRoutineDialog
	 */
	public static DeleteRoutineDialog newInstance(String myRoutineId) {
		DeleteRoutineDialog frag = new DeleteRoutineDialog();
		Bundle args = new Bundle();
		// The id is concatenated as-is into the where clauses, so it must be numeric text; for
		// example "7" yields id = 7 and routine_id = 7.
		args.putString("routineId", myRoutineId);
		frag.setArguments(args);
		return frag;
	}

	/*
	 * Builds a dialog and returns.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dbHelper = new MySQLiteHelper(mActivity);
		routineId = getArguments().getString("routineId");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Delete routine?");
		builder.setMessage("Exercises in the routine will not be deleted, but will be removed from the routine. This cannot be undone!");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The task runs the delete off the UI thread; the alert closes on its own when the
            	// button is pressed.
            	new deleteTask().execute(routineId);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
		return builder.create();
	}

	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Opens the writable database when the handle is null or closed, so each step can run even
	 * after close() has shut the helper.
	 */
	private void checkDBForOpen() {
		if (database != null) {
			if (!database.isOpen()) {
				open();
			}
		} else {
			open();
		}
	}

	private void close() {
		dbHelper.close();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/*
	 * Deletes the routine off the UI thread.
	 */
	private class deleteTask extends AsyncTask<String, Void, Boolean> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mActivity, R.style.GenericProgressIndicatorDialog);
			// The user cannot dismiss the progress dialog, so it stays up until onPostExecute.
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... id) {
			String tempId = id[0];
			
			deleteRoutine(tempId);

			// Returns false when deleteRoutine has set the error field.
			return !error;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
			// On failure the progress dialog is closed and nothing else happens, with no callback
			// and no message.
			if (result) {
				mListener.onUpdateRoutine();
			}
		}
	}

	private void deleteRoutine(String myRoutineId) {
		try {
			checkDBForOpen();
			// delete the routine and its links in the exercisetoroutine table
			checkDBForOpen();
			// The routine row is deleted before its links, and the two deletes are not grouped in
			// a transaction. If the second one throws, the routine stays deleted while its
			// exercisetoroutine rows remain.
			database.delete("routines", "id = "
					+ myRoutineId, null);
			checkDBForOpen();
			database.delete("exercisetoroutine", "routine_id = "
					+ myRoutineId, null);
			// Closing the helper here means the next call must reopen the database through
			// checkDBForOpen.
			close();
		} catch (Exception e) {
			error = true;
		}
	}
}
