/*
 * Asks the user to confirm deleting an exercise, then removes it and the data tied to it from the
 * SQLite database on a background thread and reports back to the host activity. onAttach requires
 * the host to implement NoticeDialogListener, and onCreateDialog reads the exercise name and the
 * fromCategory flag from the arguments and creates the database helper. The task looks up the
 * exercise's id and type and hands the id to one of three delete methods. Those methods record any
 * failure in the shared error field. onPostExecute then shows a toast on failure, or calls the
 * listener on success.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

public class DeleteExerciseDialog extends DialogFragment {

	NoticeDialogListener mListener;
	private MySQLiteHelper dbHelper;
	private SQLiteDatabase database;

	private Activity mActivity;
	private String exerciseName;
	/**
	 * Written by the delete methods on the background thread and read at the end of
	 * doInBackground; nothing resets it to false, so once set it stays set for this fragment
	 * instance.
	 */
	private boolean error = false;
	/**
	 * Read from the arguments in onCreateDialog and handed back unchanged to the listener after a
	 * successful delete.
	 */
	private boolean fromCategory;

	private String TAG = "com.melsavik.workoutlog.DeleteExerciseDialog";

	public interface NoticeDialogListener {
		public void onUpdateExercise(boolean fromCategory, String exerciseNanme);
	}

	// Override the Fragment.onAttach() method to instantiate the
	// NoticeDialogListener
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		// Serves as the Context for the database helper, the alert builder and the progress
		// dialog; onDetach sets it back to null.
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

	public DeleteExerciseDialog() {
	}

	/*
	 * This should be used to create a new instance of the DeleteExerciseDialog
	 */
	public static DeleteExerciseDialog newInstance(String myExercise) {
		DeleteExerciseDialog frag = new DeleteExerciseDialog();
		Bundle args = new Bundle();
		args.putString("exerciseName", myExercise);
		// The one-argument factory stores false explicitly, which is also the default used when
		// the key is missing in onCreateDialog.
		args.putBoolean("fromCategory", false);
		frag.setArguments(args);
		return frag;
	}

	/*
	 * This should be used to create a new instance of the
	 * DeleteExerciseDialog when opened from a category
	 */
	public static DeleteExerciseDialog newInstance(String myExercise,
			boolean fromCategory) {
		DeleteExerciseDialog frag = new DeleteExerciseDialog();
		Bundle args = new Bundle();
		args.putString("exerciseName", myExercise);
		args.putBoolean("fromCategory", fromCategory);
		frag.setArguments(args);
		return frag;
	}

	/*
	 * Builds a dialog and returns.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dbHelper = new MySQLiteHelper(mActivity);
		exerciseName = getArguments().getString("exerciseName");
		fromCategory = getArguments().getBoolean("fromCategory", false);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Delete exercise?");
		builder.setMessage("The exercise will also be removed from any "
				+ "categories or routines it is in. This cannot be undone!");
		builder.setPositiveButton("Delete",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new deleteTask().execute();
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		return builder.create();
	}

	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Reopens the writable database whenever the handle is null or closed; this is needed because
	 * close() shuts the helper between steps, and every later query or delete goes through here
	 * first.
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
	 * Looks up the exercise by name and deletes it off the UI thread.
	 */
	private class deleteTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mActivity,
					R.style.GenericProgressIndicatorDialog);
			// The progress dialog cannot be dismissed by the user while the delete runs; only
			// onPostExecute closes it.
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... v) {
			Cursor C = null;

			checkDBForOpen();

			if (!isCancelled()) {
				// Column 0 is id and column 1 is type. Before quoting, the name has CR and LF
				// removed, is trimmed, and has single quotes doubled, so "Mel's\n" becomes the
				// clause exercise = 'Mel''s'.
				C = database.query("exercises", new String[] { "id", "type" },
						"exercise = '" + exerciseName.replaceAll("[\n\r]", "").trim().replaceAll("'", "''") + "'",
						null, null, null, null);
			}
			// If no exercise matches, nothing is deleted, error stays false and the listener is
			// still called.
			if (C.moveToFirst()) {
				String type = C.getString(1);
				String tempType = C.getString(0);

				// Any type other than "strength" or "cardio" is routed to deleteWeight.
				if (type.equals("strength")) {
					deleteStrength(tempType);
				} else if (type.equals("cardio")) {
					deleteCardio(tempType);
				} else {
					deleteWeight(tempType);
				}
			}
			C.close();
			close();

			return !error;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (!result) {
				// The toast uses the progress dialog's context, and the early return means the
				// listener is called only on success.
				Toast.makeText(dialog.getContext(), "Could not delete the exercise",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (!fromCategory) {
				mListener.onUpdateExercise(false, exerciseName);
			} else {
				mListener.onUpdateExercise(true, exerciseName);
			}
		}
	}

	private void deleteStrength(String tempType) {
		Cursor c = null;
		try {
			// delete from workouts
			checkDBForOpen();
			// All deletes below commit together only if setTransactionSuccessful is reached. An
			// exception skips it, so endTransaction in the finally block rolls everything back.
			database.beginTransaction();
			c = database.query("workouts", new String[] { "id" },
					"exercise_id = '" + tempType + "'", null, null, null, null);
			// Each workout row for the exercise has its child rows in reps removed by date_id, and
			// then the workout row itself is removed.
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					String temp = c.getString(0);
					checkDBForOpen();
					database.delete("reps",
							"date_id = " + temp, null);
					checkDBForOpen();
					database.delete("workouts", "id = "
							+ temp, null);
					c.moveToNext();
				}
			}

			// remove the exercise from routines, categories and the
			// exercises table
			checkDBForOpen();
			database.delete("exercisetoroutine", "exercise_id = "
					+ tempType, null);
			checkDBForOpen();
			database.delete("exercisetocategory", "exercise_id = "
					+ tempType, null);
			checkDBForOpen();
			database.delete("exercises", "id = " + tempType, null);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			error = true;
		} finally {
			if (c != null) {
				c.close();
			}
			// endTransaction is called only while a transaction is still open on an open handle,
			// so the finally block does not throw after a failed open.
			if (database != null && database.isOpen() && database.inTransaction()) {
				database.endTransaction();
			}
			close();
		}
	}

	/**
	 * Follows the same steps as deleteStrength, but removes the per-workout rows from the cardio
	 * table instead of reps.
	 */
	private void deleteCardio(String tempType) {
		Cursor c = null;
		try {
			// delete from workouts
			checkDBForOpen();
			database.beginTransaction();
			c = database.query("workouts", new String[] { "id" },
					"exercise_id = '" + tempType + "'", null, null, null, null);
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					String temp = c.getString(0);
					checkDBForOpen();
					database.delete("cardio", "date_id = "
							+ temp, null);
					checkDBForOpen();
					database.delete("workouts", "id = "
							+ temp, null);
					c.moveToNext();
				}
			}

			// remove the exercise from routines, categories and the
			// exercises table
			checkDBForOpen();
			database.delete("exercisetoroutine", "exercise_id = "
					+ tempType, null);
			checkDBForOpen();
			database.delete("exercisetocategory", "exercise_id = "
					+ tempType, null);
			checkDBForOpen();
			database.delete("exercises", "id = " + tempType, null);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			error = true;
		} finally {
			if (c != null) {
				c.close();
			}
			if (database != null && database.isOpen() && database.inTransaction()) {
				database.endTransaction();
			}
			close();
		}
	}

	/**
	 * Runs without a transaction, so deletes that finish before an exception stay applied. It
	 * touches only the weight, workouts and exercises tables.
	 */
	private void deleteWeight(String tempType) {
		Cursor c;
		try {
			// delete from workouts
			checkDBForOpen();
			c = database.query("workouts", new String[] { "id" },
					"exercise_id = '" + tempType + "'", null, null, null, null);
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					String temp = c.getString(0);
					checkDBForOpen();
					database.delete("weight", "date_id = "
							+ temp, null);
					checkDBForOpen();
					database.delete("workouts", "id = "
							+ temp, null);
					c.moveToNext();
				}
			}
			c.close();

			// remove the exercise from the exercises table
			checkDBForOpen();
			database.delete("exercises", "id = " + tempType, null);
			close();
		} catch (Exception e) {
			error = true;
		}
	}
}
