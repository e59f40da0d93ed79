/*
 * Renames one row of the categories table from a dialog that stays open until the new name passes
 * its checks. A factory stores the old name and row id in the fragment arguments. onCreateDialog
 * reads them and pre-fills the text field, and onStart gives the Save button a handler that runs
 * updateTask. That task reads the field on the UI thread and does the checks and the write in the
 * background. Back on the UI thread it either closes the dialog and calls the host's
 * onUpdateCategory, or slides in an error banner. The database handle is a field shared by the
 * task and the open, check and close helpers.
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

public class EditCategoryNameDialog extends DialogFragment {
	private String TAG = "com.melsavik.workoutlog.EditCategoryNameDialog";
	
	private LinearLayout error;
	private TextView errorText;
	private EditText categoryName;
	/**
	 * Set in onStart once the dialog is showing, and used by updateTask to dismiss the dialog
	 * after a save or an unchanged name.
	 */
	private AlertDialog alertDialog;
	
	private MySQLiteHelper dbHelper;
	private SQLiteDatabase database;
	
	/**
	 * The host activity, cast in onAttach; it is called only after a row was actually updated.
	 */
	NoticeDialogListener mListener;
	private Activity mActivity;
	
	/**
	 * oldName decides the unchanged-name case, and id both excludes this row from the duplicate
	 * search and selects the row to update.
	 */
	private String oldName;
	private String id;
	
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface NoticeDialogListener {
        public void onUpdateCategory();
    }
	
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		
		// Kept as the context for the database helper, the inflated view, the progress dialog and
		// the animations; onDetach clears it again.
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
	
	public static EditCategoryNameDialog newInstance() {
		EditCategoryNameDialog fragment = new EditCategoryNameDialog();

        return fragment;
    }
	
	/**
	 * The values go into the arguments Bundle rather than fields so the framework can restore them
	 * when it recreates the fragment.
	 */
	public static EditCategoryNameDialog newInstance(String oldName, String id) {
		EditCategoryNameDialog fragment = new EditCategoryNameDialog();
		
		Bundle args = new Bundle();        
        args.putString("oldName", oldName);
        args.putString("id", id);
        fragment.setArguments(args);
        
        return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A helper is made per dialog, and close() releases it at the end of each save attempt.
		dbHelper = new MySQLiteHelper(mActivity);
		
		// A missing key falls back to an empty string.
		oldName = getArguments().getString("oldName", "");
		id = getArguments().getString("id", "");
		
		View view = View.inflate(mActivity, R.layout.editcategorynamedialog, null);
		
		categoryName = (EditText) view.findViewById(R.id.name);
		categoryName.setText(oldName);
		
		error = (LinearLayout) view.findViewById(R.id.error);
		errorText = (TextView) view.findViewById(R.id.errorText);
		        
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Rename category...");
        builder.setView(view);
        
        // The empty listener only makes the button appear. Its real handler is set in onStart,
        // because the builder's listener would dismiss the dialog even when the name is rejected.
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) { }
          });
        
        // Cancel keeps the default behaviour of dismissing the dialog, with no database work.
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
	    
	    // getDialog returns null when the fragment shows no dialog, and then the button is left
	    // alone.
	    alertDialog = (AlertDialog) getDialog();
	    
	    if (alertDialog != null) {  	    	
	    	Button positiveButton = (Button) alertDialog.getButton(Dialog.BUTTON_POSITIVE);
	    	// A View listener on the button replaces the dialog's own click handling, so pressing
	    	// Save no longer dismisses it; onPostExecute decides that.
	    	positiveButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {                
	            	new updateTask().execute();
	            }
	        });
        }
    }
	
	/**
	 * Returns true when no rename happened. skip marks the unchanged-name case, which closes the
	 * dialog quietly instead of showing an error.
	 */
	private class updateTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog dialog;
		private String categoryNameValue;
		private String errorTextString = "";
		private boolean skip = false;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mActivity, R.style.GenericProgressIndicatorDialog);
			// The non-cancelable spinner covers the dialog, so Save cannot be pressed again while
			// the task runs.
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));     
			dialog.show();
			
			// The field is read here because views may only be touched on the UI thread, not in
			// doInBackground.
			categoryNameValue = categoryName.getText().toString();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean error = true;
			
			// Line breaks are removed before trimming, so input made only of spaces or newlines
			// counts as empty.
			if (categoryNameValue.replaceAll("[\n\r]", "").trim().length() > 0) {
				// Example: with old name "Legs", the input " Legs " trims to "Legs", so nothing is
				// written and the dialog just closes. The input "legs" differs and goes on to the
				// duplicate check.
				if (!categoryNameValue.trim().equals(oldName)) {
					categoryNameValue = categoryNameValue.replaceAll("[\n\r]", "").trim();
							
					checkDBForOpen();
					
					// LOWER makes the match case-insensitive and id != leaves out this row. So
					// renaming "Legs" to "legs" finds nothing and is saved. Single quotes are
					// doubled to stay inside the SQL literal, e.g. Bob's becomes 'Bob''s'.
					Cursor c = database.query("categories", new String[] {"id"},
							"LOWER(category) = LOWER('"+categoryNameValue.replaceAll("'", "''")+"') AND "
							+"id != '"+id+"'", null, null, null, null);
					
					// Any returned row means another category already has this name.
					if (c.moveToFirst()) {
						errorTextString = "Category already exists";
						error = true;
					}
					else {
						error = false;
					}
					
					c.close();
					
					if (!error) {
						checkDBForOpen();
						
						ContentValues newValues = new ContentValues();
						newValues.put("category", categoryNameValue); 
						database.update("categories", newValues, "id = "+id, null);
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
			
			// Closing the helper also closes its handle, so the next checkDBForOpen opens a fresh
			// one.
			close();
			
			return error;
		}
		
		@Override
		protected void onPostExecute(final Boolean failed) {
			if (dialog.isShowing()) 
				dialog.dismiss();
			
			if(!failed) {
				alertDialog.dismiss();
				mListener.onUpdateCategory();
			}
			else {
				if(skip)
					alertDialog.dismiss();
				else {
					errorText.setText(errorTextString);
					
					// The banner slides down over 500 ms. When that ends, slideUp waits 3000 ms
					// and slides up over 500 ms before hiding the banner, about four seconds in
					// all.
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
	 * Opens a writable handle when none exists yet or the last one was closed by close();
	 * otherwise it reuses the open one.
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
