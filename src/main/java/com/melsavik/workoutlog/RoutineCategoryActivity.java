package com.melsavik.workoutlog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

/**
 * Lists workout categories; picking one opens RoutineExerciseActivity for that category, and a
 * chosen exercise is passed straight back to the caller.
 */
public class RoutineCategoryActivity extends AppCompatActivity {
	private String TAG = "SWL.RoutineCategoryActivity";
	
    // Ads helper
    private Ads myAds;

	// The context of this activity
	private Context mContext;
	
	// The search category task
	private searchCategoryTask searchCategory;

	// The dbHelper to get database access
	private MySQLiteHelper dbHelper;
	
	// The database to hold logs
	private SQLiteDatabase database;
	
	// Application preferences
	protected Preferences appPrefs;
		
	// An arraylist to store search results
	private ArrayList<String> results;
	/**
	 * Index-aligned with results; position in the list maps to the category id.
	 */
	private ArrayList<String> resultsID;
	
	// The custom list adapter
	private SearchAdapter listAdapter;

	// The listview object
	private ListView listView;
	
	// If true the theme changed and the caller is told so on return
	private boolean themeChange = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Initialize the preferences
		appPrefs = new Preferences(this);

		// The theme must be set before super.onCreate and setContentView, or the layout inflates
		// with the default theme.
		if( appPrefs.getCurrentAppTheme().equals("System") ) {
			setTheme(R.style.AppThemeDayNight);
		} else if( appPrefs.getCurrentAppTheme().equals("Light") ) {
			setTheme(R.style.AppTheme);
		} else {
			setTheme(R.style.AppThemeDark);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.routinecategory);
		
		mContext = this;
		
		// Instantiate DB helper
		dbHelper = new MySQLiteHelper(mContext);

		if( !appPrefs.isPaid() ) {
			// Setup banner ads
			myAds = new Ads(this);
			// myAds is only created on this branch; onConfigurationChanged relies on isPaid giving
			// the same answer so it never uses a null myAds.
			myAds.loadAds((LinearLayout)findViewById(R.id.adViewContainer), (TextView)findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
		} else {
			((LinearLayout)findViewById(R.id.adViewLayout)).setVisibility(View.GONE);
		}
		
		// Get the intent bundle and parse values from it
		Bundle extras = getIntent().getExtras();
		if( extras != null ) {
			// Carries a theme change across recreate(), so it is still reported to the caller
			// after the activity rebuilds.
			if( extras.containsKey("themeChange") ) {
				themeChange = extras.getBoolean("themeChange");
			}
		}

		// Set the toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// Set the listview and its click listener
		listView = findViewById(R.id.listview);
		listView.setLongClickable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Intent intent = new Intent(mContext, RoutineExerciseActivity.class);
				intent.putExtra("fromCategory", true);
				intent.putExtra("name", results.get(position));
				// The category id goes under the "category" key; "name" holds the category name.
				intent.putExtra("category", resultsID.get(position));
				startActivityForResult(intent, 700);
		  }
		});
		
		reloadList();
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if( !appPrefs.isPaid() ) {
			myAds.reloadAds((LinearLayout)findViewById(R.id.adViewContainer), (TextView)findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
		} else {
			((LinearLayout)findViewById(R.id.adViewLayout)).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    if( item.getItemId() == R.id.action_settings) {
	        startActivityForResult(new Intent(mContext, Settings.class), 800);
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Exercise activity
		if( requestCode == 700 ) {
			if( resultCode == RESULT_OK ) {
				Bundle extras = data.getExtras();
				if( extras != null ) {
					// A "name" extra means an exercise was picked; the child's intent is forwarded
					// unchanged as this activity's result.
					if( extras.containsKey("name") ) {
						// An exercise was chosen, if the theme changed first return the themeChange value to parent activity
						if( themeChange ) {
							// The theme change is added to the forwarded result so the caller
							// still learns of it.
							data.putExtra("themeChange", true);
						}
						setResult(RESULT_OK, data);
						finish();
					} else if( extras.containsKey("themeChange") ) {
						themeChange = extras.getBoolean("themeChange", false);
						// Stored on the intent because recreate() rebuilds from it, and onCreate
						// reads themeChange back from the extras.
						getIntent().putExtra("themeChange", themeChange);
						recreate();
						return;
					}					
				}
			}
		} else if( requestCode == 800 ) {
			if( resultCode == RESULT_OK ) {
				Bundle extras = data.getExtras();
				if( extras != null ) {
					if( extras.containsKey("themeChange") ) {
						themeChange = extras.getBoolean("themeChange", false);
						getIntent().putExtra("themeChange", themeChange);
						recreate();
						return;
					}					
				}
			}
		}
	}

	// Open the database
	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	// Check the database is open/available
	private void checkDBForOpen() {
		if( database != null ) {
			if( !database.isOpen() ) {
				open();
			}
		} else {
			open();
		}
	}

	// Close the database
	private void close() {
		dbHelper.close();
	}

	/**
	 * The task to populate data via async method
	 **/
	private class searchCategoryTask extends AsyncTask<Void,Void,String> {

		@Override
		protected String doInBackground(Void... params) {
			// New lists are made before the background step fills them; tasks run one at a time,
			// so an earlier cancelled run has finished writing by then. The adapter is only bound
			// to them in onPostExecute.
			results = new ArrayList<>();
			resultsID = new ArrayList<>();

			checkDBForOpen();

			Cursor cursor = null;

			if (!isCancelled()) {
				// If the task is cancelled before the query, cursor stays null; the next check
				// also tests isCancelled, so moveToFirst is not reached.
				cursor = database.query("categories", new String[]{
								"category", "id"},
						null, null, null, null, "category");
			}

			if( !isCancelled() ) {
				if (cursor.moveToFirst()) {
					// Cancellation is checked per row so a reload can stop a running scan early.
					while (!isCancelled() && !cursor.isAfterLast()) {
						results.add(cursor.getString(0));
						resultsID.add(cursor.getString(1));
						if (!isCancelled()) {
							cursor.moveToNext();
						}
					}
				}
			}

			if( cursor != null ) {
				cursor.close();
			}

			// Closing the helper closes the database, so checkDBForOpen reopens it on the next
			// run.
			close();

			return null;
		}

		@Override
		protected void onPostExecute(String result) {


			listAdapter = new SearchAdapter(mContext, results);
			listView.setAdapter(listAdapter);
			// The adapter is new, so this call changes nothing beyond setAdapter.
			listAdapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);

		}
	}
	
	/**
	 * Reload the list by cancelling any running search task and starting a new one
	 */
	public void reloadList() {
		if(searchCategory != null) {
			// The list is hidden until onPostExecute shows it with the new data.
			listView.setVisibility(View.GONE);
			// Cancelling keeps the old task's onPostExecute from running; the new task makes new
			// lists in doInBackground.
			searchCategory.cancel(true);
			searchCategory = new searchCategoryTask();
			searchCategory.execute();
		} else {
			listView.setVisibility(View.GONE);
			searchCategory = new searchCategoryTask();
			searchCategory.execute();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always returns RESULT_OK, with no "name" extra, so the caller can tell no
			// exercise was picked but still sees any theme change.
			Intent i = new Intent();
			if( themeChange ) {
				i.putExtra("themeChange", true);
			}
			setResult(RESULT_OK, i);
			finish();
				
			return true;
		}
	
		return super.onKeyDown(keyCode, event);
	}
}
