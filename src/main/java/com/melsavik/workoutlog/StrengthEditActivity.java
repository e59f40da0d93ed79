/*
 * Edits one saved strength workout: its date, time, notes and sets arrive as intent extras and are
 * shown as set rows in a layout. The user changes them with add, long-press edit and delete, date
 * and time pickers, and hold-to-repeat plus and minus buttons for reps and weight. The in-memory
 * set list and the row views are kept in step by index. A snapshot of the starting values is used
 * to detect unsaved changes on back. Saving runs a background task that writes the workout and its
 * reps rows to the database, then hands the updated values back to the caller as the activity
 * result.
 */
package com.melsavik.workoutlog;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.melsavik.workoutlog.Listeners.DateDialogFragmentListener;
import com.melsavik.workoutlog.Listeners.QuitDialogFragmentListener;
import com.melsavik.workoutlog.Listeners.SetDialogFragmentListener;
import com.melsavik.workoutlog.Listeners.TimeDialogFragmentListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

public class StrengthEditActivity extends AppCompatActivity {
	/**
	 * Static and reassigned on each onCreate; read again after the settings screen returns so
	 * unit, increment-button and tenths choices take effect without restarting.
	 */
	protected static Preferences appPrefs;


	private MySQLiteHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * Parses the incoming date extra. The date and time formats below build the "yyyy-MM-dd" and
	 * "HH:mm" strings saved to the workouts table, and those two joined by a space match this
	 * pattern again in the result.
	 */
	private SimpleDateFormat datetimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm", Locale.getDefault());
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
			Locale.getDefault());
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm",
			Locale.getDefault());
	/**
	 * Long day-name form sent back as the display date when the edit did not come from a summary
	 * screen.
	 */
	private SimpleDateFormat dateHistoryFormat = new SimpleDateFormat(
			"EEEE, MMM dd yyyy", Locale.getDefault());

	private String mDate;
	private String mName;
	private String mId;
	private String mNotes;
	private String originalNotes;
	private boolean isStandard;
	private String weightLabelString;
	private Calendar calendar;
	private Calendar oldCalendar;
	/**
	 * Each entry is {reps, weight, reps row id}, with "-1" as the row id of a set not yet written.
	 * Entry i matches the set row view whose id is i, which sits at child index 2*i of
	 * completedSetsLayout.
	 */
	private ArrayList<String[]> completedSets;
	/**
	 * Holds only the starting reps and weight of each set, compared against completedSets by
	 * isChanged.
	 */
	private ArrayList<String[]> originalSets;
	/**
	 * Row ids of sets removed with the delete option; the save task deletes them from the reps
	 * table and skips "-1" entries.
	 */
	private ArrayList<String> deletedSets;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Working values for the hold-to-repeat buttons, loaded from the text fields on each press and
	 * written back on every step.
	 */
	private int reps = 0;
	private double weight = 0;
	private int increment = 1;
	private double incrementWeight = .1;
	/**
	 * Number of repeat steps in the current press, shared by all four repeat runnables and reset
	 * to 0 on each press; it picks both the step size and the delay.
	 */
	private int counter = 0;
	private boolean incrementByTenths = false;
	/**
	 * True while a plus or minus button is held; a runnable stops rescheduling itself once this is
	 * cleared.
	 */
	private boolean mDown;
	private String TAG = "SWL.StrnegthEditActivity";
	private Ads myAds;
	/**
	 * Set when launched with summaryEdit; position is then not read and a successful save returns
	 * only an update flag.
	 */
	private boolean summaryEdit;
	private int position;
	private ProgressDialog dialog;
	/**
	 * Passed into every result so the caller learns the theme changed in settings, and kept across
	 * recreate() through the intent extras.
	 */
	private boolean themeChange = false;
	private FloatingActionButton saveFAB;

	private TextView date;
	private TextView time;
	private TextView strengthSetDisplay;
	private LinearLayout dateLayout;
	private LinearLayout timeLayout;
	private LinearLayout repButtonsLayout;
	private LinearLayout weightButtonsLayout;
	private LinearLayout addReps;
	private EditText repsNumberOf;
	private LinearLayout minusReps;
	private EditText repsWeight;
	private TextInputLayout repsWeightLayout;
	private LinearLayout addWeight;
	private LinearLayout minusWeight;
	private LinearLayout add;
	private EditText notes;
	private LinearLayout completedSetsLayout;
	private StrengthSetOptionsDialog SetOptionsFag;

	private LinearLayout exerciseNotesLayout;
	private LinearLayout error;
	private TextView errorText;
	private LinearLayout setAdded;

	private DatePickerFragmentDialog DatePickerFrag;
	private TimePickerFragmentDialog TimePickerFrag;
	private QuitDialog QuitFrag;
	private IncrementDialog IncrementFrag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate and setContentView so the layout
		// inflates with it; any value other than System or Light falls through to the dark theme.
		appPrefs = new Preferences(this);
		if (appPrefs.getCurrentAppTheme().equals("System")) {
			setTheme(R.style.AppThemeDayNight);
		} else if (appPrefs.getCurrentAppTheme().equals("Light")) {
			setTheme(R.style.AppTheme);
		} else {
			setTheme(R.style.AppThemeDark);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.strengthedit);

		mContext = this;
		dbHelper = new MySQLiteHelper(this);
		mHandler = new Handler();

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Ads are loaded only for the unpaid version; otherwise their container is hidden.
		if (!appPrefs.isPaid()) {
			myAds = new Ads(this);
			myAds.loadAds(findViewById(R.id.adViewContainer),
					findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
		} else {
			View adViewContainer = (View) findViewById(R.id.adViewLayout);
			adViewContainer.setVisibility(View.GONE);
		}
		if (appPrefs.getKeepScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		Bundle extras = getIntent().getExtras();
		// Without extras the method stops here, before any view or set list is bound.
		if (extras == null) {
			return;
		}

		summaryEdit = extras.getBoolean("summaryEdit", false);

		mId = extras.getString("id");
		mDate = extras.getString("date");
		mName = extras.getString("name");
		completedSets = (ArrayList<String[]>) extras.getSerializable("sets");
		// New arrays rather than the received ones, so later edits to completedSets, including row
		// ids written in place on save, leave this snapshot at its starting values.
		originalSets = new ArrayList<String[]>();
		for (int i = 0; i < completedSets.size(); i++) {
			originalSets.add(new String[] { completedSets.get(i)[0],
					completedSets.get(i)[1] });
			Log.d(TAG, "set: " + i + " reps: " + completedSets.get(i)[0]
					+ " weight: " + completedSets.get(i)[1]);
		}
		mNotes = extras.getString("notes");
		// Defaults to an empty string so isChanged can call equals on it even when no notes extra
		// was sent.
		originalNotes = extras.getString("notes", "");
		// Position is read only for a non-summary edit, and sent back so the caller can place the
		// updated entry.
		if (!summaryEdit) {
			position = extras.getInt("position");
		}
		deletedSets = new ArrayList<>();
		setTitle(mName);

		error = (LinearLayout) findViewById(R.id.error);
		errorText = (TextView) findViewById(R.id.errorText);
		setAdded = (LinearLayout) findViewById(R.id.setAdded);

		dateLayout = (LinearLayout) findViewById(R.id.dateLayout);
		timeLayout = (LinearLayout) findViewById(R.id.timeLayout);
		date = (TextView) findViewById(R.id.date);
		time = (TextView) findViewById(R.id.time);
		strengthSetDisplay = (TextView) findViewById(R.id.strengthSetDisplay);
		repButtonsLayout = (LinearLayout) findViewById(R.id.repButtonsLayout);
		addReps = (LinearLayout) findViewById(R.id.addReps);
		repsNumberOf = (EditText) findViewById(R.id.repsNumberOf);
		minusReps = (LinearLayout) findViewById(R.id.minusReps);
		repsWeight = (EditText) findViewById(R.id.repsWeight);
		repsWeightLayout = (TextInputLayout) findViewById(R.id.repsWeightLayout);
		weightButtonsLayout = (LinearLayout) findViewById(R.id.weightButtonsLayout);
		addWeight = (LinearLayout) findViewById(R.id.addWeight);
		minusWeight = (LinearLayout) findViewById(R.id.minusWeight);
		add = (LinearLayout) findViewById(R.id.add);
		notes = (EditText) findViewById(R.id.notes);
		completedSetsLayout = (LinearLayout) findViewById(R.id.completedSets);
		saveFAB = findViewById(R.id.saveFAB);

		if (!appPrefs.getIncrementButtonsOn()) {
			repButtonsLayout.setVisibility(View.GONE);
			weightButtonsLayout.setVisibility(View.GONE);
		}

		incrementByTenths = appPrefs.getIncrementByTenths();

		calendar = Calendar.getInstance();
		oldCalendar = Calendar.getInstance();

		// On a parse failure both calendars keep the current time and the error is only printed.
		try {
			calendar.setTime(datetimeFormat.parse(mDate));
			oldCalendar.setTime(datetimeFormat.parse(mDate));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		isStandard = appPrefs.isStandard();

		if (isStandard) {
			weightLabelString = "lb";
			repsWeightLayout.setHint("WEIGHT (" + weightLabelString
					+ ")");
		} else {
			weightLabelString = "kg";
			repsWeightLayout.setHint("WEIGHT (" + weightLabelString
					+ ")");
		}

		// Shown in the device's own date and time formats; the stored formats are applied only on
		// save.
		date.setText(DateFormat
				.getDateFormat(mContext).format(calendar.getTime()));
		time.setText(DateFormat
				.getTimeFormat(mContext).format(calendar.getTime()));
		notes.setText(mNotes);
		

		dateLayout.setOnClickListener(mDateClickListener);
		timeLayout.setOnClickListener(mTimeClickListener);

		dateLayout.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mContext, "Change date", Toast.LENGTH_SHORT)
						.show();
				return true;
			}

		});

		timeLayout.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mContext, "Change time", Toast.LENGTH_SHORT)
						.show();
				return true;
			}

		});
		

		addReps.setOnTouchListener(addRepsOnTouchListener);
		minusReps.setOnTouchListener(minusRepsOnTouchListener);
		addWeight.setOnTouchListener(addWeightOnTouchListener);
		minusWeight.setOnTouchListener(minusWeightOnTouchListener);

		// Builds one row per set with a separator line before every row but the first, so set i
		// lands at child index 2*i. The row id is set to i so the long-press handler can find the
		// matching completedSets entry. A weight of "0" is shown as "-".
		for (int i = 0; i < completedSets.size(); i++) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (i > 0) {
				LinearLayout line = (LinearLayout) inflater.inflate(
						R.layout.line, completedSetsLayout, false);
				completedSetsLayout.addView(line);
			}
			LinearLayout completedSet = (LinearLayout) inflater.inflate(
					R.layout.strengthsetslistview, completedSetsLayout, false);
			TextView setLabel = (TextView) completedSet.findViewById(R.id.sets);
			TextView reps = (TextView) completedSet.findViewById(R.id.reps);
			TextView weight = (TextView) completedSet.findViewById(R.id.weight);
			TextView weightLabel = (TextView) completedSet
					.findViewById(R.id.weightLabel);

			setLabel.setText("SET " + (i + 1));
			reps.setText(completedSets.get(i)[0]);
			String weightString = completedSets.get(i)[1];
			if (weightString.equalsIgnoreCase("0")) {
				weightString = "-";
			}
			weight.setText(weightString);

			weightLabel.setText(weightLabelString);

			completedSet.setId(i);
			completedSet.setClickable(true);
			completedSet.setOnLongClickListener(completedSetsLongClickListener);

			completedSetsLayout.addView(completedSet);
		}

		// The entry area is labelled with the number the next added set will get.
		strengthSetDisplay.setText("SET " + (completedSets.size() + 1));

		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reps must be entered. A weight of just "." is rejected, while an empty weight is
				// accepted and shown as "-".
				if (repsNumberOf.getText().toString().length() < 1) {
					errorText.setText("Enter number of reps");

					// load the animation
					Animation slideDown = AnimationUtils.loadAnimation(mContext,
							R.anim.slidedown);
					// The banner slides down over 500 ms. When that ends, the slide-up waits 3000
					// ms, runs 500 ms and then hides the banner, so it is on screen about 4 s in
					// all.
					slideDown.setDuration(500);
					final Animation slideUp = AnimationUtils.loadAnimation(
							mContext, R.anim.slideup);
					slideUp.setAnimationListener(new AnimationListener() {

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

					slideDown.setAnimationListener(new AnimationListener() {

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

					// set visible
					error.setVisibility(View.VISIBLE);
					// start the animation
					error.startAnimation(slideDown);
				} else if (repsWeight.getText().toString().equals(".")) {
					errorText.setText("Enter valid weight");

					// load the animation
					Animation slideDown = AnimationUtils.loadAnimation(mContext,
							R.anim.slidedown);
					slideDown.setDuration(500);
					final Animation slideUp = AnimationUtils.loadAnimation(
							mContext, R.anim.slideup);
					slideUp.setAnimationListener(new AnimationListener() {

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

					slideDown.setAnimationListener(new AnimationListener() {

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

					// set visible
					error.setVisibility(View.VISIBLE);
					// start the animation
					error.startAnimation(slideDown);
				} else {
					// Row id and label use the list size before the add. With three sets, the new
					// row gets id 3 and label "SET 4", and it lands at child index 6 after its
					// separator at 5.
					LayoutInflater inflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if (completedSets.size() > 0) {
						LinearLayout line = (LinearLayout) inflater.inflate(
								R.layout.line, completedSetsLayout, false);
						completedSetsLayout.addView(line);
					}
					LinearLayout completedSet = (LinearLayout) inflater
							.inflate(R.layout.strengthsetslistview,
									completedSetsLayout, false);
					TextView setLabel = (TextView) completedSet
							.findViewById(R.id.sets);
					TextView reps = (TextView) completedSet
							.findViewById(R.id.reps);
					TextView weight = (TextView) completedSet
							.findViewById(R.id.weight);
					TextView weightLabel = (TextView) completedSet
							.findViewById(R.id.weightLabel);

					setLabel.setText("SET " + (completedSets.size() + 1));
					reps.setText(repsNumberOf.getText().toString());
					String weightString = repsWeight.getText().toString();
					if (weightString.equalsIgnoreCase("0")
							|| weightString.length() < 1) {
						weightString = "-";
					}
					weight.setText(weightString);

					weightLabel.setText(weightLabelString);

					completedSet.setId(completedSets.size());
					completedSet.setClickable(true);
					completedSet
							.setOnLongClickListener(completedSetsLongClickListener);

					completedSetsLayout.addView(completedSet);

					// The raw weight text is stored, possibly empty, with row id "-1" so the save
					// task inserts it; an empty weight is written as "0" then.
					completedSets.add(new String[] { repsNumberOf.getText()
							.toString(), repsWeight.getText().toString(), "-1" });

					strengthSetDisplay.setText("SET "
							+ (completedSets.size() + 1));

					// load the animation
					Animation slideDown = AnimationUtils.loadAnimation(mContext,
							R.anim.slidedown);
					slideDown.setDuration(500);
					final Animation slideUp = AnimationUtils.loadAnimation(
							mContext, R.anim.slideup);
					slideUp.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							setAdded.setVisibility(View.GONE);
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

					slideDown.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							setAdded.startAnimation(slideUp);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}

					});

					// set visible
					setAdded.setVisibility(View.VISIBLE);
					// start the animation
					setAdded.startAnimation(slideDown);

				}
			}
		});
		add.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mContext, "Add set", Toast.LENGTH_SHORT)
						.show();
				return true;
			}
		});
		
		// The increment help dialog opens on every start while both preferences are on.
		if (appPrefs.getShowIncrementDialog() && appPrefs.getIncrementButtonsOn()) {
			FragmentManager fm = getFragmentManager();
			IncrementFrag = IncrementDialog.newInstance();
			IncrementFrag.show(fm, "IncrementDialog");
		}
		
		saveFAB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new saveStrength().execute();
			}
		});

		// onActivityResult puts this extra into the intent before recreate(), so the flag survives
		// the restart.
		if (extras.containsKey("themeChange")) {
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Ads are reloaded to fit the new screen configuration; myAds exists only in the unpaid
		// case, matching onCreate.
		if (!appPrefs.isPaid()) {
			myAds.reloadAds(findViewById(R.id.adViewContainer),
					findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
		} else {
			View adViewContainer = (View) findViewById(R.id.adViewLayout);
			adViewContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.strength, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			Intent settingsActivity = new Intent(mContext, Settings.class);
			// Request code 200 is matched in onActivityResult to apply changed settings.
			startActivityForResult(settingsActivity, 200);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// settingsReturn applies the new preferences first. A theme change is written into this
		// activity's own intent before recreate(), so the new instance reads it back at the end of
		// onCreate and keeps passing it to the caller.
		if (requestCode == 200 && resultCode == RESULT_OK) {
			Bundle extras = intent.getExtras();
			settingsReturn();
			if (extras != null) {
				if (extras.containsKey("themeChange")) {
					themeChange = extras.getBoolean("themeChange", false);
					getIntent().putExtra("themeChange", themeChange);
					recreate();
				}
			}
		}
	}

	private View.OnClickListener mDateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDateDialog();
		}
	};

	/**
	 * Opens the date picker seeded with calendar. The callback sets only year, month and day, so
	 * the chosen hour and minute stay as they were.
	 */
	public void showDateDialog() {
		FragmentManager fm = getFragmentManager();
		DatePickerFrag = DatePickerFragmentDialog.newInstance(
				new DateDialogFragmentListener() {

					@Override
					public void updateChangedDate(int year, int month,
							int dayOfMonth) {
						calendar.set(year, month, dayOfMonth);

						date.setText(DateFormat
								.getDateFormat(mContext).format(
										calendar.getTime()));

					}

				}, calendar);
		DatePickerFrag.show(fm, "DateDialogFragment");
	}

	private View.OnClickListener mTimeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showTimeDialog();
		}
	};

	/**
	 * The time callback sets only hour and minute, leaving the chosen date in calendar untouched.
	 */
	public void showTimeDialog() {
		FragmentManager fm = getFragmentManager();
		TimePickerFrag = TimePickerFragmentDialog.newInstance(
				new TimeDialogFragmentListener() {

					@Override
					public void updateChangedTime(int hours, int minutes) {
						calendar.set(Calendar.HOUR_OF_DAY, hours);
						calendar.set(Calendar.MINUTE, minutes);

						time.setText(DateFormat
								.getTimeFormat(mContext)
								.format(calendar.getTime()));
					}
				}, calendar);

		TimePickerFrag.show(fm, "DateDialogFragment");
	}

	/**
	 * Long-press on a set row opens the options dialog for the set at index v.getId(). Its
	 * callbacks change the row views and completedSets together, so row i stays at child 2*i with
	 * id i.
	 */
	private View.OnLongClickListener completedSetsLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			FragmentManager fm = getFragmentManager();
			SetOptionsFag = StrengthSetOptionsDialog.newInstance(
					new SetDialogFragmentListener() {

						@Override
						public void updateSet(String reps, String weightString,
								String id, int viewId) {
							Log.d(TAG, "return set: " + viewId + " reps: "
									+ reps + " weight: " + weightString);

							// Set row viewId sits at child 2*viewId because a separator line
							// precedes each row after the first.
							LinearLayout completedSet = (LinearLayout) completedSetsLayout
									.getChildAt(viewId * 2);
							TextView repsTxtView = (TextView) completedSet
									.findViewById(R.id.reps);
							TextView weightTxtView = (TextView) completedSet
									.findViewById(R.id.weight);

							repsTxtView.setText(reps);
							Log.d(TAG, "weight: (" + weightString + ")");
							// An empty or "0" weight is stored as "0" and shown as "-"; any other
							// text is stored and shown as entered. The third element is carried
							// over so the save task updates the existing row rather than
							// inserting.
							String weightTemp = "0";
							if (!weightString.equalsIgnoreCase("0")
									&& weightString.length() >= 1
									&& weightString != null) {
								weightTemp = weightString;
							} else {
								Log.d(TAG, "no weight or weight is 0");
								Log.d(TAG, "weight set to: " + weightTemp);
								weightString = "-";
							}
							weightTxtView.setText(weightString);

							String[] tempSet = { reps, weightTemp,
									completedSets.get(viewId)[2] };
							completedSets.remove(viewId);
							completedSets.add(viewId, tempSet);

						}

						@Override
						public void deleteSet(int viewId) {
							// With three sets, deleting viewId 1 from [S0, line, S1, line, S2]
							// removes child 2, then child 1, leaving [S0, line, S2]. Deleting
							// viewId 0 removes child 0 twice, dropping the first row and the
							// separator after it. A lone set leaves no separator to remove.
							int id = viewId * 2;
							completedSetsLayout.removeViewAt(id);
							if (viewId > 0) {
								completedSetsLayout.removeViewAt(id - 1);
							} else if (completedSets.size() > 1) {
								completedSetsLayout.removeViewAt(id);
							}

							// The row id is queued for deletion on save; a "-1" id is skipped
							// there because that set was never written.
							deletedSets.add(completedSets.get(viewId)[2]);

							completedSets.remove(viewId);

							// Renumbers only the rows after the removed one, stepping over
							// separators, so both label and id again equal the index in
							// completedSets.
							for (int j = id; j < completedSetsLayout
									.getChildCount(); j = j + 2) {
								LinearLayout view = (LinearLayout) completedSetsLayout
										.getChildAt(j);
								TextView setLabelView = (TextView) view
										.findViewById(R.id.sets);
								setLabelView.setText("SET " + ((j / 2) + 1));
								view.setId(j / 2);
							}

							strengthSetDisplay.setText("SET "
									+ (completedSets.size() + 1));
						}
					}, completedSets.get(v.getId()), v.getId());

			SetOptionsFag.show(fm, "DateDialogFragment");

			return false;
		}

	};

	/**
	 * Handles one press of the plus-reps button. On down it loads reps from the field and starts
	 * the repeat after 5 ms; on up, cancel, or a move outside the button, it stops. Returning true
	 * keeps the rest of the gesture coming to this listener.
	 */
	public OnTouchListener addRepsOnTouchListener = new OnTouchListener() {

		private Rect rect;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				v.setPressed(true);
				// The bounds are in the parent's coordinates, so the move check adds the button's
				// left and top to the event's view-relative x and y.
				rect = new Rect(addReps.getLeft(), addReps.getTop(),
						addReps.getRight(), addReps.getBottom());
				counter = 0;

				String repsString = repsNumberOf.getText().toString();

				if (repsString.length() > 0) {
					reps = Integer.parseInt(repsString);
				} else {
					reps = 0;
				}

				mDown = true;
				mHandler.postDelayed(mIncrementRepsRunnable, 5);
			}
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {

				v.setPressed(false);
				// Reports the finished press as a click, as Android expects from touch listeners
				// that consume the gesture.
				v.performClick();
				mDown = false;
				mHandler.removeCallbacks(mIncrementRepsRunnable);
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {

				if (!rect.contains(
						addReps.getLeft() + (int) event.getX(),
						addReps.getTop() + (int) event.getY())) {
					v.setPressed(false);
					mDown = false;
					mHandler.removeCallbacks(mIncrementRepsRunnable);
				}
			}
			return true;
		}
	};

	/**
	 * Adds one rep per step and reschedules itself while mDown holds: 300 ms between the first
	 * steps, 75 ms once counter passes 4, and 25 ms once it passes 14. Holding from 8, the first
	 * four steps give 9 to 12 at the slow pace, then steps speed up.
	 */
	private final Runnable mIncrementRepsRunnable = new Runnable() {

		public void run() {
			if (mDown) {
				counter++;
				reps = reps + increment;
				repsNumberOf.setText(Integer.toString(reps));
				if (counter > 14) {
					mHandler.postDelayed(this, 25);
				} else if (counter > 4) {
					mHandler.postDelayed(this, 75);
				} else {
					mHandler.postDelayed(this, 300);
				}
			}
		}
	};

	public OnTouchListener minusRepsOnTouchListener = new OnTouchListener() {

		private Rect rect;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				v.setPressed(true);
				rect = new Rect(minusReps.getLeft(), minusReps.getTop(),
						minusReps.getRight(), minusReps.getBottom());
				counter = 0;

				String repsString = repsNumberOf.getText().toString();

				if (repsString.length() > 0) {
					reps = Integer.parseInt(repsString);
				} else {
					reps = 0;
				}

				mDown = true;
				mHandler.postDelayed(mDecrementRepsRunnable, 5);
			}
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {

				v.setPressed(false);
				v.performClick();
				mDown = false;
				mHandler.removeCallbacks(mDecrementRepsRunnable);
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {

				if (!rect.contains(
						minusReps.getLeft() + (int) event.getX(),
						minusReps.getTop() + (int) event.getY())) {
					v.setPressed(false);
					mDown = false;
					mHandler.removeCallbacks(mDecrementRepsRunnable);
				}
			}
			return true;
		}
	};

	/**
	 * Same timing as the add runnable, but subtracts and clamps at 0, so holding at 0 keeps
	 * writing 0.
	 */
	private final Runnable mDecrementRepsRunnable = new Runnable() {

		public void run() {
			if (mDown) {
				counter++;
				reps = reps - increment;
				if (reps < 0) {
					reps = 0;
				}
				repsNumberOf.setText(Integer.toString(reps));
				if (counter > 14) {
					mHandler.postDelayed(this, 25);
				} else if (counter > 4) {
					mHandler.postDelayed(this, 75);
				} else {
					mHandler.postDelayed(this, 300);
				}
			}
		}
	};

	/**
	 * Same gesture handling as the reps buttons; weight text that is empty or not a number starts
	 * from 0.
	 */
	public OnTouchListener addWeightOnTouchListener = new OnTouchListener() {

		private Rect rect;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				v.setPressed(true);
				rect = new Rect(addWeight.getLeft(), addWeight.getTop(),
						addWeight.getRight(), addWeight.getBottom());
				counter = 0;

				String weightString = repsWeight.getText().toString();

				if (weightString.length() > 0) {
					try {
						weight = Double.parseDouble(weightString);
					} catch (NumberFormatException e) {
						weight = 0;
					}
				} else {
					weight = 0;
				}

				mDown = true;
				mHandler.postDelayed(mIncrementWeightRunnable, 5);
			}
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {

				v.setPressed(false);
				v.performClick();
				mDown = false;
				mHandler.removeCallbacks(mIncrementWeightRunnable);
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {

				if (!rect.contains(
						addWeight.getLeft() + (int) event.getX(),
						addWeight.getTop() + (int) event.getY())) {
					v.setPressed(false);
					mDown = false;
					mHandler.removeCallbacks(mIncrementWeightRunnable);
				}
			}
			return true;
		}
	};

	/**
	 * With tenths on, the first 10 steps add 0.1 and later ones 1.0; with tenths off, every step
	 * is 1.0. The delay drops to 5 ms after 39 steps. Holding from 20 with tenths on gives 20.1 up
	 * to 21.0 after 10 steps, then 22.0 and 23.0.
	 */
	private final Runnable mIncrementWeightRunnable = new Runnable() {

		public void run() {
			if (mDown) {
				counter++;
				if (counter < 11 && incrementByTenths) {
					weight = weight + (incrementWeight);
				} else {
					weight = weight + (incrementWeight * 10);
				}

				// One decimal with Locale.US, so the field always gets a point that
				// Double.parseDouble reads back on the next press. Accumulated rounding such as
				// 20.299999 is also shown as 20.3.
				repsWeight.setText(String.format(Locale.US, "%.1f", weight));
				if (counter > 39) {
					mHandler.postDelayed(this, 5);
				} else if (counter > 14) {
					mHandler.postDelayed(this, 25);
				} else if (counter > 4) {
					mHandler.postDelayed(this, 75);
				} else {
					mHandler.postDelayed(this, 300);
				}
			}
		}
	};

	public OnTouchListener minusWeightOnTouchListener = new OnTouchListener() {

		private Rect rect;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				v.setPressed(true);
				rect = new Rect(minusWeight.getLeft(), minusWeight.getTop(),
						minusWeight.getRight(), minusWeight.getBottom());
				counter = 0;

				String weightString = repsWeight.getText().toString();

				if (weightString.length() > 0) {
					try {
						weight = Double.parseDouble(weightString);
					} catch (NumberFormatException e) {
						weight = 0;
					}
				} else {
					weight = 0;
				}

				mDown = true;
				mHandler.postDelayed(mDecrementWeightRunnable, 5);
			}
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {

				v.setPressed(false);
				v.performClick();
				mDown = false;
				mHandler.removeCallbacks(mDecrementWeightRunnable);
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {

				if (!rect.contains(
						minusWeight.getLeft() + (int) event.getX(),
						minusWeight.getTop() + (int) event.getY())) {
					v.setPressed(false);
					mDown = false;
					mHandler.removeCallbacks(mDecrementWeightRunnable);
				}
			}
			return true;
		}
	};

	/**
	 * Mirrors the add-weight runnable but subtracts, clamped at 0.
	 */
	private final Runnable mDecrementWeightRunnable = new Runnable() {

		public void run() {
			if (mDown) {

				counter++;
				if (counter < 11 && incrementByTenths) {
					weight = weight - (incrementWeight);
				} else {
					weight = weight - (incrementWeight * 10);
				}

				if (weight < 0) {
					weight = 0;
				}

				repsWeight.setText(String.format(Locale.US, "%.1f", weight));
				if (counter > 39) {
					mHandler.postDelayed(this, 5);
				} else if (counter > 14) {
					mHandler.postDelayed(this, 25);
				} else if (counter > 4) {
					mHandler.postDelayed(this, 75);
				} else {
					mHandler.postDelayed(this, 300);
				}
			}
		}
	};

	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Opens a writable database when none is held yet or the held one has been closed.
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
	 * Relabels rows only when the unit preference actually changed. Increment-button visibility
	 * and the tenths mode are reapplied every time.
	 */
	public void settingsReturn() {

		if (isStandard != appPrefs.isStandard()) {

			isStandard = appPrefs.isStandard();

			if (isStandard) {
				weightLabelString = "LB";
				repsWeightLayout.setHint("WEIGHT (" + weightLabelString
						+ ")");
			} else {
				weightLabelString = "KG";
				repsWeightLayout.setHint("WEIGHT (" + weightLabelString
						+ ")");
			}

			// set rows sit at even child indices, separator lines in between
			for (int i = 0; i < completedSetsLayout.getChildCount(); i += 2) {
				LinearLayout child = (LinearLayout) completedSetsLayout
						.getChildAt(i);
				TextView weightLabel = (TextView) child
						.findViewById(R.id.weightLabel);
				weightLabel.setText(weightLabelString);
				child.setId(i / 2);
			}
		}

		if (!appPrefs.getIncrementButtonsOn()) {
			repButtonsLayout.setVisibility(View.GONE);
			weightButtonsLayout.setVisibility(View.GONE);
		} else {
			repButtonsLayout.setVisibility(View.VISIBLE);
			weightButtonsLayout.setVisibility(View.VISIBLE);
		}

		incrementByTenths = appPrefs.getIncrementByTenths();
	}

	/**
	 * Reports a change when any of year, month, day, hour or minute differs from the start.
	 * Otherwise it checks the notes text, then the set count, then each set's reps and weight
	 * strings in order. Row ids are not compared.
	 */
	private boolean isChanged() {
		if (oldCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
				&& oldCalendar.get(Calendar.MONTH) == calendar
						.get(Calendar.MONTH)
				&& oldCalendar.get(Calendar.DAY_OF_MONTH) == calendar
						.get(Calendar.DAY_OF_MONTH)
				&& oldCalendar.get(Calendar.HOUR_OF_DAY) == calendar
						.get(Calendar.HOUR_OF_DAY)
				&& oldCalendar.get(Calendar.MINUTE) == calendar
						.get(Calendar.MINUTE)) {
			String oldNotes = originalNotes;
			String newNotes = notes.getText().toString();
			if (!oldNotes.equals(newNotes)) {
				return true;
			} else {
				if (originalSets.size() != completedSets.size()) {
					return true;
				} else {
					for (int i = 0; i < originalSets.size(); i++) {
						if (!originalSets.get(i)[0].equals(completedSets.get(i)[0])) {
							return true;
						}
						if (!originalSets.get(i)[1].equals(completedSets.get(i)[1])) {
							return true;
						}
					}
				}
				return false;
			}
		} else {
			return true;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed in every case. Unchanged edits finish at once with RESULT_OK; changed
		// ones ask first through the quit dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isChanged()) {
				FragmentManager fm = getFragmentManager();
				QuitFrag = QuitDialog.newInstance(new QuitDialogFragmentListener() {

					@Override
					public void saveMethod(boolean updateMainGraph) {
						new saveStrength().execute();
					}

					@Override
					public void cancelMethod(boolean updateMainGraph) {
						// With updateMainGraph false, the dialog closes and the activity stays
						// open.
						if (updateMainGraph) {
							Intent data = new Intent();
							if (themeChange) {
								data.putExtra("themeChange", themeChange);
							}
							setResult(RESULT_OK, data);
							finish();
						}
					}

				});
				QuitFrag.show(fm, "QuitFragmentDialog");
			} else {
				Intent data = new Intent();
				if (themeChange) {
					data.putExtra("themeChange", themeChange);
				}
				setResult(RESULT_OK, data);
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Writes the edit to the database off the UI thread, then finishes with a result or shows the
	 * error banner. Each run is a new instance started by the save button or the quit dialog.
	 */
	private class saveStrength extends AsyncTask<Void, Void, String> {
		private boolean noValidData;
		private boolean isEmpty;
		private String notesValue;
		private String strDate;
		private String strTime;

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot interact while the write runs; it is dismissed in
			// the error branch or in onDestroy.
			dialog = new ProgressDialog(mContext, R.style.GenericProgressIndicatorDialog);
			dialog.setCancelable(false);
			IndeterminateCircularProgressDrawable indeterminateCircularProgressDrawable = new IndeterminateCircularProgressDrawable(mContext);
			dialog.setIndeterminateDrawable(indeterminateCircularProgressDrawable);
			dialog.show();

			// Notes text is read here on the UI thread, since doInBackground runs off it.
			notesValue = notes.getText().toString();
		}

		@Override
		protected String doInBackground(Void... params) {

			noValidData = false;

			isEmpty = true; // check if at least 1 set is completed
			// A set counts only when its reps text parses to more than 0. A list of only empty or
			// zero-rep sets writes nothing and leads to the error banner.
			for (int i = 0; i < completedSets.size(); i++) {
				String temp = completedSets.get(i)[0];
				if (temp.length() != 0) {
					if (Integer.parseInt(temp) > 0) {
						isEmpty = false;
						break;
					}
				}
			}

			if (!isEmpty) {
				open();

				// update the workout's date, time and notes
				strDate = dateFormat.format(calendar.getTime());
				strTime = timeFormat.format(calendar.getTime());
				checkDBForOpen();
				ContentValues values = new ContentValues();
				values.put("date", strDate);
				values.put("time", strTime);
				values.put("comment", notesValue.trim());

				database.update("workouts", values, "id = " + mId, null);

				// insert new reps, update existing ones
				for (int i = 0; i < completedSets.size(); i++) {
					String repsValue = completedSets.get(i)[0];
					String weightValue = completedSets.get(i)[1];
					// A saved set whose reps were cleared or set to 0 is deleted and marked unsaved,
					// so it is left out like a new one and inserted again if its reps are raised.
					if ((repsValue.length() == 0 || Integer.parseInt(repsValue) <= 0)
							&& !completedSets.get(i)[2].equalsIgnoreCase("-1")) {
						checkDBForOpen();
						database.delete("reps", "id = ?", new String[] { completedSets.get(i)[2] });
						completedSets.get(i)[2] = "-1";
					}
					if (repsValue.length() != 0) {
						if (Integer.parseInt(repsValue) > 0) {
							// Unsaved sets are inserted with "0" for an empty weight.
							// last_insert_rowid then supplies the new id, written into the set so
							// a later save in the same session updates that row instead of
							// inserting a copy.
							if (completedSets.get(i)[2].equalsIgnoreCase("-1")) {
								if (weightValue.length() != 0) {
									checkDBForOpen();
									database.execSQL("INSERT INTO reps (date_id, weight, rep) VALUES (?, ?, ?);",
											new Object[] { mId, weightValue, repsValue });
								} else {
									checkDBForOpen();
									database.execSQL("INSERT INTO reps (date_id, weight, rep) VALUES (?, ?, ?);",
											new Object[] { mId, "0", repsValue });
								}

								checkDBForOpen();
								Cursor cursor2 = database.rawQuery(
										"SELECT last_insert_rowid()", null);
								if (cursor2.moveToFirst()) {
									completedSets.get(i)[2] = cursor2
											.getString(0);
								}
								cursor2.close();
							} else {
								// A set that already has a row id gets its weight and reps
								// overwritten in place.
								ContentValues repValues = new ContentValues();
								if (repsValue.length() != 0) {
									repValues.put("weight", weightValue);
								} else {
									repValues.put("weight", "");
								}
								repValues.put("rep", repsValue);

								checkDBForOpen();
								database.update("reps", repValues, "id = "
										+ completedSets.get(i)[2], null);
							}
						}
					}
				}
				// Rows removed through the delete option are dropped after the inserts and
				// updates, and only when at least one set is valid.
				for (int i = 0; i < deletedSets.size(); i++) {
					if (!deletedSets.get(i).equals("-1")) {
						checkDBForOpen();
						database.delete("reps",
								"id = " + deletedSets.get(i) + "", null);
					}
				}

				close();
			} else {
				noValidData = true;
			}

			return "Finished";
		}

		@Override
		protected void onPostExecute(final String success) {
			// The progress dialog is dismissed only in this branch, since the activity stays open
			// to show the banner.
			if (noValidData) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				errorText.setText("Complete at least one set");

				// load the animation
				Animation slideDown = AnimationUtils.loadAnimation(mContext,
						R.anim.slidedown);
				slideDown.setDuration(500);
				final Animation slideUp = AnimationUtils
						.loadAnimation(mContext, R.anim.slideup);
				slideUp.setAnimationListener(new AnimationListener() {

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

				slideDown.setAnimationListener(new AnimationListener() {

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

				// set visible
				error.setVisibility(View.VISIBLE);
				// start the animation
				error.startAnimation(slideDown);
			} else {

				// A summary caller gets only an update flag and reloads for itself.
				if (summaryEdit) {
					Intent data = new Intent();
					data.putExtra("update", true);
					if (themeChange) {
						data.putExtra("themeChange", true);
					}
					setResult(RESULT_OK, data);
					finish();
				} else {
					// Other callers get the updated values directly: display date and time, the
					// set list with any new row ids, the notes, and dateTime in the "yyyy-MM-dd
					// HH:mm" form parsed in onCreate.
					Intent data = new Intent();
					data.putExtra("isStrength", true);
					data.putExtra("position", position);
					data.putExtra("date",
							dateHistoryFormat.format(calendar.getTime()));
					data.putExtra(
							"time",
							DateFormat.getTimeFormat(mContext).format(calendar.getTime()));
					data.putExtra("sets", completedSets);
					data.putExtra("notes", notes.getText().toString());
					data.putExtra("dateTime", strDate + " " + strTime);
					if (themeChange) {
						data.putExtra("themeChange", true);
					}

					setResult(RESULT_OK, data);
					finish();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Dismissing here keeps the progress dialog from outliving the activity after a successful
		// save calls finish().
		if (dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
