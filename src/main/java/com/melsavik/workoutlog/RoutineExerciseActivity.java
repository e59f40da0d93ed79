/*
 * Lets the user pick exercises from the database, either all of them or those linked to one
 * category, and hands the picks back to the calling activity. onCreate reads the mode from the
 * launching intent and wires the list and search box. It then either restores saved lists or
 * starts searchExerciseTask through reloadList. The task fills the parallel results lists, and
 * onPostExecute wraps them in a filterable adapter. Taps move entries into the parallel selected
 * lists, which the dialog callbacks keep in step after edits and deletes, and save or the back key
 * returns them with a themeChange flag.
 */
package com.melsavik.workoutlog;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

/**
 * Implements the listener interfaces of the add, edit and delete dialogs, whose callbacks below
 * adjust the selection and query the list again.
 */
public class RoutineExerciseActivity extends AppCompatActivity implements
    AddExerciseDialog.NoticeDialogListener,
    EditExerciseDialog.NoticeDialogListener,
    DeleteExerciseDialog.NoticeDialogListener,
	DeleteExerciseFromCategoryDialog.NoticeDialogListener,
	AddExerciseToCategoryDialog.NoticeDialogListener {

	protected Preferences			appPrefs;
	private Ads myAds;

	private boolean					isReload;

	/**
	 * Taken from the launching intent's fromCategory extra; true switches the query to the
	 * exercisetocategory table and the long-press dialog and add action to their category
	 * versions.
	 */
	private boolean					fromCategory	        = false;
	private String					categoryName;
	/**
	 * Category key sent to the query as its only bind argument and to the add-to-category dialog.
	 */
	private String					categoryID;

	private Context					mContext;

	private MySQLiteHelper			dbHelper;
	/**
	 * Opened lazily by checkDBForOpen inside the background task and closed through the helper at
	 * the end of each run.
	 */
	private SQLiteDatabase			database;

	private LinearLayout			searchLoading;
	private CheckableSearchAdapter listAdapter;
	/**
	 * The running or last query task; reloadList cancels it before starting a new one.
	 */
	private searchExerciseTask searchExercise;
	private ListView				listView;
	private EditText				searchText;
	/**
	 * Clear icon from the theme's icclose attribute, shown at the right end of the search box
	 * while it holds text.
	 */
	private Drawable				x;

	private LinearLayout			error;
	private TextView				errorText;

	/**
	 * selected, selectedID and selectedType are parallel: index i in each describes the same
	 * chosen exercise, so every add or remove below touches all three at the same index.
	 */
	private ArrayList<String>		selected;
	private ArrayList<String>		selectedID;
	private ArrayList<String>	    selectedType;

	/**
	 * Parallel query results by row; resultsExerciseToCategoryID gets entries only in category
	 * mode, where it holds the link row id handed to the category options dialog.
	 */
	private ArrayList<String>		results;
	private ArrayList<String>		resultsID;
    private ArrayList<String>	    resultsType;
	private ArrayList<String>	    resultsExerciseToCategoryID;

    private FloatingActionButton saveFAB;

	private	String						TAG					= "SWL.RoutineExerciseActivity";

	/**
	 * Set when Settings reported a theme change; it is carried in the intent across recreate and
	 * copied into whatever result this activity returns.
	 */
	private boolean themeChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup the app prefs
		appPrefs = new Preferences(this);
		// Setup apps theme
		if (appPrefs.getCurrentAppTheme().equals("System")) {
			// Any stored theme value other than System or Light falls through to the dark theme;
			// the theme is set before super.onCreate and setContentView so the views are inflated
			// with it.
			this.setTheme(R.style.AppThemeDayNight);
		} else if (appPrefs.getCurrentAppTheme().equals("Light")) {
			this.setTheme(R.style.AppTheme);
		}else{
			this.setTheme(R.style.AppThemeDark);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routineexercise);
		mContext = this;
		dbHelper = new MySQLiteHelper(mContext);

		// Ads
		if (!appPrefs.isPaid()) {
			myAds = new Ads(this);
			// Ads are only created for unpaid users; onConfigurationChanged relies on the same
			// isPaid test before touching myAds.
			myAds.loadAds((LinearLayout) findViewById(R.id.adViewContainer), (TextView) findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
		} else {
			LinearLayout layout = (LinearLayout) findViewById(R.id.adViewLayout);
			layout.setVisibility(View.GONE);
		}

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fromCategory = extras.getBoolean("fromCategory");
			categoryName = extras.getString("name");
			categoryID = extras.getString("category");
			setTitle(categoryName);
			// ensure "themeChange" is defined
			if (extras.containsKey("themeChange")) {
				themeChange = extras.getBoolean("themeChange");
			}
		}

		error = (LinearLayout) findViewById(R.id.error);
		errorText = (TextView) findViewById(R.id.errorText);

		searchText = (EditText) findViewById(R.id.searchFor);
		searchLoading = (LinearLayout) findViewById(R.id.searchLoading);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.idProgressBar);

		listView = (ListView) findViewById(R.id.listview);
		saveFAB = (FloatingActionButton) findViewById(R.id.saveFAB);

		progressBar.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mContext));

		selected = new ArrayList<>();
		selectedID = new ArrayList<>();
		selectedType = new ArrayList<>();

		listView.setLongClickable(true);

		// A tap flips the row's checkbox and keeps the selection lists in step. Membership is
		// looked up by the displayed name, while a new pick is copied from the results lists at
		// the index getItemPosition maps the visible row to, so if the filter leaves only results
		// entry 3 on screen, tapping visible row 0 adds entry 3.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {

				// Toggle the checkbox
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
				checkbox.toggle();
				TextView text = (TextView) view.findViewById(R.id.text);

				// update exercise in selected list
				if (selected.contains(text.getText().toString())) {
					// The same index is removed from all three lists to keep them parallel.
					int index = selected.indexOf(text.getText().toString());
					selected.remove(index);
					selectedID.remove(index);
					selectedType.remove(index);
				} else {
					// original item position
					int orgPos = listAdapter.getItemPosition(pos);
					selected.add(results.get(orgPos));
					selectedID.add(resultsID.get(orgPos));
					selectedType.add(resultsType.get(orgPos));
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {

				Log.d(TAG, "result position: " + listAdapter.getItemPosition(i));
				// Category mode passes the link row id as well; both branches map the visible row
				// back to its results index before reading.
				if (fromCategory) {
					// show dialog for editing/deleting exercise
					FragmentManager fm = getFragmentManager();
					CategoryActivityOptionsDialog categoryActivityOptionsDialog = CategoryActivityOptionsDialog.newInstance(
						// original item position
						results.get(listAdapter.getItemPosition(i)),
							resultsID.get(listAdapter.getItemPosition(i)),
							resultsExerciseToCategoryID.get(listAdapter.getItemPosition(i))
					);
					categoryActivityOptionsDialog.show(fm, "categoryActivityOptionsDialog");
				} else {
					// show dialog for editing/deleting exercise
					FragmentManager fm = getFragmentManager();
					ExerciseOptionsDialog exerciseOptionsDialog = ExerciseOptionsDialog.newInstance(
						// original item position
						results.get(listAdapter.getItemPosition(i)),
						resultsID.get(listAdapter.getItemPosition(i))
					);
					exerciseOptionsDialog.show(fm, "exerciseOptionsDialog");
				}

				// Returning true consumes the long press so a normal click is not also delivered.
				return true;
			}
		});

		// The final dimensions of our compound drawable
		final float destWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

		final int[] icons = new int[] { R.attr.icclose };
		final TypedArray a = mContext.obtainStyledAttributes(icons);
		x = a.getDrawable(0);
		a.recycle();
		if (x != null) {
			x.setBounds(0, 0, (int) (destWidth) - 20, (int) (destWidth) - 20);
		}
		searchText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 of getCompoundDrawables is the right-hand drawable, so touches are
				// ignored while the clear icon is not shown.
				if (searchText.getCompoundDrawables()[2] == null) {
					return false;
				}
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					return false;
				}
				// A down event within the icon's intrinsic width of the right padding edge counts
				// as a tap on the clear icon; clearing the text also fires the watcher, which
				// resets the filter and hides the icon.
				if (event.getX() > searchText.getMeasuredWidth() - searchText.getPaddingRight() - x.getIntrinsicWidth()) {
					searchText.setText("");
					return true;
				}
				return false;
			}
		});

		// Runs before the text watcher is attached, so it neither filters nor toggles the icon.
		searchText.setText("");

		saveFAB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});

		// Restore the lists from the saved state, querying again only when no finished results
		// were saved, so the selection and results outlive a rotation. The adapter is rebuilt
		// with the current search text so the filter is applied again.
		if (savedInstanceState != null) {
			results = savedInstanceState.getStringArrayList("results");
			resultsID = savedInstanceState.getStringArrayList("resultsID");
			resultsType = savedInstanceState.getStringArrayList("resultsType");
			resultsExerciseToCategoryID = savedInstanceState.getStringArrayList("resultsExerciseToCategoryID");
			selected = savedInstanceState.getStringArrayList("selected");
			selectedID = savedInstanceState.getStringArrayList("selectedID");
			selectedType = savedInstanceState.getStringArrayList("selectedType");

			if (results != null) {
				listAdapter = new CheckableSearchAdapter(mContext, results, selected, listView, searchLoading);
				listView.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();
				listAdapter.getFilter().filter(searchText.getText().toString());
			} else {
				reloadList();
			}
		} else {
			reloadList();
		}

		// Each change refilters the adapter once one exists and shows the clear icon only while
		// the box is non-empty.
		searchText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (listAdapter != null) {
					listAdapter.getFilter().filter(s);
				}
				if (s.length() > 0) {
					searchText.setCompoundDrawables(null, null, x, null);
				} else {
					searchText.setCompoundDrawables(null, null, null, null);
				}
			}
		});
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The result lists are saved only once the query has finished; onCreate reads them back by
		// the same keys and relies on them staying parallel.
		if (searchExercise == null || searchExercise.getStatus() == AsyncTask.Status.FINISHED) {
			savedInstanceState.putStringArrayList("results", results);
			savedInstanceState.putStringArrayList("resultsID", resultsID);
			savedInstanceState.putStringArrayList("resultsType", resultsType);
			savedInstanceState.putStringArrayList("resultsExerciseToCategoryID", resultsExerciseToCategoryID);
		}
		// The selection is saved even while a query is still running, since it is kept apart from
		// the results.
		savedInstanceState.putStringArrayList("selected", selected);
		savedInstanceState.putStringArrayList("selectedID", selectedID);
		savedInstanceState.putStringArrayList("selectedType", selectedType);

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (!appPrefs.isPaid()) {
			myAds.reloadAds((LinearLayout) findViewById(R.id.adViewContainer), (TextView) findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
		} else {
			LinearLayout layout = (LinearLayout) findViewById(R.id.adViewLayout);
			layout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.routineexercise, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.action_settings) {
			Intent intent = new Intent(mContext, Settings.class);
			// Request code 800 identifies the Settings screen in onActivityResult.
			startActivityForResult(intent, 800);
		} else if (item.getItemId() == R.id.action_add) {
			add();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 800:
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					// Writing the flag back into this activity's intent lets onCreate pick it up
					// again after recreate, so a later result still reports the theme change.
					if (extras != null && extras.containsKey("themeChange")) {
						themeChange = extras.getBoolean("themeChange", false);
						this.getIntent().putExtra("themeChange", themeChange);
						recreate();
					}
				}
				break;
		}
	}

	private void open() throws SQLException {
		// getWritableDatabase may throw SQLException, which open passes on to its caller.
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Opens the database on first use and again after close has shut it at the end of a previous
	 * query.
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

	/**
	 * Both branches hide the list, show the loading view and start a fresh task; when one already
	 * exists it is first cancelled with interruption allowed. This class never makes the list
	 * visible again itself; listView and searchLoading are handed to the adapter built in
	 * onPostExecute.
	 */
	public void reloadList() {
		if (searchExercise != null) {
			listView.setVisibility(View.GONE);
			searchLoading.setVisibility(View.VISIBLE);
			searchExercise.cancel(true);
			searchExercise = new searchExerciseTask();
			searchExercise.execute();
		} else {
			listView.setVisibility(View.GONE);
			searchLoading.setVisibility(View.VISIBLE);
			searchExercise = new searchExerciseTask();
			searchExercise.execute();
		}
	}

	@Override
	public void onUpdateExercise(boolean reload) {
		// Only a fresh list is needed here; the selection is left as is.
		isReload = true;
		reloadList();
	}

	@Override
	public void onUpdateExercise(boolean reload, String oldName) {
		isReload = true;
		// Drops the old name from the selection, with its id and type, before the list is queried
		// again.
		if (selected.contains(oldName)) {
			int i = selected.indexOf(oldName);
			selected.remove(i);
			selectedID.remove(i);
			selectedType.remove(i);
		}
		reloadList();
	}

	@Override
	public void onUpdateExercise(boolean reload, String oldName, String newName) {
		isReload = true;
		// Renames the selected entry in place; its id and type stay at the same index.
		if (selected.contains(oldName)) {
			int i = selected.indexOf(oldName);
			selected.set(i, newName);
		}
		reloadList();
	}

	@Override
	public void onDeleteExercise(String exercises, String name) {
		// Removing the deleted exercise from the selection keeps it out of the result returned by
		// save or the back key.
		if (selected.contains(name)) {
			int i = selected.indexOf(name);
			selected.remove(i);
			selectedID.remove(i);
			selectedType.remove(i);
		}
		reloadList();
	}

	/**
	 * Runs the exercise query off the main thread. doInBackground swaps in fresh result lists;
	 * tasks run one at a time, so an earlier cancelled run has finished writing by then.
	 */
	private class searchExerciseTask extends AsyncTask<Void, Void, String> {

		protected String doInBackground(Void... params) {
			// clear arrays
			results = new ArrayList<>();
			resultsID = new ArrayList<>();
			resultsType = new ArrayList<>();
			resultsExerciseToCategoryID = new ArrayList<>();
			checkDBForOpen();

			Cursor cursor = null;
			if (!isCancelled()) {
				// In category mode column 1 is exercise_id and column 3 the link row id; otherwise
				// column 1 is the exercise's own id, so resultsID holds exercise ids in both
				// modes. Both queries sort by exercise name.
				String sql = fromCategory
						? "SELECT exercise, exercise_id, type, id FROM exercisetocategory WHERE category_id = ? ORDER BY exercise ASC"
						: "SELECT exercise, id, type FROM exercises ORDER BY exercise ASC";
				String[] args = fromCategory ? new String[] { String.valueOf(categoryID) } : null;
				cursor = database.rawQuery(sql, args);
			}
			// If cancellation came before the query, the short-circuit keeps the null cursor from
			// being read.
			if (!isCancelled() && cursor.moveToFirst()) {
				while (!isCancelled() && !cursor.isAfterLast()) {
					// Rows whose type is weight, in any letter case, are left out of every results
					// list.
					if (!isCancelled() && !cursor.getString(2).equalsIgnoreCase("weight")) {
						results.add(cursor.getString(0));
						resultsID.add(cursor.getString(1));
						resultsType.add(cursor.getString(2));
						if (fromCategory) {
							resultsExerciseToCategoryID.add(cursor.getString(3));
						}
					}
					// Checking cancellation between rows lets a cancelled run stop early; the
					// lists are then left partly filled, and AsyncTask does not call onPostExecute
					// for a cancelled task.
					if (!isCancelled()) {
						cursor.moveToNext();
					}
				}
			}

			if (cursor != null) {
				cursor.close();
			}

			// Closing the helper here means the next run reopens the database through
			// checkDBForOpen.
			close();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Now update the list view
			listAdapter = new CheckableSearchAdapter(mContext, results, selected, listView, searchLoading);
			listView.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			listAdapter.getFilter().filter(searchText.getText().toString());
		}
	}

	private void save() {
		// Needs at least one pick: the three parallel lists go back under name, iD and type with
		// RESULT_OK.
		if (selected.size() > 0) {
			Intent returnIntent = new Intent();
			returnIntent.putStringArrayListExtra("name", selected);
			returnIntent.putStringArrayListExtra("iD", selectedID);
			returnIntent.putStringArrayListExtra("type", selectedType);
			if (themeChange) {
				returnIntent.putExtra("themeChange", true);
			}
			setResult(RESULT_OK, returnIntent);
			finish();
		} else {
			errorText.setText("Must select at least one exercise");
			// With nothing picked, the error banner slides down over 500 ms, and its end starts
			// the slide-up, which waits 3000 ms and runs 500 ms before hiding the banner, about 4
			// seconds in all.
			final Animation slideDown = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
			slideDown.setDuration(500);
			final Animation slideUp = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
			slideUp.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {}

				@Override
				public void onAnimationRepeat(Animation a) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					error.setVisibility(View.GONE);
				}
			});
			slideUp.setDuration(500);
			slideUp.setStartOffset(3000);
			slideDown.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {}

				@Override
				public void onAnimationRepeat(Animation a) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					error.startAnimation(slideUp);
				}
			});
			error.setVisibility(View.VISIBLE);
			error.startAnimation(slideDown);
		}
	}

	private void add() {
		if (fromCategory) {
			// add an exercise to this category
			FragmentManager fm = getFragmentManager();
			AddExerciseToCategoryDialog addExerciseToCategoryDialog =
					AddExerciseToCategoryDialog.newInstance(categoryID, results);
			addExerciseToCategoryDialog.show(fm, "addExerciseToCategoryDialog");
		} else {
			// show dialog for adding exercise
			FragmentManager fm = getFragmentManager();
			AddExerciseDialog addExerciseDialog = AddExerciseDialog.newInstance();
			addExerciseDialog.show(fm, "addExerciseDialog");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With picks pending the user chooses: Yes returns them exactly as save does, No
			// returns RESULT_OK with no lists, and Cancel only dismisses the dialog.
			if (selected.size() > 0) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
				alertbox.setTitle("Add exercises?");
				alertbox.setMessage("Would you like to add the selected exercises to the routine?");
				// Pressed CONFIRM: return the selected exercises
				alertbox.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								Intent returnIntent = new Intent();
								returnIntent.putStringArrayListExtra("name", selected);
								returnIntent.putStringArrayListExtra("iD", selectedID);
								returnIntent.putStringArrayListExtra("type", selectedType);
								if (themeChange) {
									returnIntent.putExtra("themeChange", true);
								}
								setResult(RESULT_OK, returnIntent);
								finish();
							}
						});
				// Pressed ABORT: leave without adding exercises
				alertbox.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								Intent returnIntent = new Intent();
								if (themeChange) {
									returnIntent.putExtra("themeChange", true);
								}
								setResult(RESULT_OK, returnIntent);
								finish();
							}
						});
				// Pressed CANCEL: just dismiss the dialog
				alertbox.setNeutralButton("Cancel", null);
				AlertDialog alert = alertbox.create();
				alert.show();
			} else {
				// With nothing picked, back still ends with RESULT_OK, carrying at most the
				// themeChange flag and no lists.
				Intent returnIntent = new Intent();
				if (themeChange) {
					returnIntent.putExtra("themeChange", true);
				}
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Returning true consumes the back key so the default handling does not also finish the
		// activity before the dialog is answered.
		return true;
	}
}
