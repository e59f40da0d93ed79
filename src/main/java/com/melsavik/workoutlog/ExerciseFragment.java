/*
 * Shows the exercise list with a live search box. The list is loaded on a background task that
 * reads every exercise and, when the preference is on, the most recent past workout for each, then
 * hands parallel result lists to a SearchAdapter. reloadList is the single entry point for
 * loading: it shows the loading view, cancels any running task and starts a new one, whose
 * onPostExecute installs a fresh adapter and reapplies the current search text. Taps open a cardio
 * or strength activity, long presses open an options dialog, and the button opens an add dialog.
 * The database is opened lazily by the task and closed in onDestroy.
 */
package com.melsavik.workoutlog;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

public class ExerciseFragment extends Fragment {
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	public static final String ARG_SECTION_NUMBER = "section_number";

	protected Preferences appPrefs;
    /**
     * Parallel lists rebuilt by each search task: index i of results, resultsType and resultsID
     * describes the same exercise, and resultsLastCompleted, when not null, holds that exercise's
     * label at the same index.
     */
    private ArrayList<String> results;
    private ArrayList<String> resultsLastCompleted;
    private ArrayList<String> resultsType;
    private ArrayList<String> resultsID;
	private ListView listView;
	private LinearLayout searchLoading;
	private EditText searchText;
	private SearchAdapter listAdapter;
	private MySQLiteHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;
	/**
	 * The task most recently started by reloadList, kept so the next reload can cancel it.
	 */
	private searchExerciseTask searchExercise;
	/**
	 * Clear-search icon taken from the theme, sized once in onCreateView and attached to the right
	 * of the search field only while it has text.
	 */
	private Drawable x;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle
			savedInstanceState) {
		try {
			context = getActivity();
			dbHelper = new MySQLiteHelper(context);
			appPrefs = new Preferences(context);

			View rootView = inflater.inflate(R.layout.exercisefragment, container, false);

			searchLoading = (LinearLayout) rootView.findViewById(R.id.searchLoading);
			ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.idProgressBar);
			listView = (ListView) rootView.findViewById(R.id.listview);
			FloatingActionButton addFAB = (FloatingActionButton) rootView.findViewById(R.id.addFAB);

			progressBar.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable
					(context));

			listView.setLongClickable(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Each row position goes through listAdapter.getItemPosition before indexing
					// the parallel lists, so id, name and type come from one index. Types other
					// than cardio and strength are ignored; both activities are started from the
					// host activity with request code 600, so the result goes back to the
					// activity.
					if (resultsType.get(listAdapter.getItemPosition(position)).equalsIgnoreCase(
							"cardio")) {
						Intent cardio = new Intent(getActivity().getBaseContext(), CardioActivity
								.class);
						cardio.putExtra("id", resultsID.get(listAdapter.getItemPosition(position
								)));
						cardio.putExtra("name", results.get(listAdapter.getItemPosition(position))
								);
						getActivity().startActivityForResult(cardio, 600);
					} else if (resultsType.get(listAdapter.getItemPosition(position))
							.equalsIgnoreCase("strength")) {
						Intent strength = new Intent(getActivity().getBaseContext(),
								StrengthActivity.class);
						strength.putExtra("id", resultsID.get(listAdapter.getItemPosition
								(position)));
						strength.putExtra("name", results.get(listAdapter.getItemPosition(position
								)));
						getActivity().startActivityForResult(strength, 600);
					}
				}
			});

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, final View view,
											   int position, long id) {
					FragmentManager fm = getFragmentManager();
					// The dialog gets the exercise name and id from the same mapped index;
					// returning true consumes the long press so no click follows it.
					ExerciseOptionsDialog exerciseOptionsDialog = ExerciseOptionsDialog
							.newInstance(results.get(listAdapter.getItemPosition(position)),
									resultsID.get(listAdapter.getItemPosition(position)));
					exerciseOptionsDialog.show(fm, "exerciseOptionsDialog");

					return true;
				}
			});

			searchText = (EditText) rootView.findViewById(R.id.searchFor);

			// 30dp in pixels minus 20px gives the icon's square size, e.g. 60px minus 20 is 40px
			// on a screen with density 2.
			float pixelDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
					this.getResources().getDisplayMetrics());

			TypedArray a2 = context.obtainStyledAttributes(new int[]{R.attr.icclose});
			x = a2.getDrawable(0);
			a2.recycle();
			x.setBounds(0, 0, (int) pixelDp - 20, (int) pixelDp - 20);

			// Touching the clear icon at the right edge empties the search field
			searchText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					v.performClick();
					// The right-hand compound drawable is null while the field is empty, so
					// touches then pass through to normal editing.
					if (searchText.getCompoundDrawables()[2] == null) {
						return false;
					}
					if (event.getAction() != MotionEvent.ACTION_DOWN) {
						return false;
					}
					// A press counts as a hit on the icon when it lands within the icon's
					// intrinsic width of the right padding edge; consuming it keeps the cursor
					// from jumping there.
					if (event.getX() > searchText.getMeasuredWidth() - searchText.getPaddingRight
							() - x.getIntrinsicWidth()) {
						searchText.setText("");
						return true;
					}
					return false;
				}
			});

			// Cleared before the TextWatcher is attached, so this triggers neither filtering nor
			// an icon change.
			searchText.setText("");

			addFAB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentManager fm = getFragmentManager();
					AddExerciseDialog addExerciseDialog = AddExerciseDialog.newInstance();
					addExerciseDialog.show(fm, "addExerciseDialog");
				}
			});

			// The cast requires the host to be MainActivity; any exception here or elsewhere in
			// setup is caught and a null view is returned.
			MainActivity mainActivity = (MainActivity) context;
			mainActivity.setExerciseFragmentDestroyed(false);

			// Starts the first load before the watcher exists; text typed before the task finishes
			// is still applied, because onPostExecute filters by the field's current text.
			reloadList();

			searchText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i2,
											  int i3) {

				}

				@Override
				public void onTextChanged(CharSequence search, int start, int before, int
						lengthAfter) {
					// The adapter stays null until the first task finishes, so filtering is
					// skipped until then.
					if (listAdapter != null) {
						listAdapter.getFilter().filter(search);
					}

					if (search.length() > 0) {
						searchText.setCompoundDrawables(null, null, x, null);
					} else {
						searchText.setCompoundDrawables(null, null, null, null);
					}
				}

				@Override
				public void afterTextChanged(Editable editable) {

				}
			});

			return rootView;
		} catch(Exception e){
			return null;
		}
	}
    
    /**
     * Appends one label to resultsLastCompleted, so it must be called exactly once per listed
     * exercise, in list order. days is the whole-day floor of the millisecond gap and cannot alone
     * tell today from yesterday; the day-of-month checks settle that. Example: last at 20:00, now
     * 10:00 the next day is a 14-hour gap, days 0, different day of month, so Yesterday.
     */
    private void processLastCompletedData(Calendar now, Calendar lastCompleted) {
		long diff = now.getTime().getTime() - lastCompleted.getTime().getTime();
		long days = diff / (1000 * 60 * 60 * 24);
		Calendar yesterday = (Calendar) now.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);

		if (days == 0 && lastCompleted.get(Calendar.DAY_OF_MONTH) == now.get(Calendar
				.DAY_OF_MONTH)) {
			resultsLastCompleted.add("Last Completed Today");
		} else if (days == 0 || (days == 1 && lastCompleted.get(Calendar.DAY_OF_MONTH) == yesterday.get(Calendar.DAY_OF_MONTH))) {
			resultsLastCompleted.add("Last Completed Yesterday");
		} else if (days <= 6 && lastCompleted.get(Calendar.DAY_OF_WEEK) != now.get(Calendar
				.DAY_OF_WEEK)) {
			String day = "";

			switch(lastCompleted.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY:
					day = "Sunday";
					break;
				case Calendar.MONDAY:
					day = "Monday";
					break;
				case Calendar.TUESDAY:
					day = "Tuesday";
					break;
				case Calendar.WEDNESDAY:
					day = "Wednesday";
					break;
				case Calendar.THURSDAY:
					day = "Thursday";
					break;
				case Calendar.FRIDAY:
					day = "Friday";
					break;
				case Calendar.SATURDAY:
					day = "Saturday";
					break;
			}

			resultsLastCompleted.add("Last Completed: " + day);
		} else {
			// Calendar.MONTH is zero-based, which makes no difference to these subtractions.
			int yearDiff = now.get(Calendar.YEAR) - lastCompleted.get(Calendar.YEAR);
			int monthDiff = now.get(Calendar.MONTH) - lastCompleted.get(Calendar.MONTH);

			if (yearDiff == 0) {
				// Same month, or the next month before the same day of month comes round, means
				// under a month, so weeks are counted. Each band starts a day early when the
				// weekdays match and ends a day late when they differ, e.g. days 6 on the same
				// weekday is 1 week, and days 13 on a different weekday is still 1 week.
				if (monthDiff == 0 || (monthDiff == 1 && now.get(Calendar
						.DAY_OF_MONTH) < lastCompleted.get(Calendar.DAY_OF_MONTH))) {
					String weeks = "";

					if ((days >= 7 && days < 13) || (days == 6 && lastCompleted.get(Calendar
							.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)) || (days == 13 &&
							lastCompleted.get(Calendar.DAY_OF_WEEK) != now.get(Calendar
									.DAY_OF_WEEK))) {
						weeks = "1 week";
					} else if ((days >= 14 && days < 20) || (days == 13 && lastCompleted.get(Calendar
							.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)) || (days == 20 &&
							lastCompleted.get(Calendar.DAY_OF_WEEK) != now.get(Calendar
									.DAY_OF_WEEK))) {
						weeks = "2 weeks";
					} else if ((days >= 21 && days < 27) || (days == 20 && lastCompleted.get(Calendar
							.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)) || (days == 27 &&
							lastCompleted.get(Calendar.DAY_OF_WEEK) != now.get(Calendar
									.DAY_OF_WEEK))) {
						weeks = "3 weeks";
					} else if ((days >= 28 && days < 34) || (days == 27 && lastCompleted.get(Calendar
							.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)) || (days == 34 &&
							lastCompleted.get(Calendar.DAY_OF_WEEK) != now.get(Calendar
									.DAY_OF_WEEK))) {
						weeks = "4 weeks";
					}

					resultsLastCompleted.add("Last Completed: " + weeks);
				} else {
					if (monthDiff == 1) {
						resultsLastCompleted.add("Last Completed: " + Integer.toString(monthDiff)
								+ " Month");
					} else {
						// When the day of month has not yet come round, one month fewer has
						// passed, e.g. the 20th to the 10th three months later is 2 Months;
						// monthDiff 2 needs the singular 1 Month label.
						if (now.get(Calendar.DAY_OF_MONTH) >= lastCompleted.get(Calendar
								.DAY_OF_MONTH)) {
							resultsLastCompleted.add("Last Completed: " + Integer.toString
									(monthDiff) + " Months");
						} else {
							if (monthDiff == 2) {
								resultsLastCompleted.add("Last Completed: 1 Month");
							} else {
								resultsLastCompleted.add("Last Completed: " + Integer.toString
										(monthDiff - 1) + " Months");
							}
						}
					}
				}
			} else if (yearDiff == 1) {
				String weeks = "";

				// Across a year boundary monthDiff is usually negative, e.g. December to January
				// gives 0 - 11 = -11. Before the same day comes round that gap is under a month
				// and uses the week bands, e.g. the 20th of December to the 10th of January is 21
				// days, 3 weeks.
				if (monthDiff == -11 && now.get(Calendar.DAY_OF_MONTH) < lastCompleted.get(Calendar
						.DAY_OF_MONTH)) {
					if ((days >= 7 && days < 13) || (days == 6 && lastCompleted.get(Calendar
							.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)) || (days == 13 &&
							lastCompleted.get(Calendar.DAY_OF_WEEK) != now.get(Calendar
									.DAY_OF_WEEK))) {
						weeks = "1 week";
					} else if ((days >= 14 && days < 20) || (days == 13 && lastCompleted.get(Calendar
							.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)) || (days == 20 &&
							lastCompleted.get(Calendar.DAY_OF_WEEK) != now.get(Calendar
									.DAY_OF_WEEK))) {
						weeks = "2 weeks";
					} else if ((days >= 21 && days < 27) || (days == 20 && lastCompleted.get(Calendar
							.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)) || (days == 27 &&
							lastCompleted.get(Calendar.DAY_OF_WEEK) != now.get(Calendar
									.DAY_OF_WEEK))) {
						weeks = "3 weeks";
					} else if ((days >= 28 && days < 34) || (days == 27 && lastCompleted.get(Calendar
							.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK)) || (days == 34 &&
							lastCompleted.get(Calendar.DAY_OF_WEEK) != now.get(Calendar
									.DAY_OF_WEEK))) {
						weeks = "4 weeks";
					}

					resultsLastCompleted.add("Last Completed: " + weeks);
				} else if (monthDiff == -11) {
					resultsLastCompleted.add("Last Completed: 1 Month");
				} else if (monthDiff < 0) {
					// Negative differences add 12 months, or 11 when the day has not come round:
					// the 20th of October to the 10th of January is -9 + 11 = 2 Months, and -10
					// under that rule gives the singular 1 Month.
					if (now.get(Calendar.DAY_OF_MONTH) < lastCompleted.get(Calendar.DAY_OF_MONTH)) {
						if (monthDiff == -10) {
							resultsLastCompleted.add("Last Completed: 1 Month");
						} else {
							resultsLastCompleted.add("Last Completed: " + Integer.toString
									(monthDiff + 11) + " Months");
						}
					} else {
						resultsLastCompleted.add("Last Completed: " + Integer.toString(monthDiff +
								12) + " Months");
					}
				} else {
					// The same month a year later, before the day comes round, is 11 Months; every
					// other non-negative difference shows 1 Year, e.g. January to March of the
					// next year.
					if (monthDiff == 0 && now.get(Calendar.DAY_OF_MONTH) < lastCompleted.get(Calendar.DAY_OF_MONTH)) {
						resultsLastCompleted.add("Last Completed: 11 Months");
					} else {
						resultsLastCompleted.add("Last Completed: 1 Year");
					}
				}
			} else {
				// Two or more years apart: one year less when the month and day have not yet come
				// around, e.g. 2 years minus a few days shows 1 Year.
				if (monthDiff < 0 || (monthDiff == 0 && now.get(Calendar.DAY_OF_MONTH) <
						lastCompleted.get(Calendar.DAY_OF_MONTH))) {
					if (yearDiff == 2) {
						resultsLastCompleted.add("Last Completed: 1 Year");
					} else {
						resultsLastCompleted.add("Last Completed: " + Integer.toString(yearDiff -
								1) + " Years");
					}
				} else {
					resultsLastCompleted.add("Last Completed: " + Integer.toString(yearDiff) + " " +
							"Years");
				}
			}
		}
    }

	/**
	 * On a corrupt database file it returns false and leaves database as it was; other
	 * SQLException types propagate to the caller.
	 */
	private boolean open() throws SQLException {
		try {
			this.database = this.dbHelper.getWritableDatabase();
			return true;
		} catch (SQLiteDatabaseCorruptException e) {
			return false;
		}
	}

	/**
	 * Opens lazily, only when there is no database yet or it has been closed, so repeated reloads
	 * reuse one connection.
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

	/**
	 * Closing the helper closes the database it handed out; a later reload then finds it closed
	 * and reopens it through checkDBForOpen.
	 */
	private void close() {
		this.dbHelper.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// dbHelper is null when onCreateView never ran or threw before creating it.
		if (dbHelper != null) {
			close();
		}
	}

	/**
	 * Builds the exercise list off the UI thread. The results lists are fragment fields replaced
	 * at the start of doInBackground; tasks run one at a time, so an older cancelled one has
	 * finished writing by then.
	 */
	private class searchExerciseTask extends AsyncTask<Void, Void, String> {
		/**
		 * The stored date and time columns are joined with a space and must match this pattern; a
		 * row that fails to parse produces the ERROR label.
		 */
		private final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.getDefault());
		private Exception errorLog = null;
		/**
		 * Taken once on the UI thread before the background work, so every exercise is compared
		 * against the same instant.
		 */
		private Calendar today;

		@Override
		protected void onPreExecute() {
			today = Calendar.getInstance();
		}

		@Override
		protected String doInBackground(Void... ignored) {
			results = new ArrayList<>();
			resultsID = new ArrayList<>();
			resultsType = new ArrayList<>();
			// Stays null when last-completed labels are turned off; the adapter then receives null
			// for that list.
			resultsLastCompleted = null;

			try {
				checkDBForOpen();

				Cursor exercises = null;

				if (!isCancelled()) {
					// Ordered by exercise name; columns 0, 1 and 2 are name, id and type.
					exercises = database.query("exercises", new String[]{"exercise", "id",
							"type"}, null, null, null, null, "exercise");
				}

				if (appPrefs.getShowLastCompleted()) {
					resultsLastCompleted = new ArrayList<>();
				}

				if (!isCancelled()) {
					if (exercises.moveToFirst()) {
						while (!isCancelled() && !exercises.isAfterLast()) {
							// Rows of type weight are left out of every list, so indices stay
							// aligned across the remaining exercises.
							if (!isCancelled() && !exercises.getString(2).equalsIgnoreCase("weight")) {
								if (appPrefs.getShowLastCompleted()) {
									// Newest first, so the first row that is not after today is
									// this exercise's latest past workout.
									Cursor lastCompleted = database.query("workouts", new String[]
													{"date", "time"}, "exercise_id = ?",
											new String[]{exercises.getString(1)}, null, null,
											"date DESC, time DESC");

									if (!isCancelled() && lastCompleted.moveToFirst()) {
										try {
											Date savedDate = datetimeFormat.parse
													(lastCompleted.getString(0) + " " + lastCompleted.getString(1));
											Calendar savedDateFormatted = Calendar.getInstance();
											savedDateFormatted.setTime(savedDate);

											// Skip workouts dated in the future
											while (!isCancelled() && savedDateFormatted
													.getTime().getTime() > today.getTime()
													.getTime() && !lastCompleted.isAfterLast
													()) {
												lastCompleted.moveToNext();

												if (!isCancelled() && !lastCompleted.isAfterLast()) {
													savedDate = datetimeFormat.parse
															(lastCompleted.getString(0) + " " + lastCompleted.getString(1));
													savedDateFormatted = Calendar.getInstance();
													savedDateFormatted.setTime(savedDate);
												}
											}

											// When every row lies in the future the cursor ends
											// past the last row, and the label is Never.
											if (!lastCompleted.isAfterLast()) {
												processLastCompletedData(today, savedDateFormatted);
											} else {
												resultsLastCompleted.add("Last Completed Never");
											}
										} catch (ParseException e) {
											e.printStackTrace();
											resultsLastCompleted.add("Last Completed " + "ERROR");
										}
									} else {
										resultsLastCompleted.add("Last Completed Never");
									}

									lastCompleted.close();
								}

								// Added after the label, one entry per list per exercise, which
								// keeps all four lists parallel.
								results.add(exercises.getString(0));
								resultsID.add(exercises.getString(1));
								resultsType.add(exercises.getString(2));
							}

							// Once cancelled, the cursor is not advanced, and the while condition
							// ends the loop.
							if (!isCancelled()) {
								exercises.moveToNext();
							}
						}
					}
				}

				// Any exception ends collection and is dropped; whatever was gathered is still
				// handed to onPostExecute unless the task was cancelled.
				exercises.close();
			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(String ignored) {
			// Runs only for a task that was not cancelled, so a superseded load never replaces the
			// adapter. A new adapter is built each time and given the list and loading views, and
			// the current search text is reapplied so typing during the load is kept.
			listAdapter = new SearchAdapter(context, results, resultsLastCompleted, listView,
					searchLoading);

			listView.setAdapter(listAdapter);

			listAdapter.notifyDataSetChanged();

			listAdapter.getFilter().filter(searchText.getText().toString());
		}
	}

	/**
	 * Both branches hide the list, show the loading view and start a fresh task; when a task
	 * already exists it is first cancelled with interruption.
	 */
	public void reloadList() {
		try {
			if (searchExercise != null) {
				listView.setVisibility(View.GONE);
				searchLoading.setVisibility(View.VISIBLE);

				searchExercise.cancel(true);

				searchExercise = new searchExerciseTask();

				searchExercise.execute(new Void[0]);
			} else {
				listView.setVisibility(View.GONE);
				searchLoading.setVisibility(View.VISIBLE);

				searchExercise = new searchExerciseTask();

				searchExercise.execute(new Void[0]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reloads so that a change to the last-completed preference, which the task reads on each run,
	 * shows up in the list.
	 */
	public void settingsUpdate() {
		reloadList();
	}

	/**
	 * Offers to send the exception's full stack trace as plain text through an app handling
	 * ACTION_SEND; if no such app exists, nothing happens. Never stores the preference to stop
	 * crash reports, while Cancel only dismisses.
	 */
	public void sendCrashEmail(final Exception exception) {
		final StringWriter errors = new StringWriter();
		exception.printStackTrace(new PrintWriter(errors));
		final String stackTrace = errors.toString();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("A crash has occurred");
		builder.setMessage("We've added a few more tools to debug the app with the beta version. " +
				"You're getting this message because a crash has occurred. This could cause the " +
				"entire app to crash, or just a portion. If you would like to help us, please " +
				"click the send email button to send us the crash log. This does not contain any" +
				" identifiable or personal information, only app crash related details. This " +
				"will help us improve the stability of Simple Workout Log.");
		builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent mail = new Intent(Intent.ACTION_SEND);
				mail.setType("text/plain");
				mail.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail" +
						".example"});
				mail.putExtra(Intent.EXTRA_SUBJECT, "App Crash");
				mail.putExtra(Intent.EXTRA_TEXT, stackTrace);

				try {
					startActivity(mail);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
		builder.setNeutralButton("Cancel", null);
		builder.setNegativeButton("Never", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				appPrefs.setSendCrashReport(false);
			}
		});

		AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}

	/**
	 * Digests the string's bytes in the platform default charset and writes each digest byte as
	 * Integer.toHexString of its unsigned value; an unavailable algorithm yields an empty string.
	 */
	public String md5(String string) {
		try {
			MessageDigest md = MessageDigest.getInstance("PLACEHOLDER");
			byte[] digest = md.digest(string.getBytes());
			StringBuilder hexString = new StringBuilder();

			for (byte singleByte : digest) {
				hexString.append(Integer.toHexString(0xFF & singleByte));
			}

			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}
}
