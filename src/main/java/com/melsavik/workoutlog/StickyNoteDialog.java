package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Edits the sticky note of one exercise: the comment column of its row in the exercises table.
 * Saving writes the text (an empty one removes the note) and calls the listener, which rechecks
 * the note marker.
 */
public class StickyNoteDialog extends DialogFragment {

	private Activity mActivity;
	/** Static like the other pickers' listeners, set by newInstance. */
	private static Listeners.StickyNoteListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	public static StickyNoteDialog newInstance(String exerciseId, Listeners.StickyNoteListener listener) {
		mListener = listener;
		StickyNoteDialog dialog = new StickyNoteDialog();
		Bundle args = new Bundle();
		args.putString("id", exerciseId);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String id = getArguments().getString("id");
		final MySQLiteHelper dbHelper = new MySQLiteHelper(mActivity);
		View view = View.inflate(mActivity, R.layout.stickynotedialog, null);
		final EditText note = view.findViewById(R.id.stickyNote);

		Cursor cursor = dbHelper.getWritableDatabase().query("exercises", new String[]{"comment"},
				"id = ?", new String[]{id}, null, null, null);
		if (cursor.moveToFirst()) {
			note.setText(cursor.getString(0));
		}
		cursor.close();
		dbHelper.close();

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Sticky note");
		builder.setView(view);
		builder.setPositiveButton("Save", (dialog, which) -> {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("comment", note.getText().toString().trim());
			database.update("exercises", values, "id = ?", new String[]{id});
			dbHelper.close();
			if (mListener != null) {
				mListener.updateStickyNote();
			}
		});
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}
}
