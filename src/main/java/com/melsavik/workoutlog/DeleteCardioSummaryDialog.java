/*
 * Asks the user to confirm deleting one cardio entry and, on Delete, removes it on a background
 * task. The task deletes the "workouts" row whose id equals the stored ID and then the "cardio"
 * rows whose date_id equals it. When it finishes it dismisses the progress dialog and notifies the
 * listener, if one is set. The database is opened on demand and closed after each delete.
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

public class DeleteCardioSummaryDialog extends DialogFragment {
	/**
	 * Listener and ID belong to each instance; the ID is kept in the arguments so it survives
	 * recreation, while the listener is set by newInstance and is absent after a restore.
	 */
	Listeners.SummaryDeleteCardioListener mListener;
	String mID;
	private Activity mActivity;
	private String TAG = "com.melsavik.workoutlog.DeleteCardioSummaryDialog";
	/**
	 * Opened on demand by checkDBForOpen and closed through dbHelper at the end of deleteCardio.
	 */
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;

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

	public static DeleteCardioSummaryDialog newInstance(Listeners.SummaryDeleteCardioListener listener, String ID) {
		DeleteCardioSummaryDialog fragment = new DeleteCardioSummaryDialog();
		fragment.mListener = listener;
		Bundle args = new Bundle();
		args.putString("id", ID);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dbHelper = new MySQLiteHelper(mActivity);
		// The ID is read from the arguments each time the dialog is built, so it is also present
		// after a restore.
		mID = getArguments().getString("id");
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Delete exercise entry?");
		builder.setMessage("Only this exercise entry will be deleted. This cannot be undone!");
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The delete runs only from this button; Cancel and other ways of closing the
				// dialog leave the data unchanged.
				new deleteTask().execute();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		return builder.create();
	}

	private class deleteTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mActivity, R.style.GenericProgressIndicatorDialog);
			// The progress dialog cannot be cancelled, so it stays up until onPostExecute
			// dismisses it.
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			deleteCardio(mID);
			// Always true; onPostExecute does not depend on this value.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// The progress dialog is dismissed in every case, but the callback fires only when a
			// listener was set through newInstance.
			if (mListener != null) {
				mListener.onDelete();
			}
		}
	}

	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Opens a writable database when none exists yet or when the last one was closed, as happens
	 * after close().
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

	private void deleteCardio(String id) {
		checkDBForOpen();
		checkDBForOpen();
		// The workouts row is removed first, then every cardio row tied to it through date_id, as
		// two separate deletes.
		database.delete("workouts", "id = ?", new String[]{id});
		checkDBForOpen();
		database.delete("cardio", "date_id = ?", new String[]{id});
		// Closing the helper closes the database, so the next deleteCardio reopens it through
		// checkDBForOpen.
		close();
	}

	public void onCancel(DialogInterface dialog) {
	}
}
