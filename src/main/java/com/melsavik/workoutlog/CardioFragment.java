/*
 * Shows a form for logging one cardio session (hours, minutes, seconds, distance, heart rate,
 * calories, notes) and saves it into the SQLite workouts and cardio tables. onAttach picks the
 * host listener, then onCreateView reads the id, name and isRoutine arguments, restores typed
 * values, and starts StickyNoteCheck and LoadData, which may prefill the fields from the newest
 * saved entry for the exercise. The host triggers saving through runSaveCardio. saveCardio
 * validates the fields on the UI thread, inserts a workouts row and a linked cardio row in the
 * background, then either finishes the activity or asks the listener to move forward or backward
 * in a routine. The tasks share calendar (the chosen date and time), the single dialog field, and
 * the database handle that each task opens and closes itself.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

public class CardioFragment extends Fragment {
	private EditText cardioTimeHour;
	private EditText cardioTimeMinute;
	private EditText cardioTimeSecond;
	private EditText cardioDistance;
	private EditText cardioHeart;
	private EditText cardioCalories;
	private EditText notes;
	/**
	 * Exercise name written into workouts.exercise after line breaks are stripped and single
	 * quotes are doubled.
	 */
	private String mName;
	/**
	 * Set in onAttach and cleared in onDetach; saveCardio.onPostExecute returns early when it is
	 * null.
	 */
	private Activity mActivity;

	/**
	 * The host activity, used as a RunRoutine when it is one and otherwise as a CardioActivity; it
	 * stays null if the host is neither, because the failed cast is caught.
	 */
	private Listeners.CardioFragmentListener listener;

	/**
	 * Storage format for workouts.date; the screen shows the date in the device's own format
	 * instead.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	/**
	 * Storage format for workouts.time, in 24-hour hours and minutes with no seconds.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	/**
	 * Exercise id from the arguments, matched against workouts.exercise_id and exercises.id.
	 */
	private String id;

	/**
	 * Cached unit preference, so settingsReturn only updates the hint when the setting actually
	 * changed.
	 */
	private boolean isStandard;
	/**
	 * When true, a successful save hands navigation to the listener instead of finishing the
	 * activity.
	 */
	private boolean isRoutine = false;

	private LinearLayout error;
	/**
	 * Date and time of the workout, set to now in onCreateView, changed by the two pickers and
	 * read by saveCardio.
	 */
	private Calendar calendar;
	/**
	 * Shared by LoadData and saveCardio, each of which replaces it with a new dialog; onDestroy
	 * dismisses whichever one is current.
	 */
	private ProgressDialog dialog;
	private TextView date;
	private TextView time;
	private LinearLayout dateLayout;
	private LinearLayout stickyNoteLayout;
	private View stickyNoteView;
	private LinearLayout timeLayout;
	/**
	 * Takes focus after copyExercise fills the fields.
	 */
	private LinearLayout dummyview;
	protected static Preferences appPrefs;
	private String TAG = "SWL.CardioFragment";

	private MySQLiteHelper dbHelper;
	private SQLiteDatabase database;
	private TextView errorText;
	private boolean isStop;

	private DatePickerFragmentDialog DatePickerFrag;
	private TimePickerFragmentDialog TimePickerFrag;

	/**
	 * Cleared by setDoOnSaveInstanceState; after that, onSaveInstanceState neither stores the
	 * field values nor passes them to the listener.
	 */
	private boolean doOnSaveInstanceState = true;
	private TextInputLayout cardioDistanceTextInputLayout;
	/**
	 * Latest sticky-note check; it is cancelled before a replacement starts so that only the
	 * newest query updates the indicator.
	 */
	private StickyNoteCheck stickyNoteCheck;

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		mActivity = activity;
		try {
			if (activity instanceof RunRoutine) {
				listener = (RunRoutine) activity;
			} else
				listener = (CardioActivity) activity;
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();
		mActivity = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// A new helper is built on each view creation; open() and close() work through it.
		dbHelper = new MySQLiteHelper(mActivity);
		appPrefs = new Preferences(mActivity);

		// The arguments bundle must be present, because getArguments() is dereferenced without a
		// check here and again in LoadData.
		id = getArguments().getString("id");
		mName = getArguments().getString("name");
		isRoutine = getArguments().getBoolean("isRoutine", false);

		setHasOptionsMenu(true);
		View view = inflater
				.inflate(R.layout.cardio, container, false);

		// Tells the host that this fragment's view exists again.
		listener.fragSetCardioFragmentDestroyed(false);

		dummyview = (LinearLayout) view.findViewById(R.id.dummyview);
		error = (LinearLayout) view.findViewById(R.id.error);
		errorText = (TextView) view.findViewById(R.id.errorText);
		dateLayout = (LinearLayout) view.findViewById(R.id.dateLayout);
		stickyNoteLayout = (LinearLayout) view.findViewById(R.id.stickyNoteLayout);
		stickyNoteView = view.findViewById(R.id.stickyNoteView);
		timeLayout = (LinearLayout) view.findViewById(R.id.timeLayout);
		date = (TextView) view.findViewById(R.id.date);
		time = (TextView) view.findViewById(R.id.time);
		cardioTimeHour = (EditText) view.findViewById(R.id.cardioTimeHour);
		cardioTimeMinute = (EditText) view.findViewById(R.id.cardioTimeMinute);
		cardioTimeSecond = (EditText) view.findViewById(R.id.cardioTimeSecond);
		cardioDistanceTextInputLayout = (TextInputLayout) view.findViewById(R.id.cardioDistanceTextInputLayout);
		cardioDistance = (EditText) view.findViewById(R.id.cardioDistance);
		cardioHeart = (EditText) view.findViewById(R.id.cardioHeart);
		cardioCalories = (EditText) view.findViewById(R.id.cardioCalories);
		notes = (EditText) view.findViewById(R.id.notes);

		// Restores text saved under the same keys in onSaveInstanceState. Calendar is not part of
		// the saved state, so the date and time fall back to now below.
		if (savedInstanceState != null) {
			cardioTimeHour.setText(savedInstanceState.getString("cardioTimeHour"));
			Log.d(TAG, "Cardio Hour: " + savedInstanceState.getString("cardioTimeHour"));
			cardioTimeMinute.setText(savedInstanceState.getString("cardioTimeMinute"));
			cardioTimeSecond.setText(savedInstanceState.getString("cardioTimeSecond"));
			cardioDistance.setText(savedInstanceState.getString("cardioDistance"));
			cardioHeart.setText(savedInstanceState.getString("cardioHeart"));
			cardioCalories.setText(savedInstanceState.getString("cardioCalories"));
			notes.setText(savedInstanceState.getString("notes"));
		}

		// The distance hint is MI for the standard setting and KM otherwise. Entered numbers are
		// never converted.
		isStandard = appPrefs.isStandard();
		if (isStandard)
			cardioDistanceTextInputLayout.setHint("MI");
		else
			cardioDistanceTextInputLayout.setHint("KM");

		calendar = Calendar.getInstance();

		if(stickyNoteCheck != null)
			stickyNoteCheck.cancel(true);
		stickyNoteCheck = new StickyNoteCheck();
		stickyNoteCheck.execute();

		// Shows the date and time in the device's locale format; saving uses dateFormat and
		// timeFormat instead.
		date.setText(DateFormat.getDateFormat(mActivity).format(calendar.getTime()));
		time.setText(DateFormat.getTimeFormat(mActivity).format(calendar.getTime()));

		stickyNoteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				FragmentManager fragmentManager = getFragmentManager();
				(StickyNoteDialog.newInstance(id, new Listeners.StickyNoteListener() {
					@Override
					public void updateStickyNote() {
						if(stickyNoteCheck != null)
							stickyNoteCheck.cancel(true);
						stickyNoteCheck = new StickyNoteCheck();
						stickyNoteCheck.execute();
					}
				})).show(fragmentManager, "StickyNoteDialog");
			}
		});

		dateLayout.setOnClickListener(mDateClickListener);
		timeLayout.setOnClickListener(mTimeClickListener);

		// long clicks
		dateLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Toast.makeText(mActivity, "Change date", Toast.LENGTH_SHORT)
						.show();
				return true;
			}
		});

		timeLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Toast.makeText(mActivity, "Change time", Toast.LENGTH_SHORT)
						.show();
				return true;
			}
		});

		// Runs after the restore above, so restored values already count toward LoadData's
		// isLoaded and block the prefill.
		new LoadData().execute();

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "Fragment onSaveInstanceState");
		// When disabled, neither the bundle nor the listener receives the field values.
		if (doOnSaveInstanceState) {
			outState.putString("cardioTimeHour", cardioTimeHour.getText().toString());
			outState.putString("cardioTimeMinute", cardioTimeMinute.getText().toString());
			outState.putString("cardioTimeSecond", cardioTimeSecond.getText().toString());
			outState.putString("cardioDistance", cardioDistance.getText().toString());
			outState.putString("cardioHeart", cardioHeart.getText().toString());
			outState.putString("cardioCalories", cardioCalories.getText().toString());
			outState.putString("notes", notes.getText().toString());

			// The host also receives every field's text, in the same order the fields are
			// restored.
			listener.setOnSaveInstanceState(cardioTimeHour.getText().toString(), cardioTimeMinute.getText().toString(),
					cardioTimeSecond.getText().toString(), cardioDistance.getText().toString(),
					cardioHeart.getText().toString(), cardioCalories.getText().toString(),
					notes.getText().toString());

		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_settings) {

			Intent in = new Intent(mActivity, Settings.class);
			// Started through the activity, so request code 200 comes back to the activity's
			// result handler, not to this fragment.
			mActivity.startActivityForResult(in, 200);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The getters return raw field text with no parsing; empty fields give empty strings.
	 */
	public String getTimeHour() {
		return cardioTimeHour.getText().toString();
	}

	public String getTimeMinute() {
		return cardioTimeMinute.getText().toString();
	}

	public String getTimeSecond() {
		return cardioTimeSecond.getText().toString();
	}

	public String getDistance() {
		return cardioDistance.getText().toString();
	}

	public String getHeart() {
		return cardioHeart.getText().toString();
	}

	public String getCalories() {
		return cardioCalories.getText().toString();
	}

	public String getNotes() {
		return notes.getText().toString();
	}

	/**
	 * The picker starts from calendar. The callback changes only year, month and day, so the
	 * chosen time is kept, and monthOfYear goes unchanged into Calendar.set, whose month is
	 * zero-based.
	 */
	public void showDateDialog() {

		FragmentManager fragmentManager = getFragmentManager();
		DatePickerFrag = DatePickerFragmentDialog.newInstance(new Listeners.DateDialogFragmentListener() {
			@Override
			public void updateChangedDate(int year, int monthOfYear, int dayOfMonth) {
				calendar.set(year, monthOfYear, dayOfMonth);
				date.setText(DateFormat.getDateFormat(mActivity).format(calendar.getTime()));
			}
		}, calendar);
		DatePickerFrag.show(fragmentManager, "DateDialogFragment");

	}

	private View.OnClickListener mDateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDateDialog();
		}
	};

	/**
	 * Sets only the hour and minute, leaving seconds and the date unchanged.
	 */
	public void showTimeDialog() {

		FragmentManager fragmentManager = getFragmentManager();
		TimePickerFrag = TimePickerFragmentDialog.newInstance(new Listeners.TimeDialogFragmentListener() {
			@Override
			public void updateChangedTime(int hourOfDay, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				time.setText(DateFormat.getTimeFormat(mActivity).format(calendar.getTime()));
			}
		}, calendar);
		TimePickerFrag.show(fragmentManager, "DateDialogFragment");

	}

	private View.OnClickListener mTimeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showTimeDialog();
		}
	};

	/**
	 * Replaces the database field with a writable handle from the helper.
	 */
	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Opens a handle when none exists or the current one has been closed.
	 */
	private void checkDBForOpen() {
		if (database == null) {
			open();
		} else if (!database.isOpen()) {
			open();
		}
	}

	/**
	 * Closes the handle through the helper rather than through the database field.
	 */
	private void close() {
		dbHelper.close();
	}

	/**
	 * Single-argument save; the flag becomes themeChange, which is added to the result intent on a
	 * standalone save.
	 */
	public void runSaveCardio(boolean b) {
		new saveCardio(b).execute();
	}

	/**
	 * Routine save: direction, step count, list-click flag and routine id are passed through to
	 * the listener after the insert.
	 */
	public void runSaveCardio(boolean b, int i, boolean listview,
							  String routineID) {
		new saveCardio(b, i, listview, routineID).execute();
	}

	/**
	 * Prefills the fields from arguments and, when they are still empty, from the newest stored
	 * cardio row for this exercise.
	 */
	private class LoadData extends AsyncTask<Void, Void, String> {

		/**
		 * An empty array means there is nothing to apply in onPostExecute.
		 */
		private String[] results;
		private boolean isLoaded = false;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mActivity, R.style.GenericProgressIndicatorDialog);
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));
			dialog.show();

			// Values in the arguments win over stored data, and they count toward isLoaded.
			if(getArguments().containsKey("hour"))
				cardioTimeHour.setText(getArguments().getString("hour", ""));
			if(getArguments().containsKey("minute"))
				cardioTimeMinute.setText(getArguments().getString("minute", ""));
			if(getArguments().containsKey("second"))
				cardioTimeSecond.setText(getArguments().getString("second", ""));
			if(getArguments().containsKey("distance"))
				cardioDistance.setText(getArguments().getString("distance", ""));
			if(getArguments().containsKey("heart"))
				cardioHeart.setText(getArguments().getString("heart", ""));
			if(getArguments().containsKey("calories"))
				cardioCalories.setText(getArguments().getString("calories", ""));
			if(getArguments().containsKey("notes"))
				notes.setText(getArguments().getString("notes", ""));

			Log.d(TAG, "clear onSaveInstanceState saved data");

			// Notes are left out of this check, so a note alone does not stop the prefill.
			if(cardioTimeHour.length() > 0 ||
					cardioTimeMinute.length() > 0 ||
					cardioTimeSecond.length() > 0 ||
					cardioDistance.length() > 0 ||
					cardioHeart.length() > 0 ||
					cardioCalories.length() > 0)
				isLoaded = true;

			results = new String[]{};
		}

		@Override
		protected String doInBackground(Void... params) {

			// Queries only when no numeric field has text and the prefill preference is on.
			if(!isLoaded && appPrefs.getPrefillCardio()) {

				open();
				checkDBForOpen();

				Cursor cursor = null;

				// Sorted newest first by date, then time; only the first row is read.
				String query = "SELECT b.time, b.distance, b.heart, b.calories FROM workouts a " +
						"INNER JOIN cardio b ON a.id = b.date_id " +
						"WHERE a.exercise_id='" + id + "' ORDER BY a.date DESC, a.time DESC";

				if (!isCancelled()) {
					cursor = database.rawQuery(query, null);
				}

				// A cancelled task or an empty result leaves results empty.
				if (!isCancelled() && cursor != null && cursor.moveToFirst()) {

					String tempHour = "";
					String tempMinute = "";
					String tempSecond = "";
					String tempDistance = "";
					String tempHeart = "";
					String tempCalories = "";

					// stored time is split at its colons into hour, minute and second
					if (cursor.getString(0) != null
							&& !cursor.getString(0).equals("")) {
						String time = cursor.getString(0);
						// Example: "1:05:30" has firstColon 1, and the rest "05:30" has its colon
						// at 2, so secondColon is 1+2+1 = 4, giving hour "1", minute "05", second
						// "30". For "12:30" the rest has no colon (-1), so secondColon = 2-1+1 =
						// 2, which equals firstColon.
						int firstColon = time.indexOf(":");
						// A time with no colon, or one that starts with a colon, leaves all three
						// time fields empty.
						if (firstColon > 0) {
							int secondColon = firstColon
									+ time.substring(firstColon + 1).indexOf(
									":")
									+ 1;
							if (secondColon == firstColon) {
								// With one colon the time is minutes and seconds.
								tempMinute = time.substring(0, firstColon);
								tempSecond = time.substring(firstColon + 1);
							} else {
								tempHour = time.substring(0, firstColon);
								tempMinute = time.substring(firstColon + 1, secondColon);
								tempSecond = time.substring(secondColon + 1);
							}
						}
					}

					// Distance, heart and calories are copied as stored text; null or empty values
					// stay empty.
					if (cursor.getString(1) != null && !cursor.getString(1).equals("")) {
						tempDistance = cursor.getString(1);
					}
					if (cursor.getString(2) != null && !cursor.getString(2).equals("")) {
						tempHeart = cursor.getString(2);
					}
					if (cursor.getString(3) != null && !cursor.getString(3).equals("")) {
						tempCalories = cursor.getString(3);
					}

					if (!isCancelled()) {
						results = new String[]{tempHour, tempMinute,
								tempSecond, tempDistance, tempHeart,
								tempCalories};
					}
				}

				if (cursor != null) {
					cursor.close();
				}
				// Closes the helper, so the handle is reopened by the next task.
				close();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();

			// Checks the preference again on the UI thread; a non-empty results always holds six
			// entries.
			if(!isLoaded && appPrefs.getPrefillCardio() && results.length > 0) {
				cardioTimeHour.setText(results[0]);
				cardioTimeMinute.setText(results[1]);
				cardioTimeSecond.setText(results[2]);
				cardioDistance.setText(results[3]);
				cardioHeart.setText(results[4]);
				cardioCalories.setText(results[5]);
			}
		}
	}

	/**
	 * Shows stickyNoteView when exercises.comment for this id is non-empty and hides it otherwise.
	 */
	private class StickyNoteCheck extends AsyncTask<Void, Void, String> {

		private boolean isStickyNote;

		@Override
		protected void onPreExecute() {
			// Reset on each run, so a failed or cancelled query hides the indicator.
			isStickyNote = false;
		}

		@Override
		protected String doInBackground(Void... params) {

			open();
			checkDBForOpen();

			String stickyQuery = "SELECT comment FROM exercises WHERE id = '"
					+ id + "'";

			Cursor stickyCursor = null;

			if(!isCancelled()) {
				stickyCursor = database.rawQuery(stickyQuery, null);
			}

			// Skipped when cancelled, which also covers the case where the query never ran and the
			// cursor is null.
			if(!isCancelled()) {
				if (stickyCursor.moveToFirst()) {

					String stickyNote;

					if(!isCancelled()) {
						stickyNote = stickyCursor
								.getString(0);
					} else {
						stickyNote = "";
					}

					if (stickyNote != null && stickyNote.length() > 0) {

						isStickyNote = true;
					}
				}
			}
			if(stickyCursor != null) {
				stickyCursor.close();
			}
			close();

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(isStickyNote) {
				stickyNoteView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the view's space in the layout, unlike GONE.
				stickyNoteView.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * Saves the form. Parsing happens on the UI thread in onPreExecute, the inserts happen in
	 * doInBackground, and onPostExecute shows an error or navigates.
	 */
	private class saveCardio extends AsyncTask<Void, Void, String> {

		private boolean themeChange = false;

		/**
		 * Defaults used by the single-argument constructor: forward, one step, not a list click,
		 * and no routine id.
		 */
		private boolean isForward = true;
		private int distance = 1;
		private boolean isListViewClick = false;
		private String routineID = null;

		/**
		 * True when every field is empty or any number fails to parse; when true, nothing is
		 * written.
		 */
		private boolean noValidData;

		private String notesString;

		private int cardioTimeHourValue;
		private int cardioTimeMinuteValue;
		private int cardioTimeSecondValue;
		private double cardioDistanceValue;
		private int cardioHeartValue;
		private double cardioCaloriesValue;

		saveCardio(boolean themeChange) {
			this.themeChange = themeChange;
		}

		saveCardio(boolean b, int i, boolean listview, String routineID) {
			isForward = b;
			distance = i;
			isListViewClick = listview;
			this.routineID = routineID;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mActivity, R.style.GenericProgressIndicatorDialog);
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));
			dialog.show();

			// add workout
			notesString = notes.getText().toString().trim().replaceAll("'",
					"''");

			// add Cardio()
			noValidData = false;
			// Reset on every run. Empty fields stay 0, and a distance or calories of just "."
			// counts as empty, since parseDouble would reject it.
			cardioTimeHourValue = 0;
			cardioTimeMinuteValue = 0;
			cardioTimeSecondValue = 0;
			cardioDistanceValue = 0.0;
			cardioHeartValue = 0;
			cardioCaloriesValue = 0.0;

			if (cardioTimeHour.length() <= 0 && cardioTimeMinute.length() <= 0
					&& cardioTimeSecond.length() <= 0
					&& (cardioDistance.length() <= 0 || cardioDistance
					.getText().toString().equals("."))
					&& cardioHeart.length() <= 0
					&& (cardioCalories.length() <= 0 || cardioCalories
					.getText().toString().equals(".")))
				noValidData = true;
			else try {
				// Each empty field stays 0; a non-numeric or out-of-range entry counts as no valid
				// data and shows the error banner.
				if (cardioTimeHour.length() > 0)
					cardioTimeHourValue = Integer.parseInt(cardioTimeHour
							.getText().toString());
				// Negative numbers parse successfully but are treated as absent later, because
				// only values above 0 are stored.
				if (cardioTimeMinute.length() > 0)
					cardioTimeMinuteValue = Integer
							.parseInt(cardioTimeMinute.getText().toString());
				if (cardioTimeSecond.length() > 0)
					cardioTimeSecondValue = Integer
							.parseInt(cardioTimeSecond.getText().toString());
				// Any other text that Double.parseDouble rejects jumps to the catch below.
				if (cardioDistance.length() > 0
						&& !cardioDistance.getText().toString().equals("."))
					cardioDistanceValue = Double.parseDouble(cardioDistance
							.getText().toString());
				if (cardioHeart.length() > 0)
					cardioHeartValue = Integer.parseInt(cardioHeart.getText()
							.toString());
				if (cardioCalories.length() > 0
						&& !cardioCalories.getText().toString().equals("."))
					cardioCaloriesValue = Double.parseDouble(cardioCalories
							.getText().toString());
			} catch (NumberFormatException e) {
				// A single bad field rejects the whole save, even if earlier fields parsed.
				noValidData = true;
			}
		}

		@Override
		protected String doInBackground(Void... params) {

			// With no valid data, the task returns without touching the database.
			if (!noValidData) {
				// Both values come from calendar, so the picked date and time are stored rather
				// than the save moment.
				String date = dateFormat.format(calendar.getTime());
				String time = timeFormat.format(calendar.getTime());

				open();
				checkDBForOpen();

				/*
				 * Create a new row of values to insert.
				 */
				if (routineID == null) {
					// Standalone entry with no routine_id column.
					database.execSQL("INSERT INTO workouts " +
							"(date, time, exercise_id, exercise, type, comment) VALUES ('"
							+ date
							+ "', '"
							+ time
							+ "', '"
							+ id
							+ "', '"
							+ mName.replaceAll("[\n\r]", "").trim()
							.replaceAll("'", "''")
							+ "', 'cardio', '" + notesString + "');");

				} else {
					// routineID must be numeric text; Integer.parseInt throws on anything else and
					// ends the background work.
					database.execSQL("INSERT INTO workouts (date, time, exercise_id, exercise, type, comment, routine_id) VALUES ('"
							+ date
							+ "', '"
							+ time
							+ "', '"
							+ id
							+ "', '"
							+ mName.replaceAll("[\n\r]", "").trim()
							.replaceAll("'", "''")
							+ "', 'cardio', '"
							+ notesString
							+ "', '"
							+ Integer.parseInt(routineID) + "');");

				}

				checkDBForOpen();
				// Reads the id of the workouts row just inserted on this connection, which becomes
				// cardio.date_id.
				Cursor cursor = database.rawQuery(
						"SELECT last_insert_rowid()", null);
				if (cursor.moveToFirst()) {
					int lastId = cursor.getInt(0);

					// build the duration as HH:MM:SS, empty when no time was entered
					String time1 = "";
					// Always builds HH:MM:SS, padding single digits with 0. For example, hour 1
					// with minute 0 and second 0 gives "01:00:00". Values are not normalized, so
					// minute 75 stays "75".
					if (cardioTimeHourValue > 0) {
						if (cardioTimeHourValue > 9)
							time1 = Integer.toString(cardioTimeHourValue);
						else
							time1 = "0" + cardioTimeHourValue;
						if (cardioTimeMinuteValue > 0) {
							if (cardioTimeMinuteValue > 9)
								time1 = time1 + ":" + cardioTimeMinuteValue;
							else
								time1 = time1 + ":0" + cardioTimeMinuteValue;
							if (cardioTimeSecondValue > 0) {
								if (cardioTimeSecondValue > 9)
									time1 = time1 + ":" + cardioTimeSecondValue;
								else
									time1 = time1 + ":0"
											+ cardioTimeSecondValue;
							} else
								time1 = time1 + ":00";
						} else {
							if (cardioTimeSecondValue > 0) {
								if (cardioTimeSecondValue > 9)
									time1 = time1 + ":00:"
											+ cardioTimeSecondValue;
								else
									time1 = time1 + ":00:0"
											+ cardioTimeSecondValue;
							} else
								time1 = time1 + ":00:00";
						}
					} else if (cardioTimeMinuteValue > 0) {
						// Without hours, hour is "00". For example, minute 5 and second 7 give
						// "00:05:07", and minute 12 with second 0 gives "00:12:00".
						if (cardioTimeMinuteValue > 9)
							time1 = "00:" + cardioTimeMinuteValue;
						else
							time1 = "00:0" + cardioTimeMinuteValue;
						if (cardioTimeSecondValue > 0) {
							if (cardioTimeSecondValue > 9)
								time1 = time1 + ":" + cardioTimeSecondValue;
							else
								time1 = time1 + ":0" + cardioTimeSecondValue;
						} else
							time1 = time1 + ":00";
					} else if (cardioTimeSecondValue > 0) {
						// Seconds alone, for example 42, give "00:00:42". If all three are 0,
						// time1 stays an empty string.
						if (cardioTimeSecondValue > 9)
							time1 = "00:00:" + cardioTimeSecondValue;
						else
							time1 = "00:00:0" + cardioTimeSecondValue;
					}

					// date_id is stored as text. Distance, heart and calories are added only when
					// positive, so missing columns keep the table's defaults.
					ContentValues values = new ContentValues();
					values.put("date_id", Integer.toString(lastId));
					values.put("time", time1);
					if (cardioDistanceValue > 0)
						values.put("distance", cardioDistanceValue);
					if (cardioHeartValue > 0)
						values.put("heart", cardioHeartValue);
					if (cardioCaloriesValue > 0)
						values.put("calories", cardioCaloriesValue);

					checkDBForOpen();
					database.insert("cardio", null, values);

					if (cursor != null) {
						cursor.close();
					}

					// The helper is closed here, after the cardio row is written.
					close();
				}
			}
			return "Finished";
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			// When the fragment has been detached, there is no activity left to update or finish.
			if (mActivity == null)
				return;

			if (noValidData) {

				try {
					// The banner slides down over 500 ms, waits 3000 ms through the slide-up's
					// start offset, slides up over 500 ms, and is then set GONE.
					errorText.setText("Complete at least one field");
					Animation slideDownAnimation = AnimationUtils
							.loadAnimation(mActivity, R.anim.slidedown);
					slideDownAnimation.setDuration(500);

					final Animation slideUpAnimation = AnimationUtils
							.loadAnimation(mActivity, R.anim.slideup);
					slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							error.setVisibility(View.GONE);
						}
					});
					slideUpAnimation.setDuration(500);
					slideUpAnimation.setStartOffset(3000);

					slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Chains the second animation so the hide starts only after the show
							// finishes.
							error.startAnimation(slideUpAnimation);
						}
					});
					error.setVisibility(View.VISIBLE);
					error.startAnimation(slideDownAnimation);
				} catch (NullPointerException e) {
					Log.d(TAG, e.getMessage());
				}

			} else {
				// The keyboard is hidden before leaving this screen on both paths.
				listener.hideKeyboardCardio(mActivity);
				// Standalone: returns RESULT_OK with "update" (plus "themeChange" when requested)
				// and finishes. Routine: the listener moves by distance in the stored direction.
				if (isRoutine == false) {

					Intent returnIntent = new Intent();
					returnIntent.putExtra("update", true);
					if (themeChange)
						returnIntent.putExtra("themeChange", true);
					mActivity.setResult(Activity.RESULT_OK, returnIntent);
					mActivity.finish();
				} else {
					if (isForward)
						listener.fragForward(true, distance, isListViewClick);
					else
						listener.fragBackward(true, distance,
								isListViewClick);
				}
			}

		}
	}

	/**
	 * Called after the settings screen returns; it re-reads the unit setting and changes only the
	 * hint, never the entered distance.
	 */
	public void settingsReturn() {
		if (isStandard != appPrefs.isStandard()) {
			isStandard = appPrefs.isStandard();
			if (isStandard)
				cardioDistanceTextInputLayout.setHint("MI");
			else
				cardioDistanceTextInputLayout.setHint("KM");
		}
	}

	/**
	 * Overwrites every field, notes included, with the given strings, then moves focus to
	 * dummyview.
	 */
	public void copyExercise(String hour, String minute, String second, String distance, String heart,
	                         String calories, String n) {

		cardioTimeHour.setText(hour);
		cardioTimeMinute.setText(minute);
		cardioTimeSecond.setText(second);
		cardioDistance.setText(distance);
		cardioHeart.setText(heart);
		cardioCalories.setText(calories);
		notes.setText(n);
		dummyview.requestFocus();

	}

	/**
	 * True when any field, including notes, has text.
	 */
	public boolean isChanged() {

		return cardioTimeHour.getText().toString().length() > 0 ||
				cardioTimeMinute.getText().toString().length() > 0 ||
				cardioTimeSecond.getText().toString().length() > 0 ||
				cardioDistance.getText().toString().length() > 0 ||
				cardioHeart.getText().toString().length() > 0 ||
				cardioCalories.getText().toString().length() > 0 ||
				notes.getText().toString().length() > 0;
	}

	/**
	 * Unlike isChanged, notes are ignored; the result is true when any numeric field has text.
	 */
	public boolean backwardMethod() {
		return cardioTimeHour.length() > 0 ||
				cardioTimeMinute.length() > 0 ||
				cardioTimeSecond.length() > 0 ||
				cardioDistance.length() > 0 ||
				cardioHeart.length() > 0 ||
				cardioCalories.length() > 0;
	}

	/**
	 * Same test as backwardMethod: any numeric field with text, ignoring notes.
	 */
	public boolean forwardMethod() {
		return cardioTimeHour.length() > 0 ||
				cardioTimeMinute.length() > 0 ||
				cardioTimeSecond.length() > 0 ||
				cardioDistance.length() > 0 ||
				cardioHeart.length() > 0 ||
				cardioCalories.length() > 0;
	}

	/**
	 * Once called, the flag is never set back to true by this class.
	 */
	public void setDoOnSaveInstanceState() {
		doOnSaveInstanceState = false;
	}

	@Override
	public void onDestroy() {
		// Dismisses whichever progress dialog is still showing when the fragment is destroyed.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		super.onDestroy();
	}

}
