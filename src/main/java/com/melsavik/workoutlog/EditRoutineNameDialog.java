/*
 * Renames one row of the routines table from a dialog that stays open while the new name is
 * rejected. The old name and row id come in the fragment arguments and pre-fill the text field.
 * onStart points the Save button at updateTask, which reads the field on the UI thread and checks
 * and writes in the background. Afterwards it closes the dialog and calls the host's
 * onUpdateRoutine, closes it quietly for an unchanged name, or slides in an error banner. The
 * database handle is shared between the task and the open, check and close helpers.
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

public class EditRoutineNameDialog extends DialogFragment {
	private String TAG = "SWL.EditRoutineNameDialog";
	
	private LinearLayout error;
	private TextView errorText;
	private EditText routineName;
	/**
	 * Set in onStart after the dialog is shown and dismissed by updateTask on success or on an
	 * unchanged name.
	 */
	private AlertDialog alertDialog;
	
	private MySQLiteHelper dbHelper;
	private SQLiteDatabase database;
	
	/**
	 * Host activity cast in onAttach; notified only after a row was updated.
	 */
	NoticeDialogListener mListener;
	private Activity mActivity;
	
	/**
	 * oldName triggers the quiet unchanged-name close, and id both excludes this row from the
	 * duplicate search and picks the row to update.
	 */
	private String oldName;
	private String id;
	
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface NoticeDialogListener {
        public void onUpdateRoutine();
    }
	
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		
		// Context for the helper, the view, the progress dialog and the animations; onDetach
		// resets it to null.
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
	
	public static EditRoutineNameDialog newInstance() {
		EditRoutineNameDialog fragment = new EditRoutineNameDialog();

        return fragment;
    }
	
	/**
	 * The arguments Bundle survives the framework recreating the fragment, unlike plain fields.
	 */
	public static EditRoutineNameDialog newInstance(String oldName, String id) {
		EditRoutineNameDialog fragment = new EditRoutineNameDialog();
		
		Bundle args = new Bundle();        
        args.putString("oldName", oldName);
        args.putString("id", id);
        fragment.setArguments(args);

        return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// One helper per dialog, closed by close() after each save attempt.
		dbHelper = new MySQLiteHelper(mActivity);
		
		// Missing keys fall back to an empty string.
		oldName = getArguments().getString("oldName", "");
		id = getArguments().getString("id", "");
		
		View view = View.inflate(mActivity, R.layout.editroutinenamedialog, null);
		
		routineName = (EditText) view.findViewById(R.id.name);
		routineName.setText(oldName);
		
		error = (LinearLayout) view.findViewById(R.id.error);
		errorText = (TextView) view.findViewById(R.id.errorText);
		        
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Rename routine...");
        builder.setView(view);
        
        // Only creates the button. The click handler comes from onStart, since this listener would
        // dismiss the dialog even on a rejected name.
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) { }
          });
        
        // Cancel keeps the default dismissal with no database work.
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
	    
	    // getDialog is null if the fragment is not shown as a dialog, and then nothing is
	    // overridden.
	    alertDialog = (AlertDialog) getDialog();
	    
	    if (alertDialog != null) {  	    	
	    	Button positiveButton = (Button) alertDialog.getButton(Dialog.BUTTON_POSITIVE);
	    	// A View listener on the button replaces the dialog's own handling, so Save no longer
	    	// closes it automatically.
	    	positiveButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {                
	            	new updateTask().execute();
	            }
	        });
        }
    }
	
	/**
	 * Returns true when no rename happened; skip separates the unchanged-name case, which closes
	 * quietly, from the errors that show a banner.
	 */
	private class updateTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog dialog;
		private String routineNameValue;
		private String errorTextString = "";
		private boolean skip = false;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mActivity, R.style.GenericProgressIndicatorDialog);
			// The spinner cannot be cancelled and covers the dialog, so Save cannot start a second
			// task meanwhile.
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));     
			dialog.show();
			
			// Read here on the UI thread because doInBackground must not touch views.
			routineNameValue = routineName.getText().toString();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean error = true;
			
			// trim also removes leading and trailing newlines, so input made only of spaces or
			// line breaks is treated as empty.
			if (routineNameValue.trim().length() > 0) {
				// Example: with old name "Push", the input "Push\n" trims to "Push" and closes
				// unchanged. A newline in the middle, as in "Pu\nsh", passes this test and is
				// removed on the next line, so "Push" is what gets checked and stored.
				if (!routineNameValue.trim().equals(oldName)) {
					routineNameValue = routineNameValue.replaceAll("[\n\r]", "").trim();
							
					checkDBForOpen();
					
					// Quotes are doubled to keep the name inside the SQL literal, and SQLite lowers
					// both sides alike. The row's own id
					// is excluded so it is not reported as its own duplicate.
					Cursor c = database.query("routines", new String[] {"id"},
							"LOWER(routine) = LOWER('"+routineNameValue.replaceAll("'", "''")+"') AND "
							+"id != '"+id+"'", null, null, null, null);
					
					// A returned row means another routine already has this name.
					if (c.moveToFirst()) {
						errorTextString = "Routine already exists";
						error = true;
					}
					else {
						error = false;
					}
					
					c.close();
					
					if (!error) {
						checkDBForOpen();
						
						ContentValues newValues = new ContentValues();
						newValues.put("routine", routineNameValue); 
						database.update("routines", newValues, "id = "+id, null);
					}
				}
				else {
					error=true;
					skip=true;
					errorTextString = "Same name";
				}
			}
			else {
				errorTextString = "Enter a name";
				error = true;
			}
			
			// Closing the helper closes the handle, so checkDBForOpen reopens it on the next save.
			close();
			
			return error;
		}
		
		@Override
		protected void onPostExecute(final Boolean failed) {
			if (dialog.isShowing()) 
				dialog.dismiss();
			
			if(!failed) {
				alertDialog.dismiss();
				mListener.onUpdateRoutine();
			}
			else {
				if(skip)
					alertDialog.dismiss();
				else {
					errorText.setText(errorTextString);
					
					// The banner slides down in 500 ms; slideUp then waits 3000 ms and slides it
					// up in 500 ms before setting it GONE, roughly four seconds on screen.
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
	}
	
	// Database
	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Opens a writable handle when there is none or close() shut it; otherwise it keeps using the
	 * current one.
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
