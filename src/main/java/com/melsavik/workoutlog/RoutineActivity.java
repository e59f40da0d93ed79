package com.melsavik.workoutlog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

/**
 * Shows the exercises of one routine, passed in through the "routine" and "name" extras. Tapping
 * the button launches RunRoutine with every row, and tapping a row opens that exercise's cardio or
 * strength screen.
 */
public class RoutineActivity extends AppCompatActivity {

	protected Preferences appPrefs;
	private Ads myAds;
	private Context mContext;
	private String routineID, name;
	/**
	 * One entry per exercisetoroutine row, in order_id order: [0] exercise, [1] id, [2]
	 * exercise_id, [3] type, [4] linked, [5] position, [6] order_id.
	 */
	private ArrayList<String[]> results;
    private RoutineAdapter listAdapter;
	private ListView listView;
	private boolean newExercise, hasRun = false;
	private MySQLiteHelper dbHelper;
	private SQLiteDatabase database;
	private searchExerciseTask searchExercise;
	private Toolbar toolbar;
	private String TAG = "SWL.RoutineActivity";
	/**
	 * When the last-completed preference is on, this holds one label per row of results, at the
	 * same index. When the preference is off it stays null, and the adapter then hides the second
	 * line.
	 */
	private ArrayList<String> resultsLastCompleted;
	private FloatingActionButton runFAB;
	private boolean themeChange = false;
	/**
	 * Set in onPreExecute and cleared in onPostExecute. While it is true, reloadList ignores
	 * further requests, so two tasks never rebuild results at the same time.
	 */
	private boolean isSearchRunning = false;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be chosen before super.onCreate and setContentView, or the views
        // inflate with the default theme.
        appPrefs = new Preferences(this);
	    if(appPrefs.getCurrentAppTheme().equals("System")){
            setTheme(R.style.AppThemeDayNight);
        }else if(appPrefs.getCurrentAppTheme().equals("Light")){
            setTheme(R.style.AppTheme);
        }else {
            setTheme(R.style.AppThemeDark);
        }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routine);

		mContext = this;
		dbHelper = new MySQLiteHelper(mContext);

		if(!appPrefs.isPaid()) {
            myAds = new Ads(this);
            myAds.loadAds((LinearLayout) findViewById(R.id.adViewContainer), (TextView) findViewById(R.id.adViewText), this.getWindowManager().getDefaultDisplay());
        }else{
            LinearLayout myLinear = (LinearLayout) findViewById(R.id.adViewLayout);
            myLinear.setVisibility(View.GONE);
        }

		//initialize inputs with data from the launching intent if it exists
		Intent intent = getIntent();
		routineID = "";
		newExercise = false;
		Bundle extras = intent.getExtras();
		if (extras == null) {
			// With no extras, the toolbar, listeners and list are never set up, so the screen
			// stays empty.
			return;
		}

        //then get data from intent extras
        name = extras.getString("name");
        routineID = extras.getString("routine");

		//use the routine name as title
		setTitle(name);

		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

		runFAB = (FloatingActionButton) findViewById(R.id.runFAB);
		listView = (ListView)findViewById(R.id.listview);

		//setup onclick listener for Run routine button
		runFAB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// results is only assigned once the first load starts, and it is not null after
				// that point.
				if(results.size() > 0) {
					Intent intent = new Intent(getBaseContext(),
							RunRoutine.class);
					intent.putExtra("routine", results);
					intent.putExtra("routineID", routineID);
                    intent.putExtra("routineName", name);
                    //start intent for RunRoutine activity
                    startActivityForResult(intent, 600);
				}
			}
		});

		//on click listener for the list view with different actions for cardio and strength type
		//exercises.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
				// Column 3 is the type. A type other than cardio or strength does nothing when
				// tapped.
				if(results.get(position)[3].equalsIgnoreCase("cardio")) {
					Intent intent = new Intent(mContext, CardioActivity.class);
					intent.putExtra("id", results.get(position)[2]);
					intent.putExtra("name", results.get(position)[0]);
					startActivityForResult(intent, 600);
				}else if(results.get(position)[3].equalsIgnoreCase("strength")){
					Intent intent = new Intent(mContext, StrengthActivity.class);
					intent.putExtra("id", results.get(position)[2]);
					intent.putExtra("name", results.get(position)[0]);
					startActivityForResult(intent, 600);
				}
			}
		});

		//On long click output a toast that the edit button needs to be used.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
				Toast.makeText(mContext,
						"Use edit button to make changes", Toast.LENGTH_SHORT)
						.show();
				return true;
			}
		});


		//Load the routine's exercises
		Log.d(TAG, "onCreate - reloadList()");
		Log.d(TAG, "onCreate - " + extras.isEmpty());
		reloadList();

		// This is read after reloadList, so a theme change that was passed in through the intent
		// survives recreate() and is returned again on back.
		if(extras.containsKey("themeChange")) {
			themeChange = extras.getBoolean("themeChange");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (searchExercise != null) {
			searchExercise.cancel(true);
			if (searchExercise.dialog != null && searchExercise.dialog.isShowing()) {
				searchExercise.dialog.dismiss();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// myAds only exists when the app was unpaid at onCreate time. If the paid state flips in
		// between, this call would use a null myAds.
		if(!appPrefs.isPaid()) {
			myAds.reloadAds((LinearLayout) findViewById(R.id.adViewContainer), (TextView) findViewById(R.id.adViewText), this.getWindowManager().getDefaultDisplay());
		}else{
			LinearLayout myLinear = (LinearLayout) findViewById(R.id.adViewLayout);
			myLinear.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.routine, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		getSupportFragmentManager();
		if (item.getItemId() == R.id.action_settings) {
			Intent intent = new Intent(mContext,
					Settings.class);
			startActivityForResult(intent, 600);
		}else if(item.getItemId() == R.id.action_edit) {
			Intent intent = new Intent(mContext,
					RoutineEditActivity.class);
			intent.putExtra("name", name);
			intent.putExtra("routine", routineID);
			startActivityForResult(intent, 700);
		}
		return super.onOptionsItemSelected(item);
	}

	//method for handling return from activity (checks for extras)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Request 600 covers RunRoutine, the exercise screens and Settings. A themeChange extra
		// recreates the activity, and anything else reloads the list.
		if(requestCode == 600) { //If returning from RunRoutine, exercise or settings activity
			if (resultCode == RESULT_OK) {
				Bundle extra = data.getExtras();
				if (extra != null) {
					if(extra.containsKey("themeChange")){ // check for themeChange check launched activity closed
					    themeChange = extra.getBoolean("themeChange", false);
					    // update intent to refresh theme
						getIntent().putExtra("themeChange", themeChange);
						recreate();
					}else { //refresh the view and changes
						Log.d(TAG, "onActivityResult - requestCode 600 - extra not null - reloadList()");
						reloadList();
					}
				}else{
					Log.d(TAG, "onActivityResult - requestCode 600 - extra is null - reloadList()");
					reloadList();
				}
			}
		}else if(requestCode == 700){ //returning from edit activity
			if (resultCode == RESULT_OK) {
				Bundle extra = data.getExtras();
				if(extra != null){ //if a extra is returned
					if(extra.containsKey("newExercise")){
						//define boolean for final return result
						newExercise = extra.getBoolean("newExercise", false);
					}
					if(extra.containsKey("themeChange")){ // check for themeChange check launched activity closed
						themeChange = extra.getBoolean("themeChange", false);
						// update intent to refresh theme
						getIntent().putExtra("themeChange", themeChange);
						recreate();
					}else if(extra.containsKey("update") && extra.getBoolean("update", false)){ //check for update to refresh view
						// Reloading before the first load finishes would be ignored anyway,
						// because of isSearchRunning.
						if(hasRun) { //if search of routine has already ran
							Log.d(TAG, "onActivityResult - requestCode 700 - extra not null - reloadList()");
							reloadList(); // reload data
						}
					}
				}
			}
		}

	}

	//add last completed date to lastCompleted arrayList
	private void processLastCompletedData(Calendar today, Calendar temp){
		String output = "";
		long diffDays = (today.getTime().getTime() - temp.getTime().getTime()) / (24 * 60 * 60 * 1000);
		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);

		//same day
		if(diffDays == 0 && temp.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)){
			output = "Last Completed Today";
			resultsLastCompleted.add(output);
			//yesterday
		}else if(diffDays == 0 || (diffDays == 1 && temp.get(Calendar.DAY_OF_MONTH) == yesterday.get(Calendar.DAY_OF_MONTH))){
			output = "Last Completed Yesterday";
			resultsLastCompleted.add(output);
		}
		//less then a week days of the week
		else if(diffDays <= 6 && temp.get(Calendar.DAY_OF_WEEK) != today.get(Calendar.DAY_OF_WEEK)) { //between 2 days and 1 week display name
			String day = "";
			switch (temp.get(Calendar.DAY_OF_WEEK)) {
				case 1:
					day = "Sunday";
					break;
				case 2:
					day = "Monday";
					break;
				case 3:
					day = "Tuesday";
					break;
				case 4:
					day = "Wednesday";
					break;
				case 5:
					day = "Thursday";
					break;
				case 6:
					day = "Friday";
					break;
				case 7:
					day = "Saturday";
					break;
			}
			output = "Last Completed: " + day;
			resultsLastCompleted.add(output);
		}else {
			//a week or more
			int yearDiff = today.get(Calendar.YEAR) - temp.get(Calendar.YEAR);
			int monthDiff = today.get(Calendar.MONTH) - temp.get(Calendar.MONTH);

			//same year
			if(yearDiff == 0){
				//less then a month
				if(monthDiff == 0 || (monthDiff == 1 && today.get(Calendar.DAY_OF_MONTH) < temp.get(Calendar.DAY_OF_MONTH))) {
					output = "Last Completed: ";
					// Each week bucket covers 7N to 7N+6 days. The borders at 6, 13, 20, 27 and 34
					// are decided by whether the weekday matches, because truncating the time of
					// day can shift diffDays by one. For example, 13 days with the same weekday
					// counts as 2 weeks.
					if(diffDays >= 7 && diffDays < 13  || (diffDays == 6 && temp.get(Calendar.DAY_OF_WEEK) == today.get(Calendar.DAY_OF_WEEK)) || (diffDays == 13 && temp.get(Calendar.DAY_OF_WEEK) != today.get(Calendar.DAY_OF_WEEK))) {
						output = "Last Completed: " + "1 week";
						//two weeks to a month
					} else if (diffDays >= 14 && diffDays < 20  || (diffDays == 13 && temp.get(Calendar.DAY_OF_WEEK) == today.get(Calendar.DAY_OF_WEEK)) || (diffDays == 20 && temp.get(Calendar.DAY_OF_WEEK) != today.get(Calendar.DAY_OF_WEEK))) {
						output = "Last Completed: " + "2 weeks";
					} else if (diffDays >= 21 && diffDays < 27  || (diffDays == 20 && temp.get(Calendar.DAY_OF_WEEK) == today.get(Calendar.DAY_OF_WEEK)) || (diffDays == 27 && temp.get(Calendar.DAY_OF_WEEK) != today.get(Calendar.DAY_OF_WEEK))) {
						output = "Last Completed: " + "3 weeks";
					} else if (diffDays >= 28 && diffDays < 34  || (diffDays == 27 && temp.get(Calendar.DAY_OF_WEEK) == today.get(Calendar.DAY_OF_WEEK)) || (diffDays == 34 && temp.get(Calendar.DAY_OF_WEEK) != today.get(Calendar.DAY_OF_WEEK))) {
						output = "Last Completed: " + "4 weeks";
					}
					resultsLastCompleted.add(output);
					//one month or more
				} else if(monthDiff == 1 && today.get(Calendar.DAY_OF_MONTH) >= temp.get(Calendar.DAY_OF_MONTH)){
					output = "Last Completed: " + Integer.toString(monthDiff) + " Month";
					resultsLastCompleted.add(output);
				}else if(today.get(Calendar.DAY_OF_MONTH) < temp.get(Calendar.DAY_OF_MONTH)) {
						if(monthDiff == 2){
							output = "Last Completed: "	+ "1 Month";
						}else {
							output = "Last Completed: " + Integer.toString(monthDiff - 1) + " Months";
						}
						resultsLastCompleted.add(output);
				}else{
					output = "Last Completed: " + Integer.toString(monthDiff) + " Months";
					resultsLastCompleted.add(output);
				}
			}else if(yearDiff == 1) { //previous year
				// monthDiff of -11 means December to January. This branch is the same
				// less-than-a-month case as above, but across the year boundary.
				if (monthDiff == -11 && today.get(Calendar.DAY_OF_MONTH) < temp.get(Calendar.DAY_OF_MONTH)) { // today is before previous day of month
					output = "Last Completed: ";
					if(diffDays >= 7 && diffDays < 13  || (diffDays == 6 && temp.get(Calendar.DAY_OF_WEEK) == today.get(Calendar.DAY_OF_WEEK)) || (diffDays == 13 && temp.get(Calendar.DAY_OF_WEEK) != today.get(Calendar.DAY_OF_WEEK))) {
						output = "Last Completed: " + "1 week";
						//two weeks to a month
					} else if (diffDays >= 14 && diffDays < 20  || (diffDays == 13 && temp.get(Calendar.DAY_OF_WEEK) == today.get(Calendar.DAY_OF_WEEK)) || (diffDays == 20 && temp.get(Calendar.DAY_OF_WEEK) != today.get(Calendar.DAY_OF_WEEK))) {
						output = "Last Completed: " + "2 weeks";
					} else if (diffDays >= 21 && diffDays < 27  || (diffDays == 20 && temp.get(Calendar.DAY_OF_WEEK) == today.get(Calendar.DAY_OF_WEEK)) || (diffDays == 27 && temp.get(Calendar.DAY_OF_WEEK) != today.get(Calendar.DAY_OF_WEEK))) {
						output = "Last Completed: " + "3 weeks";
					} else if (diffDays >= 28 && diffDays < 34  || (diffDays == 27 && temp.get(Calendar.DAY_OF_WEEK) == today.get(Calendar.DAY_OF_WEEK)) || (diffDays == 34 && temp.get(Calendar.DAY_OF_WEEK) != today.get(Calendar.DAY_OF_WEEK))) {
						output = "Last Completed: " + "4 weeks";
					}
					resultsLastCompleted.add(output);
				} else if (monthDiff == -11) {
					output = "Last Completed: "	+ "1 Month";
					resultsLastCompleted.add(output);
				} else if (monthDiff < 0) {
					if(today.get(Calendar.DAY_OF_MONTH) < temp.get(Calendar.DAY_OF_MONTH)) { //todays date is less then previous date
						if(monthDiff == -10){
							output = "Last Completed: " + "1 Month";
						}else {
							// Across a year boundary the real month gap is monthDiff + 12, minus 1
							// for an incomplete month. For example, Oct 20 to Mar 5 gives -7 + 11,
							// which is 4 Months.
							output = "Last Completed: " + Integer.toString(monthDiff + 11) + " Months";
						}
						resultsLastCompleted.add(output);
					}else { // todays date is later then previous date
						output = "Last Completed: " + Integer.toString(monthDiff + 12) + " Months";
						resultsLastCompleted.add(output);
					}
				}else{ // month diff is 0 or more
					if(monthDiff == 0 && today.get(Calendar.DAY_OF_MONTH) < temp.get(Calendar.DAY_OF_MONTH)) { // todays date day is less then last completed day
						output = "Last Completed: " + "11 Months";
						resultsLastCompleted.add(output);
					}else { // todays date is higher
						output = "Last Completed: " + "1 Year";
						resultsLastCompleted.add(output);
					}
				}
			} else { //year is more then 1 year
				// The year count drops by 1 when today's month and day come before the last completed ones.
				if(monthDiff < 0 || (monthDiff == 0 && today.get(Calendar.DAY_OF_MONTH) < temp.get(Calendar.DAY_OF_MONTH))) {
					if(yearDiff == 2) {
						output = "Last Completed: " + "1 Year";
					}else {
						output = "Last Completed: " + Integer.toString(yearDiff - 1) + " Years";
					}
					resultsLastCompleted.add(output);
				}else {
					output = "Last Completed: " + Integer.toString(yearDiff) + " Years";
					resultsLastCompleted.add(output);
				}
			}
		}
	}

	//Open database connection
	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Reopens the database after close(), because each search task closes the helper when it
	 * finishes.
	 */
	private void checkDBForOpen(){
		if(database != null){
			if(!database.isOpen()){
				open();
			}
		}else{ //DB has not been initialized open it
			open();
		}
	}

	//Close database connection
	private void close() {
		dbHelper.close();
	}

	//method executed to reload the list data
	public void reloadList(){
		if(searchExercise != null) {
			if(!isSearchRunning) { // if search is not currently running
				Log.d(TAG, "searchExercise not null");
				// The old task has already finished at this point, so cancel has no effect on it.
				searchExercise.cancel(true); // kill searchExercises task
				searchExercise = new searchExerciseTask(); // reassign task variable to a new instance
				searchExercise.execute();
			}
		}else {
			if(!isSearchRunning) { // if search is not currently running
				Log.d(TAG, "searchExercise is null");
				searchExercise = new searchExerciseTask();
				searchExercise.execute();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Perform action on click
			Intent intent = new Intent();
			// "update" tells the caller whether the edit screen added an exercise.
			intent.putExtra("update", newExercise);
			if(themeChange) {
				intent.putExtra("themeChange", true);
			}
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rebuilds results and resultsLastCompleted off the UI thread, then installs a new adapter.
	 */
	private class searchExerciseTask extends AsyncTask<Void, Void, String> {
		private Calendar today;
		private final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		ProgressDialog dialog;
		public searchExerciseTask(){
			// Resetting this to null keeps labels left over from the previous load out of the new
			// list.
			resultsLastCompleted = null;
			today = Calendar.getInstance();
		}

		@Override
		protected void onPreExecute(){
			isSearchRunning = true;

			dialog = new ProgressDialog(mContext, R.style.GenericProgressIndicatorDialog);
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mContext));
			if(!dialog.isShowing()) {
				dialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... z) {
			Log.d(TAG, "searchExerciseTask - doInBackground");
			// results is replaced before the background work fills it; tasks run one at a time,
			// so an earlier cancelled run has finished writing by then.
			results = new ArrayList<>();
			checkDBForOpen();
			String[] columns = {"exercise", "id", "exercise_id", "type", "linked", "position", "order_id"};
			Cursor cursor = null;
			if(!isCancelled()) {
				cursor = database.query("exercisetoroutine",
						columns,
						"routine_id = ?",
						new String[]{String.valueOf(routineID)},
						null,
						null,
						"order_id");
			}

			if(appPrefs.getShowLastCompleted()) { //always create resultsLastCompleted when show_last_completed is enabled.
				resultsLastCompleted = new ArrayList<>();
			}

			// If the task is cancelled before the query, cursor stays null and isCancelled()
			// short-circuits before it is used. A cancel during the loop stops early and leaves
			// the lists partly filled.
			if (!isCancelled() && cursor.moveToFirst()) { // if query found matching results
				while(!isCancelled() && !cursor.isAfterLast()) { //loop through each row of data and add to list
					if(appPrefs.getShowLastCompleted()) { // don't query workouts for completed dates if it's not enabled in preferences
						String[] wColumns = {"date", "time"};
						Cursor wCursor = database.query("workouts",
								wColumns,
								"exercise_id = ?",
								new String[]{String.valueOf(cursor.getString(2))},
								null,
								null,
								"date DESC, time DESC");
						if (!isCancelled() && wCursor.moveToFirst()) {

							try {
								//workout date query latest date first
								Date workoutDate = datetimeFormat.parse(wCursor.getString(0) + " " + wCursor.getString(1));
								Calendar temp = Calendar.getInstance();
								temp.setTime(workoutDate);

								// Rows come newest first. Rows dated after the task's creation
								// time are skipped, so the first row not in the future is the
								// latest real completion.
								while(!isCancelled() && temp.getTime().getTime() > today.getTime().getTime() && !wCursor.isAfterLast()) {//skip entries dated after now
									wCursor.moveToNext();
									if(!isCancelled() && !wCursor.isAfterLast()) {
										workoutDate = datetimeFormat.parse(wCursor.getString(0) + " " + wCursor.getString(1));
										temp.setTime(workoutDate);
									}
								}
								// If every row is in the future, the result is "Never".
								if(!wCursor.isAfterLast()) {
									//describe how long ago the latest workout was
									processLastCompletedData(today, temp);

								}else{
									resultsLastCompleted.add("Last Completed Never");
							}
							} catch (ParseException e) {
								e.printStackTrace();
								resultsLastCompleted.add("Last Completed ERROR"); //workout log entry format is invalid
							}

						} else { // no workout results returned.
							resultsLastCompleted.add("Last Completed Never"); // return never and move on.
						}

						wCursor.close();
					}
					// This add happens after the label is added, so both lists keep the same index
					// for each row.
					results.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)}); // add exercise details entry to results arraylist
					if(!isCancelled()) {
						cursor.moveToNext(); // next entry
					}
				}
			}
			// The cursor is closed here, then the helper.
			if(cursor != null) {
				cursor.close();
			}
			close(); // close db reference
			return null;
		}

		@Override
		protected void onCancelled(String unused) {
			// A cancelled task skips onPostExecute, so its non-cancelable dialog is dismissed here.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String unused) {
			Log.d(TAG, "searchExerciseTask - onPostExecute");

			if (dialog != null && dialog.isShowing()) { // check if dialog is showing
				dialog.dismiss();
			}

			listAdapter = new RoutineAdapter(mContext,
					R.layout.routinelistview,
					results, resultsLastCompleted);
			listView.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			if(!hasRun) {
				hasRun = true;
			}
			isSearchRunning = false;
		}
	}
}
