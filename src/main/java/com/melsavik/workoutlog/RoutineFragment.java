/*
 * Shows the saved routines as a list sorted by name, with an optional "last completed" label per
 * routine worked out from the workouts table. reloadList hides the list and starts a
 * searchCategoryTask. Its doInBackground opens the database, fills the parallel lists results,
 * resultsID and resultsLastCompleted, and closes the database. Its onPostExecute then builds a
 * SearchAdapter and shows the list again. processLastCompletedData turns the newest past workout
 * time into a label and appends it. Tapping a row opens RoutineActivity, a long press opens
 * RoutineOptionsDialog, and the floating button opens AddRoutineDialog.
 */
package com.melsavik.workoutlog;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public 
class RoutineFragment extends Fragment 
{	
	public static final String ARG_SECTION_NUMBER = "section_number";
	
	private Context mContext;
	protected Preferences appPrefs;
	
	private ListView listView;
	private FloatingActionButton addFAB;
	
	/**
	 * Names, ids and last-completed labels are parallel lists. Entry n of each belongs to the
	 * routine at list position n, which is how the click listeners map a position to a routine.
	 */
	private ArrayList<String> results;
	private ArrayList<String> resultsID;
	/**
	 * Stays null when the show-last-completed preference is off. Otherwise it gets exactly one
	 * label per routine, so it stays aligned with results.
	 */
	private ArrayList<String> resultsLastCompleted;
	
	private SearchAdapter listAdapter;
		
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	
	private String TAG = "SWL.RoutineFragment";
	
	/**
	 * The most recently started load task, kept so reloadList can cancel it before starting
	 * another.
	 */
	private searchCategoryTask searchCategory;
	
