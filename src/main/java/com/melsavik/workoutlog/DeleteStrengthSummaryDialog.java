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

/**
 * Confirmation dialog that deletes one logged strength entry, meaning a workout row and its reps.
 */
public class DeleteStrengthSummaryDialog extends DialogFragment {

	/**
	 * The listener and the id belong to each instance. The id is kept in the arguments bundle;
	 * the listener is set in newInstance and is lost if the process is recreated.
	 */
	Listeners.SummaryDeleteStrengthListener mListener;
	String mID;
	private MySQLiteHelper dbHelper;
	private SQLiteDatabase database;

	private Activity mActivity;
	private String TAG = "com.melsavik.workoutlog.DeleteStrengthSummaryDialog";
	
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
	
	public DeleteStrengthSummaryDialog() {
	}

	/*
	 * This should be used to create a new instance of the
	 * DeleteStrengthSummaryDialog
	 */
	public static DeleteStrengthSummaryDialog newInstance(Listeners.SummaryDeleteStrengthListener myListener, String myId) {
		// The id is stored in the arguments bundle; the listener is held by this instance.
		DeleteStrengthSummaryDialog frag = new DeleteStrengthSummaryDialog();
		frag.mListener = myListener;
		Bundle args = new Bundle();
		args.putString("id", myId);
		frag.setArguments(args);
		return frag;
	}

	/*
	 * Builds a dialog and returns.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dbHelper = new MySQLiteHelper(mActivity);
		mID = getArguments().getString("id");

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Delete exercise entry?");
		builder.setMessage("Only this exercise entry will be deleted. This cannot be undone!");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	new deleteTask().execute();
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
	 * Deletes the entry off the UI thread.
	 */
	private class deleteTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mActivity, R.style.GenericProgressIndicatorDialog);
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... v) {
			deleteStrength(mID);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
			// The listener, if set, is called on the UI thread after the progress dialog is
			// dismissed.
			if (mListener != null) {
				mListener.onDelete();
			}
		}
	}
	
	/**
	 * Deletes the workout row, then its reps, using the id unquoted. There is no try/catch here,
	 * so an exception leaves doInBackground, the progress dialog is not dismissed, and the
	 * listener is not called.
	 */
	private void deleteStrength(String dateId) {
		checkDBForOpen();
		// delete the workout entry and its reps
		checkDBForOpen();
		database.delete("workouts", "id = "
				+ dateId, null);
		checkDBForOpen();
		database.delete("reps", "date_id = "
				+ dateId, null);
		close();
	}
}
