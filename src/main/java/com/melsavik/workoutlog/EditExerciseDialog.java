/*
 * Renames an exercise and writes the new name to every table that holds a copy of it. It updates
 * exercises by id, and exercisetoroutine, exercisetocategory and workouts by exercise_id. The old
 * name, row id and a fromCategory flag arrive through the fragment arguments. onStart gives the
 * Save button a handler that runs updateTask: the name is read and cleaned on the UI thread, then
 * checked and written in the background. On success the host's onUpdateExercise receives the flag
 * and both names; on any failure, including an unchanged name, an error banner slides in and the
 * dialog stays open.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

public class EditExerciseDialog extends DialogFragment {
	private String TAG = "com.melsavik.workoutlog.EditExerciseDialog";
	
	private LinearLayout error;
	private TextView errorText;
	private EditText exerciseName;
	/**
	 * Captured in onStart after the dialog is shown; updateTask dismisses it only after a
	 * successful rename.
	 */
	private AlertDialog alertDialog;
	
	private MySQLiteHelper dbHelper;
	private SQLiteDatabase database;
	
	/**
	 * Host activity cast in onAttach; its callback runs only after all four tables were updated.
	 */
	NoticeDialogListener mListener;
	private Activity mActivity;
	
	private String oldName;
	private String id;
	
	/**
	 * Read from the arguments and only passed back to the host, which tells it where the rename
	 * was started from.
	 */
	private boolean fromCategory = false;
	
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface NoticeDialogListener {
        public void onUpdateExercise(boolean fromCategory, String oldName, String newName);
    }
	
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		
		// Used as the context for the helper, the view, the progress dialog and the animations
		// until onDetach sets it to null.
		mActivity = activity;
		
		// Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
	}
	
	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();
		
		mActivity = null;
	}
	
	public static EditExerciseDialog newInstance() {
		EditExerciseDialog fragment = new EditExerciseDialog();

        return fragment;
    }
	
	/**
	 * The two-argument form stores fromCategory as false, matching the default that onCreateDialog
	 * falls back to.
	 */
	public static EditExerciseDialog newInstance(String oldName, String id) {
		EditExerciseDialog fragment = new EditExerciseDialog();
		
		Bundle args = new Bundle();        
        args.putString("oldName", oldName);
        args.putString("id", id);
        args.putBoolean("fromCategory", false);
        fragment.setArguments(args);

        return fragment;
	}
	
	public static EditExerciseDialog newInstance(String oldName, String id, boolean fromCategory) {
		EditExerciseDialog fragment = new EditExerciseDialog();
		
		Bundle args = new Bundle();        
        args.putString("oldName", oldName);
        args.putString("id", id);
        args.putBoolean("fromCategory", fromCategory);
        fragment.setArguments(args);

        return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Each dialog gets its own helper, closed by close() at the end of every save attempt.
		dbHelper = new MySQLiteHelper(mActivity);
		
		oldName = getArguments().getString("oldName", "");
		id = getArguments().getString("id", "");
		fromCategory = getArguments().getBoolean("fromCategory", false);
		
		View view = View.inflate(mActivity, R.layout.editexercisedialog, null);
		
		exerciseName = (EditText) view.findViewById(R.id.name);
		exerciseName.setText(oldName);
		
		error = (LinearLayout) view.findViewById(R.id.error);
		errorText = (TextView) view.findViewById(R.id.errorText);
		        
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Rename exercise...");
        builder.setView(view);
        
        // Left empty on purpose; onStart installs the real handler so that a rejected name does
        // not dismiss the dialog.
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) { }
          });
        
        // Cancel keeps the default dismissal and touches no data.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { }
        });
        
        return builder.create();	
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
	}
	
	// onStart only containing code to override Positive button click
	@Override
	public void onStart() {
	    super.onStart(); //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
	    
	    // Null when the fragment is not shown as a dialog, and the button override is skipped in
	    // that case.
	    alertDialog = (AlertDialog) getDialog();
	    
	    if (alertDialog != null) {  	    	
	    	Button positiveButton = (Button) alertDialog.getButton(Dialog.BUTTON_POSITIVE);
	    	// Replacing the button's View listener stops the automatic dismiss on Save, so the
	    	// dialog stays up to show errors.
	    	positiveButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {                
	            	new updateTask().execute();
	            }
	        });
        }
    }
	
	/**
	 * Returns true when nothing was renamed; errorTextString carries the banner text for that
	 * case.
	 */
	private class updateTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog dialog;
		private String newName;
		private String errorTextString = "";
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mActivity, R.style.GenericProgressIndicatorDialog);
			// Non-cancelable, so the user cannot press Save a second time while a write is
			// running.
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));     
			dialog.show();
			
			// Read on the UI thread, where views may be used. Removing line breaks before trim
			// means text of only whitespace or newlines becomes empty here.
			newName = exerciseName.getText().toString().replaceAll("[\n\r]", "").trim();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean error = true;
			
			// Example: with old name "Squat", the input " Squat " cleans to "Squat" and reports
			// "Same name". Unlike the category and routine dialogs, it then shows the banner
			// instead of closing.
			if (newName.length() > 0) {
				if (!newName.trim().equals(oldName)) {
					// newName is already cleaned in onPreExecute, so the database and the
					// listener receive the same text.
					String cleanName = newName.replaceAll("[\n\r]", "").trim();
					
					checkDBForOpen();
					
					// The match ignores case through LOWER and skips this row through id !=, so
					// changing only the case of the name counts as no duplicate. Quotes are
					// doubled to keep the name inside the SQL literal.
					Cursor c = database.query("exercises", new String[] {"id"},
							"LOWER(exercise) = LOWER('"+cleanName.replaceAll("'", "''")+"') AND "
							+"id != '"+id+"'", null, null, null, null);
								
					// A returned row means another exercise already has this name.
					if (c.moveToFirst()) {
						errorTextString = "Exercise already exists";
						error = true;
					}
					else {
						error = false;
					}
					
					c.close();
					
					if (!error) {
						checkDBForOpen();
						ContentValues newExercise = new ContentValues();        
						newExercise.put("exercise", cleanName);
						// The exercise row is matched by its own id, while the three link and
						// history tables below are matched by exercise_id. This way every stored
						// copy of the name changes together.
						database.update("exercises", newExercise, "id = "+id, null);
						
						checkDBForOpen();
						ContentValues updateRoutines = new ContentValues();        
						updateRoutines.put("exercise", cleanName);
						// Routine entries hold their own copy of the exercise name, so they are
						// renamed as well.
						database.update("exercisetoroutine", updateRoutines, "exercise_id = "+id, null);
						
						checkDBForOpen();
						ContentValues updateCats = new ContentValues();        
						updateCats.put("exercise", cleanName);
						// Category links hold the name too and are kept in step.
						database.update("exercisetocategory", updateCats, "exercise_id = "+id, null);
	
						checkDBForOpen();
						ContentValues updateWorkouts = new ContentValues();        
						updateWorkouts.put("exercise", cleanName);
						// Logged workouts store the name alongside exercise_id, so past entries
						// show the new name.
						database.update("workouts", updateWorkouts, "exercise_id = "+id, null);
					}
				}
				else {
					errorTextString = "Same name";
					error = true;
				}
			}
			else {
				errorTextString = "Enter a name";
				error = true;
			}
			
			// Closing the helper closes the handle; checkDBForOpen opens a new one on the next
			// attempt.
			close();
			
			return error;
		}
		
		@Override
		protected void onPostExecute(final Boolean failed) {
			if (dialog.isShowing()) 
				dialog.dismiss();
			
			if(!failed) {
				alertDialog.dismiss();
				// The host gets the old name and the cleaned value that was stored.
				if(fromCategory) mListener.onUpdateExercise(true, oldName, newName);
				else mListener.onUpdateExercise(false, oldName, newName);
			}
			else {
				errorText.setText(errorTextString);
				
				// Slide down for 500 ms, then slideUp starts after a 3000 ms offset and runs 500
				// ms before hiding the banner, about four seconds visible.
				Animation slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);
	    		slideDown.setDuration(500);
	    		
	    		final Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);
	    		slideUp.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						error.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
	    		});
	    		slideUp.setDuration(500);
	    		slideUp.setStartOffset(3000);
	    		
	    		slideDown.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						error.startAnimation(slideUp);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
	    		});
	    		
	    		error.setVisibility(View.VISIBLE);
				error.startAnimation(slideDown);
			}
		}
	}

	// Database
	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Opens a writable handle if none exists yet or close() shut the previous one; otherwise the
	 * open handle is reused.
	 */
	private void checkDBForOpen() {
		if (database != null) {
			if(!database.isOpen())
				open();
		}
		else
			open();
	}
	
	private void close() {
	    dbHelper.close();
	}
}
