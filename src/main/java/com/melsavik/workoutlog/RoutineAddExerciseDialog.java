package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Dialog listing every non-weight exercise from the "exercises" table; a tap passes name, id and
 * type of the row to the host activity.
 */
public class RoutineAddExerciseDialog extends DialogFragment {
	private String TAG = "com.melsavik.workoutlog.RoutineAddExerciseDialog";

	// The dbHelper to get database access
	private MySQLiteHelper dbHelper;

	// The database to hold logs
	private SQLiteDatabase database;

	// An arraylist to store search results
	private ArrayList<String> results;
    /**
     * Kept index-aligned with results and resultsType, so the list position picks the matching id
     * and type.
     */
    private ArrayList<String> resultsID;
    private ArrayList<String> resultsType;

	// Parent activity
	private Activity mActivity;
	
	// Used to send selected exercise back to parent list
	NoticeDialogListener mListener;
	
    public interface NoticeDialogListener {
        public void addExercise(String exercise, String id, String type);
    }
    
    @SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
		mActivity = activity;
        try {
            // The cast fails at attach time if the host activity does not implement
            // NoticeDialogListener, instead of failing later on the first tap.
            mListener = (NoticeDialogListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString() + " must implement NoticeDialogListener");
        }
	}
	
	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();
		// Only mActivity is cleared; mListener still refers to the detached activity.
		mActivity = null;
	}
	
	public static RoutineAddExerciseDialog newInstance() {
		RoutineAddExerciseDialog f = new RoutineAddExerciseDialog();
        return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Instantiate DB helper
		dbHelper = new MySQLiteHelper(mActivity);
		
		results = new ArrayList<String>();
        resultsID = new ArrayList<String>();
        resultsType = new ArrayList<String>();
		
		checkDBForOpen();
		
		// Sorted by exercise name, so the dialog rows come out in alphabetical order.
		Cursor cursor = database.query("exercises", new String[] {
			    "exercise", "id", 
			    "type"}, 
			    null, null, null, null, "exercise");

			if (cursor.moveToFirst()) {
			    while (!cursor.isAfterLast()) {
			    	// Weight exercises are left out of the list
			        if(!cursor.getString(2).equalsIgnoreCase("weight")) {
	    	        	results.add(cursor.getString(0));
	    	            resultsID.add(cursor.getString(1));
	    	            resultsType.add(cursor.getString(2));
			        }
			        cursor.moveToNext();
			    }
			}

            // The list is fully copied into the ArrayLists above, so the database can be closed
            // before the dialog is built.
            cursor.close();
            close();
	    
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setItems(results.toArray(new String[results.size()]), new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(DialogInterface dialog, int which) {
            		// Send the selected exercise back to host activity
				    mListener.addExercise(results.get(which), resultsID.get(which), resultsType.get(which));
				}
            });
                    
            return builder.create();
	}

	// Open the database
	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	// Check the database is open/available
	private void checkDBForOpen() {
		// Opens when there is no database yet or the previous one was closed by close().
		if( database == null ) {
			open();
		} else {
			if( !database.isOpen() ) {
				open();
			}
		}
	}
	
	// Close the database
	private void close() {
		dbHelper.close();
	}
}