	@Override
	public
	View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
	{
		mContext = getActivity();
		dbHelper = new MySQLiteHelper(mContext);
		appPrefs = new Preferences(mContext);
		
		View rootView = inflater.inflate( R.layout.routinefragment, container, false);
		
		//Floating Action Button
		addFAB = (FloatingActionButton) rootView.findViewById(R.id.addFAB);
		
		//Listview
		listView = (ListView)rootView.findViewById(R.id.listview);
		listView.setLongClickable(true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view,
		                            int position, long id) 
		    {
		    	// Name and id are looked up by position in the lists of the last finished load.
		    	// The activity, not the fragment, starts RoutineActivity, so request code 100
		    	// comes back to the activity's onActivityResult.
		    	Intent routineOpen = new Intent(getActivity().getBaseContext(), RoutineActivity.class);
		    	routineOpen.putExtra("name", results.get(position));
		    	routineOpen.putExtra("routine", resultsID.get(position));
				getActivity().startActivityForResult(routineOpen, 100);
		    }
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, View view,
		                                   int position, long id) 
		    {
		    	FragmentManager mFragmentManager = getFragmentManager();
		    	RoutineOptionsDialog routineOptions = RoutineOptionsDialog.newInstance(results.get(position), resultsID.get(position));
		    	routineOptions.show(mFragmentManager, "routineOptionsDialog");
		        // Returning true consumes the long press, so the ordinary item click does not fire
		        // as well.
		        return true;
		    }
		});
		
		//onClickListeners
		addFAB.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	        	FragmentManager mFragmentManager = getFragmentManager();
	    		AddRoutineDialog addRoutine = AddRoutineDialog.newInstance();
	        	addRoutine.show(mFragmentManager, "addRoutineDialog");
	        }
	    });
		((MainActivity)mContext).setRoutineFragmentDestroyed(false);
		
		// The list stays hidden until this first load finishes and its adapter is set.
		reloadList();
		return rootView;
	}
	
	private
	void processLastCompletedData( Calendar currentDate, Calendar lastWorkoutDate )
	{
		//Getting the difference between two days
		long millionn = currentDate.getTime().getTime() - lastWorkoutDate.getTime().getTime();
        // Whole days are floored from the millisecond gap between the two times, so a 15-hour gap
        // gives 0 even across midnight. That is why the checks below also compare calendar fields.
        long days = millionn / (1000 * 60 * 60 * 24);
        
        // Same day needs both a gap under 24 hours and the same day of month.
        if( days == 0 && lastWorkoutDate.get(Calendar.DAY_OF_MONTH) == currentDate.get(Calendar.DAY_OF_MONTH) )
        {
        	resultsLastCompleted.add("Last Completed Today");
        }
        else if( days <= 1 && isPreviousDay( currentDate, lastWorkoutDate ) )
        {
        	// Example: last workout yesterday at 18:00 and now 09:00 gives a 15-hour gap, so days
        	// is 0. The days of month differ and isPreviousDay is true, so this label is chosen.
        	resultsLastCompleted.add("Last Completed Yesterday");
        }
        else
        {
        	// Within six days on another weekday the label names the weekday. For example, a
        	// Monday workout seen on Thursday with days 3 reads "Last Completed: Monday". A
        	// six-day-plus gap landing on the same weekday falls through to the week labels
        	// instead.
        	if( days <= 6 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) != currentDate.get(Calendar.DAY_OF_WEEK) )
        	{
        		String day_name = "";
        		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        		switch( lastWorkoutDate.get(Calendar.DAY_OF_WEEK) )
        		{
        		case 1:
        			day_name = "Sunday";
        			break;
        		case 2:
        			day_name = "Monday";
        			break;
        		case 3:
        			day_name = "Tuesday";
        			break;
        		case 4:
        			day_name = "Wednesday";
        			break;
        		case 5:
        			day_name = "Thursday";
        			break;
        		case 6:
        			day_name = "Friday";
        			break;
        		case 7:
        			day_name = "Saturday";
        			break;
        		}
        		resultsLastCompleted.add("Last Completed: " + day_name);
        	}
        	else
        	{
        		// Year and month are raw field differences, so month is negative across a year
        		// boundary. The branches below correct for a day of month not yet reached.
        		int year = currentDate.get(Calendar.YEAR) - lastWorkoutDate.get(Calendar.YEAR);
            	int month = currentDate.get(Calendar.MONTH) - lastWorkoutDate.get(Calendar.MONTH);
            	
            	if( year == 0 )
            	{
            		// Same month, or the following month before the day of month is reached, is
            		// reported in weeks.
            		if( month == 0 || (month == 1 && currentDate.get(Calendar.DAY_OF_MONTH) < lastWorkoutDate.get(Calendar.DAY_OF_MONTH)) )
                	{
            			String weekDesc = "";
            			// Weeks come from days, with the boundary day decided by weekday. A Monday
            			// 20:00 workout seen the next Monday at 08:00 gives days 6 on the same
            			// weekday, so 1 week. Days 13 on another weekday is still 1 week; on the
            			// same weekday it is 2 weeks.
            			if( (days >= 7 && days < 13) || (days == 6 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) == currentDate.get(Calendar.DAY_OF_WEEK)) || (days == 13 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) != currentDate.get(Calendar.DAY_OF_WEEK)) )
                    	{
                    		weekDesc = "1 week";
                    	}
                    	else if( (days >= 14 && days < 20) || (days == 13 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) == currentDate.get(Calendar.DAY_OF_WEEK)) || (days == 20 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) != currentDate.get(Calendar.DAY_OF_WEEK)) )
                    	{
                    		weekDesc = "2 weeks";
                    	}
                    	else if( (days >= 21 && days < 27) || (days == 20 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) == currentDate.get(Calendar.DAY_OF_WEEK)) || (days == 27 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) != currentDate.get(Calendar.DAY_OF_WEEK)) )
                    	{
                    		weekDesc = "3 weeks";
                    	}
                        else if( (days >= 28 && days < 34) || (days == 27 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) == currentDate.get(Calendar.DAY_OF_WEEK)) || (days == 34 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) != currentDate.get(Calendar.DAY_OF_WEEK)) )
                    	{
                    		weekDesc = "4 weeks";
                    	}
            			resultsLastCompleted.add("Last Completed: " + weekDesc);
                	}
                	else if( month == 1 )
                	{
                		resultsLastCompleted.add("Last Completed: " + Integer.toString(month) + " Month");
                	}
                	else if( currentDate.get(Calendar.DAY_OF_MONTH) < lastWorkoutDate.get(Calendar.DAY_OF_MONTH) )
                	{
                		// Two or more months apart before the day of month is reached counts one
                		// month less. For example, day 20 of one month to day 5 three months later
                		// gives month 3 and reads 2 Months. When month is 2 that leaves one, hence
                		// the singular label.
                		if( month == 2 )
                		{
                			resultsLastCompleted.add("Last Completed: 1 Month");
                		}
                		else
                		{
                			month--;
                			resultsLastCompleted.add("Last Completed: " + Integer.toString(month) + " Months");
                		}
                	}
                	else
                	{
                		resultsLastCompleted.add("Last Completed: " + Integer.toString(month) + " Months");
                	}
            	}
            	else if( year == 1 )
            	{
            		// Month -11 means the last month of one year and the first of the next. Before
            		// the day of month is reached, this is reported in weeks like the same-year
            		// case.
            		if( (month == -11) && currentDate.get(Calendar.DAY_OF_MONTH) < lastWorkoutDate.get(Calendar.DAY_OF_MONTH) )
            		{
            			String weekDesc = "";
            			if( (days >= 7 && days < 13) || (days == 6 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) == currentDate.get(Calendar.DAY_OF_WEEK)) || (days == 13 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) != currentDate.get(Calendar.DAY_OF_WEEK)) )
                    	{
                    		weekDesc = "1 week";
                    	}
                    	else if( (days >= 14 && days < 20) || (days == 13 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) == currentDate.get(Calendar.DAY_OF_WEEK)) || (days == 20 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) != currentDate.get(Calendar.DAY_OF_WEEK)) )
                    	{
                    		weekDesc = "2 weeks";
                    	}
                    	else if( (days >= 21 && days < 27) || (days == 20 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) == currentDate.get(Calendar.DAY_OF_WEEK)) || (days == 27 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) != currentDate.get(Calendar.DAY_OF_WEEK)) )
                    	{
                    		weekDesc = "3 weeks";
                    	}
                        else if( (days >= 28 && days < 34) || (days == 27 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) == currentDate.get(Calendar.DAY_OF_WEEK)) || (days == 34 && lastWorkoutDate.get(Calendar.DAY_OF_WEEK) != currentDate.get(Calendar.DAY_OF_WEEK)) )
                    	{
                    		weekDesc = "4 weeks";
                    	}
            			resultsLastCompleted.add("Last Completed: " + weekDesc);
            		}
            		else if( month == -11 )
            		{
            			resultsLastCompleted.add("Last Completed: 1 Month");
            		}
            		else if( month < 0 )
            		{
            			// For other wraps the true count is month + 12, less one when the day of
            			// month is not reached. Day 20 of month 10 to day 5 of month 2 next year
            			// gives -8, then 3 Months; on day 25 it gives 4 Months. With -10, less one
            			// leaves 1, hence the singular label.
            			if( currentDate.get(Calendar.DAY_OF_MONTH) < lastWorkoutDate.get(Calendar.DAY_OF_MONTH) )
                		{
                			if( month == -10 )
                    		{
                    			resultsLastCompleted.add("Last Completed: 1 Month");
                    		}
                    		else
                    		{
                    			month += 11;
                    			resultsLastCompleted.add("Last Completed: " + Integer.toString(month) + " Months");
                    		}
                		}
            			else
            			{
            				month+= 12;
            				resultsLastCompleted.add("Last Completed: " + Integer.toString(month) + " Months");
            			}
            		}
            		else
            		{
            			// Same or later month number one year later. In the same month before the
            			// anniversary day it reads 11 months, otherwise 1 year.
            			if( month == 0 && currentDate.get(Calendar.DAY_OF_MONTH) < lastWorkoutDate.get(Calendar.DAY_OF_MONTH) )
                		{
            				resultsLastCompleted.add("Last Completed: 11 Months");
                		}
            			else
            			{
            				resultsLastCompleted.add("Last Completed: 1 Year");
            			}
            		}
            	}
            	else
            	{
            		// Two or more years apart, the year count is reduced by one when the
            		// anniversary month and day have not been reached.
            		if( month < 0 || (month == 0 && currentDate.get(Calendar.DAY_OF_MONTH) < lastWorkoutDate.get(Calendar.DAY_OF_MONTH)) )
            		{
            			// Year minus one is 1 here, so the singular label is used.
            			if( year == 2 )
            			{
            				resultsLastCompleted.add("Last Completed: 1 Year");
            			}
            			else
            			{
            				year--;
            				resultsLastCompleted.add("Last Completed: " + Integer.toString(year) + " Years");
            			}
            		}
            		else
            		{
            			resultsLastCompleted.add("Last Completed: " + Integer.toString(year) + " Years");
            		}
            	}
        	}
        }
	}
	
	/**
	 * True when lastWorkoutDate falls on the calendar day before currentDate.
	 */
	private
	boolean isPreviousDay( Calendar currentDate, Calendar lastWorkoutDate )
	{
		// A clone is moved back one day so the caller's date, shared by every routine in the load,
		// is not changed. add rolls over into the previous year, which is why YEAR is compared
		// along with DAY_OF_YEAR.
		Calendar previous = (Calendar) currentDate.clone();
		previous.add(Calendar.DAY_OF_YEAR, -1);
		return previous.get(Calendar.YEAR) == lastWorkoutDate.get(Calendar.YEAR)
				&& previous.get(Calendar.DAY_OF_YEAR) == lastWorkoutDate.get(Calendar.DAY_OF_YEAR);
	}
	
	/*
	 * Open database
	 * 
	 * @return boolean
	 * @throws SQLException
	 */
	private
	boolean open() throws SQLException
	{
		try
		{
			// Only a corrupt-database error is turned into false; any other SQLException
			// propagates to the caller.
			database = dbHelper.getWritableDatabase();
			Log.d(TAG, "db has been opened");
			return true;
		}
		catch( SQLiteDatabaseCorruptException e )
		{
			Log.d(TAG, "SQLiteDatabaseCorruptException error opening db");
			return false;
		}
	}
	
	private
	void checkDBForOpen()
	{
		//Closes connection if open
		if( database != null && database.isOpen() )
		{
			// An open connection is closed through the helper before opening again, so each load
			// works on a newly opened database.
			close();
		}
		
		open();
	}
	
	private
	void close() 
	{
    	dbHelper.close();
    }
	
	public 
	void reloadList()
	{
		//Determine if task is still open in background
		if( searchCategory != null )
		{
			// The list stays hidden until onPostExecute of the new task shows it again.
			listView.setVisibility(View.GONE);
			
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its lists never
			// reach the adapter. Its isCancelled checks also end its loops early.
			searchCategory.cancel(true);
			// An AsyncTask instance can execute only once, so each reload needs a fresh one.
			searchCategory = new searchCategoryTask();
			searchCategory.execute();
		}
		else
		{
			listView.setVisibility(View.GONE);
			
			searchCategory = new searchCategoryTask();
			searchCategory.execute();
		}
	}
	
	private
	class searchCategoryTask extends AsyncTask<Void, Void, String> 
	{
		/**
		 * Workout date and time columns are joined with a space and parsed with this pattern.
		 */
		private final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		private Calendar today;
		
		/**
		 * The reference time is taken once on the UI thread before the query, so every routine in
		 * one load is compared with the same moment.
		 */
		@Override
	    protected 
	    void onPreExecute() 
	    {
			// The lists are replaced in doInBackground, after any earlier task has finished.
			
			today = Calendar.getInstance();
	    }
		@Override
		protected String doInBackground(Void... params) 
		{
			// The connection is opened on the worker thread and closed again at the end of this
			// method.
			checkDBForOpen();
			// These lists are replaced on the task's thread. execute() runs tasks one at a time,
			// so an earlier task has finished with its lists before they are replaced here.
			// onPostExecute reads them through the fragment, so the latest task's lists are the
			// ones shown.
			results = new ArrayList<String>();
			resultsID = new ArrayList<String>();
			resultsLastCompleted = null;
			Cursor queryResults = null;
			
			if (!isCancelled())
			{
				//Results -- Name [0] ID [1] -- Organized
				queryResults = database.query("routines", 
											  new String[]{"routine", "id"}, 
											  null, null, null, null, "routine");
			}
			// When the preference is off, resultsLastCompleted stays null and only names and ids
			// are collected.
			if( appPrefs.getShowLastCompleted() )
			{
				resultsLastCompleted = new ArrayList<String>();
			}
			if (!isCancelled() && queryResults.moveToFirst())
	        {
	            while (!isCancelled() && !queryResults.isAfterLast())
	            {
	            	// Each routine first probes workouts for the routine_id column. A failing
	            	// probe adds the column, so later probes in the same load succeed.
	            	if( appPrefs.getShowLastCompleted() )
	            	{
	            		String statement = "SELECT routine_id FROM workouts";
	            		try
		            	{
		            		database.rawQuery(statement, null).close();
	    	        	}
	    	        	catch( Exception e )
	    	        	{
	    	        		//Older databases lack the routine_id column
	    	        		Log.d(TAG, "update workouts table for routine tracking");
	    	        		statement = "ALTER TABLE workouts ADD COLUMN routine_id integer;";
	    	        		database.execSQL(statement);
	    	        		Log.d(TAG, "update workouts table for routine tracking finish");
	    	        	}
		            	
		            	// This routine's workouts come newest date and time first, so the first
		            	// row not in the future is the latest completed one.
		            	Cursor workoutRes = database.query("workouts",
						 								   new String[]{"date", "time"},
						 								   "routine_id = '" + queryResults.getString(1) + "'",
						 								   null, null, null, "date DESC, time DESC");
		            	
		            	if (!isCancelled() && workoutRes.moveToFirst())
		            	{
		            		try
							{
		            			Date newdate;
		                		newdate = datetimeFormat.parse(workoutRes.getString(0) + " " + workoutRes.getString(1));
								
								Calendar theDay = Calendar.getInstance();
		                		theDay.setTime(newdate);
		                		
		                		//Skip workouts scheduled in the future
		                		if( !isCancelled() )
		                		{
		                			do 
		                			{
		                				// Rows later than today are skipped one at a time. If the
		                				// cursor runs past the last row, theDay keeps the last
		                				// parsed time and the loop ends on isAfterLast.
		                				if( theDay.getTime().getTime() > today.getTime().getTime() && !workoutRes.isAfterLast() )
		                				{
		                					workoutRes.moveToNext();
		                					if( !isCancelled() && !workoutRes.isAfterLast() )
		                					{
		                						newdate = datetimeFormat.parse(workoutRes.getString(0) + " " + workoutRes.getString(1));
		                						theDay.setTime(newdate);
		                					}
		                				}
		                			} while (!isCancelled() && theDay.getTime().getTime() > today.getTime().getTime() && !workoutRes.isAfterLast());
		                		}
		                		
		                		// A cursor past the end means every workout of the routine lies in
		                		// the future, which is reported the same as having none.
		                		if( !workoutRes.isAfterLast() )
		                		{
		                			processLastCompletedData( today, theDay );
		                		}
		                		else
		                		{
		                			resultsLastCompleted.add("Last Completed Never");
		                		}
		                		
							}
		            		catch (ParseException e) 
		            		{
								e.printStackTrace();
								// An unparsable date still adds one label, so the lists stay
								// aligned by position.
								resultsLastCompleted.add("Last Completed ERROR");
							}
		            	}
		            	else
		            	{
		            		resultsLastCompleted.add("Last Completed Never");
		            	}
		            	workoutRes.close();
	            	}
            		
	            	// Name and id are added after the label, one of each per routine row.
	            	results.add(queryResults.getString(0));
	            	resultsID.add(queryResults.getString(1));
	            	
	            	if (!isCancelled()) 
	                {
	                    // When cancelled, the cursor is not advanced and the while condition ends
	                    // the loop on its next check.
	                    queryResults.moveToNext();
	                }
	            }
	        }
			if (queryResults != null)
			{
				queryResults.close();
			}
			close();
	        return null;
		}

		@Override
		protected 
	    void onPostExecute(String results) 
	    {
			// The parameter named results hides the field, so the fragment's list is read through
			// RoutineFragment.this. resultsID is not given to the adapter; only the click
			// listeners read it.
			listAdapter = new SearchAdapter(mContext, RoutineFragment.this.results, resultsLastCompleted);
			listView.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
	    }
	}

	public 
	void settingsUpdate()
	{
		// Reloading rereads the show-last-completed preference, which doInBackground checks.
		reloadList();
	}
}
