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

import androidx.appcompat.app.AlertDialog;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

/**
 * Confirmation dialog that deletes a category chosen by name. The host activity must implement
 * NoticeDialogListener, which is told to refresh once the delete task ends.
 */
public class DeleteCategoryDialog extends DialogFragment {

	NoticeDialogListener mListener;
	private MySQLiteHelper dbHelper;
	private SQLiteDatabase database;

	private Activity mActivity;
	private String categoryName;
	private boolean error = false;

	private String TAG = "com.melsavik.workoutlog.DeleteCategoryDialog";

	public interface NoticeDialogListener {
		void onUpdateCategory();
	}

	// Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		mActivity = activity;
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the NoticeDialogListener so we can send events to the host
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
	
	public DeleteCategoryDialog() {
	}

	/*
	 * This should be used to create a new instance of the DeleteCategoryDialog
	 */
	public static DeleteCategoryDialog newInstance(String myCategory) {
		DeleteCategoryDialog frag = new DeleteCategoryDialog();
		Bundle args = new Bundle();
		args.putString("categoryName", myCategory);
		frag.setArguments(args);
		return frag;
	}

	/*
	 * Builds a dialog and returns.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dbHelper = new MySQLiteHelper(mActivity);
		// The name is read from the arguments bundle set in newInstance, so it is still available
		// if the system recreates the fragment.
		categoryName = getArguments().getString("categoryName");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Delete category?");
		builder.setMessage("Exercises in the category will not be deleted, but will be removed from the category. This cannot be undone!");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The name is passed as the task parameter, and doInBackground reads only the
            	// first value.
            	new deleteTask().execute(categoryName);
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
	 * Opens the writable database when the field is null or when an earlier close() has closed it.
	 * Every database step calls this first because close() may have run in between.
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
	 * Looks up the category id by name and deletes it off the UI thread.
	 */
	private class deleteTask extends AsyncTask<String, Void, Boolean> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mActivity, R.style.GenericProgressIndicatorDialog);
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... cats) {
			Cursor C = null;
			String cat = cats[0];

			checkDBForOpen();

			if (!isCancelled()) {
				// Newlines and carriage returns are removed, the name is trimmed, and single
				// quotes are doubled so the name fits inside a quoted SQL literal. For example,
				// Bob's Day becomes 'Bob''s Day'.
				C = database.query("categories",
						new String[] { "id" }, "category = '" +
								cat.replaceAll("[\n\r]", "").trim().replaceAll("'", "''") + "'", null, null, null,
						null);
			}
			// Only the first matching row is used. If no category has that name, nothing is
			// deleted, but the listener is still called.
			if (C.moveToFirst()) {
				String catId = C.getString(0);
				
				deleteCategory(catId);
			}
			C.close();
			close();

			// Returns false when deleteCategory has set the error field.
			return !error;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
			if (result) {
				mListener.onUpdateCategory();
			}
		}
	}

	/**
	 * Deletes the category row, then its rows in exercisetocategory. The exercises themselves are
	 * kept. The id is placed in the SQL unquoted, so it is expected to be numeric text.
	 */
	private void deleteCategory(String category) {
		try {
			checkDBForOpen();
			// delete the category and its links in the exercisetocategory table
			checkDBForOpen();
			database.delete("categories", "id = " + category, null);
			checkDBForOpen();
			database.delete("exercisetocategory", "category_id = "
					+ category, null);
			close();
		} catch (Exception e) {
			// The exception is logged. A delete that has already run is not undone.
			Log.e(TAG, "Failed to delete category", e);
			error = true;
		}
	}
}
