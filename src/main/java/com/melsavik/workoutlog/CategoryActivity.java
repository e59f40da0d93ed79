/*
 * Shows the exercises linked to one category, whose id and title arrive as the intent extras
 * "category" and "name", in a list that a background task fills from the exercisetocategory table.
 * When the setting is on, each row also gets a "last completed" label built from that exercise's
 * newest workouts row not dated after now. A tap opens CardioActivity or StrengthActivity by the
 * row's type, a long press opens the options dialog, and the add button opens the add dialog.
 * Dialog callbacks and returned results call reloadList, which rebuilds three parallel lists that
 * the click handlers and the adapter read by the same index. The back key returns the update and
 * themeChange flags to the caller.
 */
package com.melsavik.workoutlog;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

/**
 * Hosts the callbacks of four dialogs that change exercises or category links; each callback ends
 * by reloading the list.
 */
public class CategoryActivity  extends AppCompatActivity implements
        AddExerciseToCategoryDialog.NoticeDialogListener,
        DeleteExerciseFromCategoryDialog.NoticeDialogListener,
        EditExerciseDialog.NoticeDialogListener,
        DeleteExerciseDialog.NoticeDialogListener
{
	
	private MySQLiteHelper dbHelper;
	private SQLiteDatabase database;
	protected Preferences appPrefs;
	private String categoryID;
	/**
	 * One entry per list row, in the same order as results: {exercisetocategory id, exercise_id,
	 * type}.
	 */
	private ArrayList<String[]> resultsOther;
	private ArrayList<String> results;
	/**
	 * Null when the last-completed setting is off; otherwise it holds exactly one label per
	 * exercise, at the same index as results.
	 */
	private ArrayList<String> resultsLastCompleted;
	private SearchAdapter listAdapter;
	/**
	 * Most recently started load; onDestroy cancels it and reloadList replaces it.
	 */
	private searchExerciseTask searchExercise;
	/**
	 * Set once an edit dialog reports a change and never cleared, so the caller hears about any
	 * change made during this visit.
	 */
	private boolean update;
	private boolean themeChange = false;
	private Context mContext;
    private String name;
    private ListView listView;
    private FloatingActionButton addFAB;
    private Ads myAds;

    private String TAG = "com.melsavik.workoutlog.CategoryActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read and setTheme is called before super.onCreate and setContentView, so
        // the inflated views use the chosen style; any value other than "System" or "Light"
        // selects the dark theme.
        appPrefs = new Preferences(this);

        // Set theme
        if (appPrefs.getCurrentAppTheme().equals("System")) {
            setTheme(R.style.AppThemeDayNight);
        } else if (appPrefs.getCurrentAppTheme().equals("Light")) {
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category);
        mContext = this;
        dbHelper = new MySQLiteHelper(mContext);
        // Ads load only for unpaid users; paid users get the ad area removed from the layout.
        if (!appPrefs.isPaid()) {
            myAds = new Ads(CategoryActivity.this);
            myAds.loadAds((LinearLayout) findViewById(R.id.adViewContainer),
                    (TextView) findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
        } else {
            LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.adViewLayout);
            adViewLayout.setVisibility(View.GONE);
        }

		categoryID = "";
		update = false;
        Bundle extras = getIntent().getExtras();
		// Without extras the method returns here, so the toolbar, the listeners and the first load
		// are all skipped and categoryID stays empty.
		if(extras == null){
			return;
		} else {
			name = extras.getString("name");
			categoryID = extras.getString("category");
		}
        setTitle(name);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        addFAB = (FloatingActionButton) findViewById(R.id.addFAB);
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Index 2 of resultsOther is the type column, compared ignoring case; any other
                // type makes the tap do nothing. Request code 100 makes onActivityResult reload
                // the list when that screen returns OK.
                if (resultsOther.get(position)[2].equalsIgnoreCase("cardio")) {
                    Intent cardio = new Intent(mContext, CardioActivity.class);
                    cardio.putExtra("id", resultsOther.get(position)[1]);
                    cardio.putExtra("name", results.get(position));
                    startActivityForResult(cardio, 100);
                } else if (resultsOther.get(position)[2].equalsIgnoreCase("strength")) {
                    Intent strength = new Intent(mContext, StrengthActivity.class);
                    strength.putExtra("id", resultsOther.get(position)[1]);
                    strength.putExtra("name", results.get(position));
                    startActivityForResult(strength, 100);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
                FragmentManager fm = CategoryActivity.this.getFragmentManager();
                // Passes the name, the exercise_id (index 1) and the id of the exercisetocategory
                // row (index 0), which the dialog needs for removal from this category.
                CategoryActivityOptionsDialog categoryActivityOptionsDialog = CategoryActivityOptionsDialog.newInstance(results.get(pos), resultsOther.get(pos)[1], resultsOther.get(pos)[0]);
                categoryActivityOptionsDialog.show(fm, "categoryActivityOptionsDialog");

                return true;
            }
        });
        addFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = CategoryActivity.this.getFragmentManager();
                AddExerciseToCategoryDialog addExerciseToCategoryDialog = AddExerciseToCategoryDialog.newInstance(categoryID, results);
                addExerciseToCategoryDialog.show(fm, "addExerciseToCategoryDialog");
            }
        });
        // After recreate the flag comes back from the intent extra written in onActivityResult, so
        // a theme change is still reported on back.
        if(extras.containsKey("themeChange")){
            themeChange = extras.getBoolean("themeChange");
        }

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
    protected void onDestroy() {
        // Cancels any running load and closes its progress dialog, so that dialog is not left
        // showing for an activity that is going away.
        if (searchExercise != null) {
            searchExercise.cancel(true);
            if (searchExercise.dialog != null && searchExercise.dialog.isShowing()) {
                searchExercise.dialog.dismiss();
            }
        }
        super.onDestroy();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.category, menu);
		return true;
	}
	
	 @Override
		public boolean onPrepareOptionsMenu(Menu menu){
	    	return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm = getFragmentManager();

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                break;
            // Request code 200 marks the settings screen for onActivityResult.
            case R.id.action_settings:
                Intent settings = new Intent(mContext, Settings.class);
                startActivityForResult(settings, 200);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
        // Only OK results from the exercise screens (100) or settings (200) count. A themeChange
        // extra causes recreate, whose onCreate reloads the list; any other OK result just
        // reloads.
        if (requestCode == 100 || requestCode == 200) {
		    if(resultCode == RESULT_OK){
			    Bundle extras = data.getExtras();
			    if(extras != null){
                    if(extras.containsKey("themeChange")){
                        themeChange = extras.getBoolean("themeChange", false);
                        getIntent().putExtra("themeChange", themeChange);
                        recreate();
                    }else{
                        reloadList();
                        }
                    }else{
                    reloadList();
                    }
		    }
        }
	}

	/**
	 * Appends one label to resultsLastCompleted comparing now (d1) with the last workout (d2).
	 * diffDays is whole elapsed 24-hour periods, rounded down. Example: d1 Wednesday 10:00, d2
	 * Monday 18:00 gives 40 hours, so diffDays is 1; Monday is not yesterday's day of month, and
	 * the weekdays differ, so the result is "Last Completed: Monday".
	 */
	private void processLastCompletedData(Calendar d1, Calendar d2) {
		long diff;
		diff = d1.getTime().getTime() - d2.getTime().getTime();
		long diffDays = diff / (24 * 60 * 60 * 1000);
		Calendar yesterday = (Calendar) d1.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Less than 24 hours apart and on the same day of month counts as today.
		if (diffDays == 0 && d2.get(Calendar.DAY_OF_MONTH) == d1.get(Calendar.DAY_OF_MONTH)) {
			resultsLastCompleted.add("Last Completed Today");
		} 
		else if (diffDays == 0 || (diffDays == 1 && d2.get(Calendar.DAY_OF_MONTH) == yesterday.get(Calendar.DAY_OF_MONTH))) {
			resultsLastCompleted.add("Last Completed Yesterday");
		} 
		else if (diffDays <= 6 && !(d2.get(Calendar.DAY_OF_WEEK) == d1.get(Calendar.DAY_OF_WEEK))) {
			String day = "";
			// Calendar numbers the week from Sunday as 1 to Saturday as 7.
			switch (d2.get(Calendar.DAY_OF_WEEK)) {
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
			resultsLastCompleted.add("Last Completed: " + day);
		} 
		else {
			// From here on the labels come from calendar field differences; the month difference
			// does not wrap across years.
			int yearDiff = d1.get(Calendar.YEAR) - d2.get(Calendar.YEAR);
			int monthDiff = d1.get(Calendar.MONTH) - d2.get(Calendar.MONTH);
			if (yearDiff == 0) {
				// Same month, or the previous month with today's day of month not yet reached, is
				// labelled in weeks. A count sitting on a bucket edge moves by weekday: diffDays
				// 13 reads "2 weeks" on the same weekday and "1 week" otherwise.
				if (monthDiff == 0 || (monthDiff == 1 && d1.get(Calendar.DAY_OF_MONTH) < d2.get(Calendar.DAY_OF_MONTH))) {
					String days="";
					if(((diffDays >= 7 && diffDays < 13) || (diffDays == 6 && d2.get(Calendar.DAY_OF_WEEK) == d1.get(Calendar.DAY_OF_WEEK)) || (diffDays == 13 && d2.get(Calendar.DAY_OF_WEEK) != d1.get(Calendar.DAY_OF_WEEK)))){
						days = "1 week";
					}
					else if(((diffDays >= 14 && diffDays < 20) || (diffDays == 13 && d2.get(Calendar.DAY_OF_WEEK) == d1.get(Calendar.DAY_OF_WEEK)) || (diffDays == 20 && d2.get(Calendar.DAY_OF_WEEK) != d1.get(Calendar.DAY_OF_WEEK)))){
						days = "2 weeks";
					}
					else if(((diffDays >= 21 && diffDays < 27) || (diffDays == 20 && d2.get(Calendar.DAY_OF_WEEK) == d1.get(Calendar.DAY_OF_WEEK)) || (diffDays == 27 && d2.get(Calendar.DAY_OF_WEEK) != d1.get(Calendar.DAY_OF_WEEK)))){
						days = "3 weeks";
					}
					else if(((diffDays >= 28 && diffDays < 34) || (diffDays == 27 && d2.get(Calendar.DAY_OF_WEEK) == d1.get(Calendar.DAY_OF_WEEK)) || (diffDays == 34 && d2.get(Calendar.DAY_OF_WEEK) != d1.get(Calendar.DAY_OF_WEEK)))){
						days = "4 weeks";
					}
					resultsLastCompleted.add("Last Completed: ".concat(days));
				} 
				else if (monthDiff == 1) {
						resultsLastCompleted.add("Last Completed: " + Integer.toString(monthDiff) + " Month");
				} 
				else {
					// If today's day of month is before the workout's, the latest month is not
					// complete and one is dropped: March 5 against January 20 gives monthDiff 2
					// and "1 Month", while March 25 gives "2 Months".
					if (d1.get(Calendar.DAY_OF_MONTH) < d2.get(Calendar.DAY_OF_MONTH)) {
						if (monthDiff == 2){
							resultsLastCompleted.add("Last Completed: 1 Month");
						}
						else {
							resultsLastCompleted.add("Last Completed: " + Integer.toString(monthDiff - 1) + " Months");
						}
					} 
					else {
						resultsLastCompleted.add("Last Completed: " + Integer.toString(monthDiff) + " Months");
					}
				}
			} 
			else if(yearDiff == 1){
				if(monthDiff == -11 && d1.get(Calendar.DAY_OF_MONTH) < d2.get(Calendar.DAY_OF_MONTH)){
					String days="";
					if(((diffDays >= 7 && diffDays < 13) || (diffDays == 6 && d2.get(Calendar.DAY_OF_WEEK) == d1.get(Calendar.DAY_OF_WEEK)) || (diffDays == 13 && d2.get(Calendar.DAY_OF_WEEK) != d1.get(Calendar.DAY_OF_WEEK)))){
						days = "1 week";
					}
					else if(((diffDays >= 14 && diffDays < 20) || (diffDays == 13 && d2.get(Calendar.DAY_OF_WEEK) == d1.get(Calendar.DAY_OF_WEEK)) || (diffDays == 20 && d2.get(Calendar.DAY_OF_WEEK) != d1.get(Calendar.DAY_OF_WEEK)))){
						days = "2 weeks";
					}
					else if(((diffDays >= 21 && diffDays < 27) || (diffDays == 20 && d2.get(Calendar.DAY_OF_WEEK) == d1.get(Calendar.DAY_OF_WEEK)) || (diffDays == 27 && d2.get(Calendar.DAY_OF_WEEK) != d1.get(Calendar.DAY_OF_WEEK)))){
						days = "3 weeks";
					}
					else if(((diffDays >= 28 && diffDays < 34) || (diffDays == 27 && d2.get(Calendar.DAY_OF_WEEK) == d1.get(Calendar.DAY_OF_WEEK)) || (diffDays == 34 && d2.get(Calendar.DAY_OF_WEEK) != d1.get(Calendar.DAY_OF_WEEK)))){
						days = "4 weeks";
					}
					resultsLastCompleted.add("Last Completed: ".concat(days));
				} 
				else if (monthDiff == -11) {
					resultsLastCompleted.add("Last Completed: 1 Month");
				} 
				else if(monthDiff < 0){
					if (d1.get(Calendar.DAY_OF_MONTH) < d2.get(Calendar.DAY_OF_MONTH)) {
						if (monthDiff == -10){
							resultsLastCompleted.add("Last Completed: 1 Month");
						}
						else {
							resultsLastCompleted.add("Last Completed: " + Integer.toString(monthDiff + 11) + " Months");
						}
					} 
					else {
						resultsLastCompleted.add("Last Completed: " + Integer.toString(monthDiff + 12) + " Months");
					}
				}
				else{
					// The same month a year later, before the workout's day, is still 11 months;
					// every other non-negative monthDiff reads as 1 Year.
					if (monthDiff == 0 && d1.get(Calendar.DAY_OF_MONTH) < d2.get(Calendar.DAY_OF_MONTH)) {
						resultsLastCompleted.add("Last Completed: 11 Months");
					} 
					else {
						resultsLastCompleted.add("Last Completed: 1 Year");
					}
				}
			}
			else {
				// The month, then the day of month, decides whether the last year is complete.
				if (monthDiff < 0 || (monthDiff == 0 && d1.get(Calendar.DAY_OF_MONTH) < d2.get(Calendar.DAY_OF_MONTH))) {
					if (yearDiff == 2){
						resultsLastCompleted.add("Last Completed: 1 Year");
					}
					else {
						resultsLastCompleted.add("Last Completed: " + Integer.toString(yearDiff - 1) + " Years");
					}
				} 
				else {
					// The last year is complete here, so yearDiff is used as is: three years and a
					// few months read "3 Years".
					resultsLastCompleted.add("Last Completed: " + Integer.toString(yearDiff) + " Years");
				}
			}
		}
	}
	
	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	// Reopen the database if it is missing or was closed
	private void checkDBForOpen(){
		if(database != null){
			if(!database.isOpen()){
				open();
			}
		} else{
			open();
		}
	}
	
	/**
	 * Closing the helper closes the database, so each load reopens it through checkDBForOpen.
	 */
	private void close() {
		dbHelper.close();
	}
	
    /**
     * Both branches hide the list, start a fresh task and keep it in searchExercise; the list
     * becomes visible again only in onPostExecute.
     */
    public void reloadList(){
    	if(searchExercise != null){
    		listView.setVisibility(View.GONE);
    		searchExercise.cancel(true);
    		searchExercise = new searchExerciseTask();
            searchExercise.execute();
    	} else {
    		listView.setVisibility(View.GONE);
    		searchExercise = new searchExerciseTask();
    		searchExercise.execute();
    	}
    }

    /**
     * Loads the category's exercises sorted by name and, if enabled, the last-completed label for
     * each one. doInBackground resets the shared lists first; tasks run one at a time.
     */
    private class searchExerciseTask extends AsyncTask<Void, Void, String> {
    	ProgressDialog dialog;
    	/**
    	 * Matches the date and time columns once joined with a space.
    	 */
    	private final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    	/**
    	 * Taken once per load on the UI thread, so every exercise is measured against the same
    	 * instant.
    	 */
    	private Calendar d1;

    	@Override
    	protected void onPreExecute() {
    		d1 = Calendar.getInstance();
    		
    		// Not cancelable, so the user cannot dismiss it while the load runs.
    		dialog= new ProgressDialog(mContext, R.style.GenericProgressIndicatorDialog);
    		dialog.setCancelable(false);
    		IndeterminateCircularProgressDrawable circularProgressDrawable = new IndeterminateCircularProgressDrawable(mContext);
    		dialog.setIndeterminateDrawable(circularProgressDrawable);
    		dialog.show();
    	}

    	@Override
    	protected String doInBackground(Void... params) {
            Cursor execSearch = null;
            // Fresh lists each run, replacing the ones the adapter and click handlers last used.
            results = new ArrayList<String>();
            resultsOther = new ArrayList<String[]>();
            resultsLastCompleted = null;

            checkDBForOpen();
            if(!isCancelled()) {
                // Column order sets the cursor indexes used below: 0 name, 1 link id, 2
                // exercise_id, 3 type; rows are sorted by the exercise column.
                execSearch = database.query("exercisetocategory", new String[]{
                                "exercise",
                                "id",
                                "exercise_id",
                                "type"},
                        "category_id = ?",
                        new String[]{String.valueOf(categoryID)}, null, null, "exercise");
            }

            if(appPrefs.getShowLastCompleted()){
                resultsLastCompleted = new ArrayList<>();
            }

            // If the task was cancelled before the query, execSearch is null; isCancelled stays
            // true once set, so this check avoids using it.
            if(!isCancelled() && execSearch.moveToFirst()) {
    		    while(!isCancelled() && !execSearch.isAfterLast()) {
                    if(appPrefs.getShowLastCompleted()){
                        // Rows come ordered by date then time descending, so the first row is the
                        // latest stored entry in string order.
                        Cursor workoutDateTime = database.query("workouts", new String[]{
                                        "date",
                                        "time"},
                                "exercise_id = ?",
                                new String[]{String.valueOf(execSearch.getString(2))},
                                null, null, "date DESC, time DESC");
                        if (!isCancelled() && workoutDateTime.moveToFirst()) {
                            try {
                                Date tempDate;
                                Calendar d2;
                                tempDate = datetimeFormat.parse(workoutDateTime.getString(0) +
                                        " " + workoutDateTime.getString(1));
                                d2 = Calendar.getInstance();
                                d2.setTime(tempDate);
                                // Stops at the first row not later than now, or when the rows run
                                // out.
                                while (!isCancelled() && d2.getTime().getTime() > d1.getTime().getTime() && !workoutDateTime.isAfterLast()) {
                                    // Skip workouts dated after now
                                    workoutDateTime.moveToNext();
                                    if (!isCancelled() && !workoutDateTime.isAfterLast()) {
                                        tempDate = datetimeFormat.parse(workoutDateTime.getString(0) +
                                                " " + workoutDateTime.getString(1));
                                        d2.setTime(tempDate);
                                    }
                                }

                                // Running out of rows means every stored workout is dated after
                                // now, which counts as never done.
                                if (!workoutDateTime.isAfterLast()) {
                                    processLastCompletedData(d1, d2);
                                } else {
                                    resultsLastCompleted.add("Last Completed Never");
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                                // A label is still added on a parse failure; every branch adds
                                // exactly one label, which keeps the lists aligned by index.
                                resultsLastCompleted.add("Last Completed ERROR");
                            }
                        } else {
                            resultsLastCompleted.add("Last Completed Never");
                        }

                        workoutDateTime.close();
                    }
                    results.add(execSearch.getString(0));
                    resultsOther.add(new String[]{execSearch.getString(1),
                            execSearch.getString(2), execSearch.getString(3)});
                    // When cancelled, the cursor is not advanced and the while condition ends the
                    // loop.
                    if (!isCancelled()) {
                        execSearch.moveToNext();
                    }
                }
            }

    		if (execSearch != null) {
    			execSearch.close();
    		}
    		close();
            return null;
    	}

        @Override
    	protected void onCancelled(String result) {
        	// Runs instead of onPostExecute after a cancel; the list stays hidden until a later
        	// load finishes.
        	if (dialog != null && dialog.isShowing()) {
        		dialog.dismiss();
        	}
    	}

        @Override
    	protected void onPostExecute(String result) {
        	if (dialog != null) {
        		if(dialog.isShowing()) {
        			dialog.dismiss();
        		}
        	}

            // A new adapter is built from this run's lists; resultsLastCompleted is null when the
            // setting is off.
            listAdapter = new SearchAdapter(mContext, results, resultsLastCompleted);
            listView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
    	}
    }

    @Override
    public void onUpdateExercise(boolean updated){
        if(updated){
            update = true;
        }

        reloadList();
    }

    @Override
    public void onUpdateExercise(boolean updated, String tempName){
        // The extra arguments are ignored; both overloads act the same as the single-argument
        // version.
        onUpdateExercise(updated);
    }

    @Override
    public void onUpdateExercise(boolean updated, String tempName, String exercise_id){
        onUpdateExercise(updated);
    }

    @Override
    public void onDeleteExercise(String tempName, String tempID){
        // Any deletion reloads the list, whatever the name and id.
        reloadList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns RESULT_OK with the update flag and, if set, themeChange, then finishes this
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("update", update);
            if(themeChange){
                intent.putExtra("themeChange", true);
            }
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
