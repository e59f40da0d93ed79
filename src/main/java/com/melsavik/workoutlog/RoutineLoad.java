/*
 * Runs a routine one item at a time from the "routine" extra, a list of String[] rows. Field 0 of
 * each row is the name, 2 the id, 3 the type, 4 a superset flag and 5 a link marker. Each item
 * opens CardioActivity or StrengthActivity with request code 600, and onActivityResult calls
 * forward when that screen returns RESULT_OK with "forward" set. A flagged item starts a superset
 * group held in superSets, which forward skips past as a whole. The position and group survive
 * recreation through onSaveInstanceState, and after the last item a dialog offers to run again,
 * stay, or finish.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * This class is responsible for loading the given type of routine item into an activity.
 * What display will be shown depends on the type of routine item being loaded.
 */
public 
class RoutineLoad extends AppCompatActivity
{
	private RoutineLoad mContext;
	protected Preferences appPrefs;
	private ArrayList<String[]> routine;
	/**
	 * Index of the current row in routine; during a superset it is the group's first row.
	 */
	private int loc;
	private String mName;
	private String id;
	private String type;
	private ArrayList<String[]> superSets;			//Location [0] Date/Time [1]
	private int superSetLoc;
	private boolean isSuperSet;
	private boolean emptySuperSet;
	/**
	 * Used together to stamp each superset entry with the group's start time as date and time.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm",Locale.getDefault());
	
	@Override
	protected
	void onCreate( Bundle savedInstanceState ) 
	{
		appPrefs = new Preferences(this);
		// The theme is chosen before super.onCreate and setContentView so it applies to the views
		// built from the layout.
		if (appPrefs.getCurrentAppTheme().equals("System"))
		{
			super.setTheme(R.style.AppThemeDayNight);
		}
		else if (appPrefs.getCurrentAppTheme().equals("Light"))
		{
			super.setTheme(R.style.AppTheme);
		}
		else 
		{
			super.setTheme(R.style.AppThemeDark);
		}
		
		super.onCreate(savedInstanceState);
		setContentView( R.layout.routineload );
		
		mContext = this;
		
		Bundle extras = getIntent().getExtras();
        if (extras == null) 
        {
            // Without extras no routine is loaded and no item screen is started.
            return;
        }
        routine = (ArrayList<String[]>) extras.getSerializable("routine");
        loc = 0;
        
        if( savedInstanceState != null )
        {
        	// After recreation the saved position replaces the start of the list.
        	loc = savedInstanceState.getInt("loc");
        }
        
        mName = routine.get(loc)[0];
		id = routine.get(loc)[2];
		type = routine.get(loc)[3];
        
        if( routine.get(loc)[4].equalsIgnoreCase("true") )
        {
    		Calendar today = Calendar.getInstance();
    		
        	superSetLoc = 0;
    		isSuperSet = true;
    		emptySuperSet = true;
    		superSets = new ArrayList<String[]>();
    		
    		if( savedInstanceState == null )
        	{
        		// The group collects consecutive flagged rows starting at loc, stopping at the end
        		// of the list or after a row marked "top". For example, flagged rows 2, 3 and 4
        		// with row 4 marked top give entries for 2, 3 and 4.
        		int i = loc;
        		while( routine.get(i)[4].equalsIgnoreCase("true") )
        		{
        			superSets.add( new String[] {Integer.toString(i), dateFormat.format(today.getTime()) + " " + timeFormat.format(today.getTime())} );
        			if( (i + 1) > routine.size() - 1 || routine.get(i)[5].equalsIgnoreCase("top") )
        			{
        				break;
        			}
        			i++;
        		}
        	}
        	else
        	{
        		// superSets is only saved while the current item is in a group, so its presence is
        		// checked first.
        		if( savedInstanceState.containsKey("superSets") )
        		{
        			superSetLoc = savedInstanceState.getInt("superSetLoc");
        			superSets = (ArrayList<String[]>) savedInstanceState.getSerializable("superSets");
        		}
        	}
        }
        
        if( savedInstanceState != null )
        {
        	// The item's screen is already open and will return its result here.
        }
        else if( type.equalsIgnoreCase("cardio") )
        {
        	Intent cardioIntent = new Intent(mContext, CardioActivity.class);
        	cardioIntent.putExtra("id", id);
        	cardioIntent.putExtra("name", mName);
        	cardioIntent.putExtra("isRoutine", true);
        	
        	startActivityForResult(cardioIntent, 600);
        }
        else
        {
        	Intent liftIntent = new Intent(mContext, StrengthActivity.class);
        	liftIntent.putExtra("id", id);
        	liftIntent.putExtra("name", mName);
        	liftIntent.putExtra("isRoutine", true);
        	// Only the strength screen is told whether the item belongs to a superset.
        	liftIntent.putExtra("isSuperSet", isSuperSet);
        	
        	startActivityForResult(liftIntent, 600);
        }
	}
	
	@Override
	public
	void onSaveInstanceState( Bundle outState )
	{
		outState.putInt("loc", loc);
		if( isSuperSet )
		{
			outState.putInt("superSetLoc", superSetLoc);
			outState.putSerializable("superSets", superSets);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public 
	void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("SWL","requestcode: " + requestCode + " routine location: " + loc);
		
	    if( requestCode == 600 )
	    {
			if( resultCode == Activity.RESULT_OK )
        	{
				//Advance to the next routine item if requested
				Bundle returnData = data.getExtras();
				// Any other result leaves loc unchanged and starts no further item.
				if( returnData != null && returnData.getBoolean("forward", false) )
				{
					forward();
				}
        	}
		}
    }
	
	public 
	void forward()
	{
		//Remember whether the current item was part of a superset
		boolean lastSuperSet = isSuperSet;
		
		//Move to the next position
		loc++;
		
		if( lastSuperSet )
		{
			// After a group, loc jumps past its last member instead of one step; with the group 2
			// to 4, the next item is 5.
			loc = Integer.parseInt(superSets.get(superSets.size() - 1)[0]) + 1;
			isSuperSet = false;
		}
		
		if( loc < routine.size() )
		{
			if( routine.get(loc)[4].equalsIgnoreCase("true") )
	        {
	    		Calendar today = Calendar.getInstance();
	    		
	        	superSetLoc = 0;
        		isSuperSet = true;
        		emptySuperSet = true;
        		superSets = new ArrayList<String[]>();
        		
        		int i = loc;
        		// Grouping follows the same rule as in onCreate, starting at the new loc.
        		while( routine.get(i)[4].equalsIgnoreCase("true") )
        		{
        			superSets.add( new String[] {Integer.toString(i), dateFormat.format(today.getTime()) + " " + timeFormat.format(today.getTime())} );
        			if( (i + 1) > routine.size() - 1 || routine.get(i)[5].equalsIgnoreCase("top") )
        			{
        				break;
        			}
        			i++;
        		}
	        }
			mName = routine.get(loc)[0];
			id = routine.get(loc)[2];
			type = routine.get(loc)[3];
			if( type.equalsIgnoreCase("cardio") )
			{
				Intent cardioIntent = new Intent(mContext, CardioActivity.class);
	        	cardioIntent.putExtra("id", id);
	        	cardioIntent.putExtra("name", mName);
	        	cardioIntent.putExtra("isRoutine", true);
	        	
	        	startActivityForResult(cardioIntent, 600);
			}
			else
			{
				Intent liftIntent = new Intent(mContext, StrengthActivity.class);
	        	liftIntent.putExtra("id", id);
	        	liftIntent.putExtra("name", mName);
	        	liftIntent.putExtra("isRoutine", true);
	        	liftIntent.putExtra("isSuperSet", isSuperSet);
	        	
	        	startActivityForResult(liftIntent, 600);
			}
		}
		else
		{
			// Past the last row a non-cancelable dialog decides what happens. Only Run again
			// starts another item screen.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		 
			// set title
			alertDialogBuilder.setTitle("Finished?");
			
			// set dialog message
			alertDialogBuilder
				.setMessage("You have completed the routine. Would you like to run it again?")
				.setCancelable(false)
				.setNegativeButton("Run again",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id) 
					{
						isSuperSet = false;
						// loc -1 with isSuperSet cleared makes forward's loc++ land on the first
						// row with no group jump.
						loc = -1;
						forward();
					}
				})
				.setNeutralButton("Cancel",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id) 
					{
						isSuperSet = lastSuperSet;
						// This puts loc back on the last row of the run, size - 1 even after a
						// group jump, so a later forward reaches this dialog again.
						loc--;
					}
				})
				.setPositiveButton("Finish",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id) 
					{
						Intent returnIntent = new Intent();
						// RESULT_OK with an empty intent tells the caller the routine was
						// completed.
						setResult(Activity.RESULT_OK, returnIntent);
						finish();
					}
				});
		 
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
		 
				// show it
				alertDialog.show();
		}
	}
}
