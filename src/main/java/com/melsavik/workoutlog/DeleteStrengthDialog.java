/*
 * On Delete it starts a background task that removes the workouts row with the entry id and the
 * reps rows whose date_id matches it. Back on the main thread, the task then calls
 * onStrengthHistory on the host with the list position. onAttach casts the host to
 * NoticeDialogListener and creates the database helper the task uses, so both exist before any
 * click.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Confirmation dialog that deletes one strength history entry (its workout row and reps). The host
 * activity implements NoticeDialogListener and is told the list position that was deleted.
 */
public class DeleteStrengthDialog extends DialogFragment {

	private NoticeDialogListener mListener;
	/**
	 * Created on each attach and shared with deleteTask, which closes it after its deletes.
	 */
	private MySQLiteHelper dbHelper;

	public interface NoticeDialogListener {
		void onStrengthHistory(int position);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (NoticeDialogListener) activity;
		dbHelper = new MySQLiteHelper(activity);
	}

	public static DeleteStrengthDialog newInstance(String id, int position) {
		DeleteStrengthDialog frag = new DeleteStrengthDialog();
		Bundle args = new Bundle();
		args.putString("id", id);
		args.putInt("position", position);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String id = getArguments().getString("id");
		final int position = getArguments().getInt("position");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Delete exercise entry?");
		builder.setMessage("Only this exercise entry will be deleted. This cannot be undone!");
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The position goes to the task's constructor and the id goes in as the execute
				// argument, read there as ids[0].
				new deleteTask(position).execute(id);
			}
		});
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}

	/*
	 * Deletes the entry off the UI thread, then tells the host which position went.
	 */
	private class deleteTask extends AsyncTask<String, Void, Void> {
		private final int position;

		deleteTask(int position) {
			this.position = position;
		}

		@Override
		protected Void doInBackground(String... ids) {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// Deletes the workouts row by its own id and the reps rows by the date_id that points
			// at it.
			database.delete("workouts", "id = ?", new String[] { ids[0] });
			database.delete("reps", "date_id = ?", new String[] { ids[0] });
			dbHelper.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mListener.onStrengthHistory(position);
		}
	}
}
