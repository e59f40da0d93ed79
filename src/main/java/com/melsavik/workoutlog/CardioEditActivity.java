/*
 * Lets the user edit one logged cardio entry and saves the changes to two database tables. The
 * entry's values arrive as intent extras, fill editable fields and date and time pickers, and are
 * also kept as a baseline. On save, an AsyncTask reads and parses the fields on the UI thread in
 * onPreExecute. It then checks them and updates the workouts row (date, time, notes) and the
 * cardio row (duration, distance, heart rate, calories), both keyed by the entry id, and finishes
 * with a result intent. The back key compares the inputs with the baseline and offers a quit
 * dialog when they differ.
 */
package com.melsavik.workoutlog;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

public class CardioEditActivity extends AppCompatActivity {

	private Context mContext;
	/**
	 * datetimeFormat parses the incoming "date" extra. dateFormat and timeFormat produce the
	 * stored date and time columns. dateHistoryFormat formats the date handed back to the list
	 * caller.
	 */
	private SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()), dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()), timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault()), dateHistoryFormat = new SimpleDateFormat("EEEE, MMM dd yyyy", Locale.getDefault());
	/**
	 * The m-prefixed strings fill the fields; the original-prefixed copies never change after
	 * onCreate and are what isChanged compares the current text against.
	 */
	private String mDate, mHr, mMin, mSec, mDistance, mHeart, mCalories, mName, mId, originalHr, originalMin, originalSec, originalDistance, originalHeart, originalCalories, mNotes, originalNotes;
	private DatePickerFragmentDialog DatePickerFrag;
	private TimePickerFragmentDialog TimePickerFrag;
	private QuitDialog QuitFrag;
	private TextView date, time, errorText;
	private LinearLayout dateLayout, timeLayout, error;
	private EditText notes, cardioTimeHour, cardioTimeMinute, cardioTimeSecond, cardioDistance, cardioHeart, cardioCalories;
	private TextInputLayout cardioDistanceTextInputLayout;
	/**
	 * summaryEdit selects which result intent the save builds. isStandard remembers the unit
	 * system the distance hint currently shows, so settingsReturn can act only on a change.
	 */
	private boolean summaryEdit, isStandard;
	/**
	 * calendar holds the edited date and time; oldCalendar keeps the loaded value so isChanged can
	 * tell whether the pickers moved it.
	 */
	private Calendar calendar, oldCalendar;
	private MySQLiteHelper dbHelper;
	/**
	 * Index supplied by the list caller, echoed back in the result only when summaryEdit is false.
	 */
	private int position;
	private SQLiteDatabase database;
	private ProgressDialog dialog;
	protected static Preferences appPrefs;
	private Ads myAds;
	private FloatingActionButton saveFAB;
	
	private String TAG = "SWL.CardioEditActivity";
	/**
	 * Set from the launching intent or from a settings result, and copied into every result intent
	 * this activity returns.
	 */
	private boolean themeChange = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

		// The theme must be set before super.onCreate and setContentView so the views inflate with
		// it; "System" picks day/night, "Light" the light theme, and any other value the dark one.
		appPrefs = new Preferences(this);
		String currentTheme = appPrefs.getCurrentAppTheme();
		if (currentTheme.equals("System")) setTheme(R.style.AppThemeDayNight);
		else if (currentTheme.equals("Light"))	setTheme(R.style.AppTheme);
		else setTheme(R.style.AppThemeDark); // Default theme will be dark
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cardioedit);
		mContext = this;
		dbHelper = new MySQLiteHelper(mContext);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Ads load only for unpaid users; for paid users the whole ad layout is hidden.
		if (!appPrefs.isPaid()) {
			// Create Ads
			myAds = new Ads(this);
			LinearLayout mAdView = findViewById(R.id.adViewContainer);
			TextView adText = findViewById(R.id.adViewText);
			Display mDisplay = getWindowManager().getDefaultDisplay();
			myAds.loadAds(mAdView, adText, mDisplay);
		}
		else ((LinearLayout) findViewById(R.id.adViewLayout)).setVisibility(View.GONE);

		// Keep Screen On
		if (appPrefs.getKeepScreenOn()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Need to initialize the data
		Bundle curBundle = getIntent().getExtras();
		// Without extras, setup stops here: the fields stay unbound and no listeners are attached.
		if (curBundle == null) return;
		summaryEdit = curBundle.getBoolean("summaryEdit", false);
		mId = curBundle.getString("id");
		mDate = curBundle.getString("date");
		mName = curBundle.getString("name");
		// Each value is read twice: once into the working field and once into the fixed baseline
		// used by isChanged.
		mHr = curBundle.getString("hr");originalHr = curBundle.getString("hr");
		mMin = curBundle.getString("min");originalMin = curBundle.getString("min");
		mSec = curBundle.getString("sec");originalSec = curBundle.getString("sec");
		mDistance = curBundle.getString("distance");originalDistance = curBundle.getString("distance");
		mHeart = curBundle.getString("heart");originalHeart = curBundle.getString("heart");
		mCalories = curBundle.getString("calories");originalCalories = curBundle.getString("calories");
		// Only the notes baseline defaults to "", so a missing notes extra compares equal to an
		// empty notes field.
		mNotes = curBundle.getString("notes");originalNotes = curBundle.getString("notes", "");
		if (!summaryEdit) {
			// position is read only on the list-edit path, because only that path sends it back.
			position = curBundle.getInt("position");
		}

		// Change the title to Exercise name
       	setTitle(mName);
        
        // Initialize the XML variables		
        error = (LinearLayout) findViewById(R.id.error);
		errorText = (TextView) findViewById(R.id.errorText);
		dateLayout = (LinearLayout) findViewById(R.id.dateLayout);
		timeLayout = (LinearLayout) findViewById(R.id.timeLayout);
		date = (TextView) findViewById(R.id.date);
		time = (TextView) findViewById(R.id.time);
		cardioTimeHour = (EditText) findViewById(R.id.cardioTimeHour);
		cardioTimeMinute = (EditText) findViewById(R.id.cardioTimeMinute);
		cardioTimeSecond = (EditText) findViewById(R.id.cardioTimeSecond);
		cardioDistanceTextInputLayout = (TextInputLayout) findViewById(R.id.cardioDistanceTextInputLayout);
		cardioDistance = (EditText) findViewById(R.id.cardioDistance);
		cardioHeart = (EditText) findViewById(R.id.cardioHeart);
		cardioCalories = (EditText) findViewById(R.id.cardioCalories);
		notes = (EditText) findViewById(R.id.notes);
        saveFAB = (FloatingActionButton) findViewById(R.id.saveFAB);

        
        // Set up the default entries
		if (isStandard = appPrefs.isStandard()) {
			cardioDistanceTextInputLayout.setHint("MI");
		}
		else {
			cardioDistanceTextInputLayout.setHint("KM");
		}


		// Set date and time
		calendar = Calendar.getInstance();
		oldCalendar = Calendar.getInstance();
		// Both calendars parse the same "yyyy-MM-dd HH:mm" string. On a parse failure the trace is
		// printed and both keep the moment they were created.
		try {
			calendar.setTime(datetimeFormat.parse(mDate));
			oldCalendar.setTime(datetimeFormat.parse(mDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The display uses the device's locale formats, while the stored columns use the fixed
		// patterns above.
		date.setText(DateFormat.getDateFormat(mContext).format(calendar.getTime()));
		time.setText(DateFormat.getTimeFormat(mContext).format(calendar.getTime()));
		cardioTimeHour.setText(mHr);
		cardioTimeMinute.setText(mMin);
		cardioTimeSecond.setText(mSec);
		cardioDistance.setText(mDistance);
		cardioHeart.setText(mHeart);
		cardioCalories.setText(mCalories);
        notes.setText(mNotes);

        // Add listeners
        dateLayout.setOnClickListener(mDateClickListener);
		timeLayout.setOnClickListener(mTimeClickListener);
		dateLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mContext, "Change date", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		timeLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mContext, "Change time", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		saveFAB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new saveCardio().execute();
			}
		});

		// Read last so that a flag written into this intent before recreate survives the rebuild.
		if (curBundle.containsKey("themeChange")) themeChange = curBundle.getBoolean("themeChange");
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
		// Ads are reloaded against the current display, so the ad container can be re-laid out for
		// the new configuration.
		if (!appPrefs.isPaid()) {
			LinearLayout mAdView = findViewById(R.id.adViewContainer);
			TextView adText = findViewById(R.id.adViewText);
			Display mDisplay = getWindowManager().getDefaultDisplay();
			myAds.reloadAds(mAdView, adText, mDisplay);
		}
		else ((LinearLayout) findViewById(R.id.adViewLayout)).setVisibility(View.GONE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cardio, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			Intent myIntent = new Intent(mContext, Settings.class);
			// Request code 200 is what onActivityResult matches to recognise the settings result.
			startActivityForResult(myIntent, 200);
    	}
		return super.onOptionsItemSelected(item);	
	}
	
	/* Result from calling activities */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Settings
		if (requestCode == 200 && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			// Runs before the theme check, so the distance hint follows a unit change even when
			// the theme did not change.
			settingsReturn();
			if (extras != null) {
				if (extras.containsKey("themeChange")) {
					themeChange = extras.getBoolean("themeChange", false);
					// The flag is written into this activity's own intent so that onCreate reads
					// it again after recreate rebuilds the screen with the new theme.
					getIntent().putExtra("themeChange", themeChange);
					recreate();
				}
			}
		}
	}

    // Date picker
    private OnClickListener mDateClickListener = new OnClickListener() {
      	@Override
      	public void onClick(View v) {
      		showDateDialog();
      	}
    };
    
    public void showDateDialog(){
		FragmentManager fragmentManager = getFragmentManager();
		// The current calendar is passed in so the dialog opens on it; the callback changes only
		// year, month and day and leaves the hour and minute as they were.
		DatePickerFrag = DatePickerFragmentDialog.newInstance(new Listeners.DateDialogFragmentListener() {			
			@Override
			public void updateChangedDate(int year, int month, int day) {
				calendar.set(year, month, day);
				date.setText(DateFormat.getDateFormat(mContext).format(calendar.getTime()));
			}
		}, calendar);
		DatePickerFrag.show(fragmentManager, "DateDialogFragment");
	} 
    
    // Time picker
    private OnClickListener mTimeClickListener = new OnClickListener() {
      	@Override
  		public void onClick(View v) {
      		showTimeDialog();
  		}
    };
  		
    public void showTimeDialog(){
		FragmentManager fragmentManager = getFragmentManager();
		TimePickerFrag = TimePickerFragmentDialog.newInstance(new Listeners.TimeDialogFragmentListener() {			
			@Override
			public void updateChangedTime(int hourOfDay, int minute) {
				// Only the hour and minute are set; seconds are left as they are, and isChanged
				// compares only down to the minute.
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				time.setText(DateFormat.getTimeFormat(mContext).format(calendar.getTime()));
			}
		}, calendar);
		TimePickerFrag.show(fragmentManager, "DateDialogFragment");
	} 

	private void open() throws SQLException{
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Reopens only when there is no database yet or the previous one was closed, e.g. after close
	 * at the end of an earlier save.
	 */
	private void checkDBForOpen(){
		if(database != null){ if(!database.isOpen()) open(); }
		else open();
	}

	/**
	 * Closes through the helper, which releases the database obtained from it; the next save opens
	 * it again.
	 */
	private void close(){
		dbHelper.close();
	}

	public void settingsReturn() {
		// Acts only when the preference differs from the remembered value, and the assignment
		// inside the inner condition updates that remembered value.
		if (isStandard != appPrefs.isStandard()) {
			if (isStandard = appPrefs.isStandard())  {
				cardioDistanceTextInputLayout.setHint("MI");
			}
			else {
				cardioDistanceTextInputLayout.setHint("KM");
			}
		}
	}

	/**
	 * Text is compared as strings, so an edit from "5" to "05" counts as a change even though the
	 * number is the same. Calendar fields are compared only from year down to minute.
	 */
	private boolean isChanged() {
		return (oldCalendar.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)
				|| oldCalendar.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)
				|| oldCalendar.get(Calendar.DAY_OF_MONTH) != calendar.get(Calendar.DAY_OF_MONTH)
				|| oldCalendar.get(Calendar.HOUR_OF_DAY) != calendar.get(Calendar.HOUR_OF_DAY)
				|| oldCalendar.get(Calendar.MINUTE) != calendar.get(Calendar.MINUTE)
				|| !originalHr.equals(cardioTimeHour.getText().toString())
				|| !originalMin.equals(cardioTimeMinute.getText().toString())
				|| !originalSec.equals(cardioTimeSecond.getText().toString())
				|| !originalDistance.equals(cardioDistance.getText().toString())
				|| !originalHeart.equals(cardioHeart.getText().toString())
				|| !originalCalories.equals(cardioCalories.getText().toString())
				|| !originalNotes.equals(notes.getText().toString()));
	}

	@SuppressLint("StaticFieldLeak")
	private class saveCardio extends AsyncTask<Void, Void, String> {
		String strDate, strTime, time;
		int cardioTimeHourValue = 0, cardioTimeMinuteValue = 0, cardioTimeSecondValue = 0, cardioHeartValue = 0;
		double cardioDistanceValue = 0, cardioCaloriesValue = 0;
		String notesValue = "";

		boolean noValidData;

		@Override
		protected void onPreExecute(){
			dialog = new ProgressDialog(mContext, R.style.GenericProgressIndicatorDialog);
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mContext));
			dialog.show();
			// A lone "." in distance or calories counts as empty. If every field is empty, all
			// values stay 0 and doInBackground sets noValidData. The dialog cannot be cancelled,
			// so the user cannot act while the save runs.
			if (cardioTimeHour.length() > 0 || cardioTimeMinute.length() > 0 || cardioTimeSecond.length() > 0 || (cardioDistance.length() > 0 && !cardioDistance.getText().toString().equals(".")) || cardioHeart.length() > 0 || (cardioCalories.length() > 0 && !cardioCalories.getText().toString().equals("."))) {
				strDate = dateFormat.format(calendar.getTime());
				strTime = timeFormat.format(calendar.getTime());
				try {
					if (cardioTimeHour.length() > 0) cardioTimeHourValue = Integer.parseInt(cardioTimeHour.getText().toString());
					if (cardioTimeMinute.length() > 0) cardioTimeMinuteValue = Integer.parseInt(cardioTimeMinute.getText().toString());
					if (cardioTimeSecond.length() > 0) cardioTimeSecondValue = Integer.parseInt(cardioTimeSecond.getText().toString());
					if (cardioDistance.length() > 0 && !cardioDistance.getText().toString().equals(".")) cardioDistanceValue = Double.parseDouble(cardioDistance.getText().toString());
					if (cardioHeart.length() > 0) cardioHeartValue = Integer.parseInt(cardioHeart.getText().toString());
					if (cardioCalories.length() > 0 && !cardioCalories.getText().toString().equals(".")) cardioCaloriesValue = Double.parseDouble(cardioCalories.getText().toString());
				} catch (NumberFormatException e) {
					// An out-of-range entry counts as no valid data, as on the entry screen.
					cardioTimeHourValue = cardioTimeMinuteValue = cardioTimeSecondValue = cardioHeartValue = 0;
					cardioDistanceValue = cardioCaloriesValue = 0;
				}
				// Notes are trimmed and captured only when some numeric field is filled in;
				// otherwise notesValue stays "", but the save is rejected anyway.
				notesValue = notes.getText().toString().trim();
			}
		}

		@Override 
		protected String doInBackground(Void... params) {
			ContentValues values;
			// Reset on each run, because onPostExecute chooses between the error banner and
			// finishing based only on this flag.
			noValidData = false;
			// Check that at least one field has a value
			if (cardioTimeHourValue <= 0 && cardioTimeMinuteValue <= 0 && cardioTimeSecondValue <= 0 && !(cardioDistanceValue > 0) && cardioHeartValue <= 0 && !(cardioCaloriesValue > 0)) noValidData = true;
			else {
				// strDate and strTime are recomputed here because onPreExecute sets them only when
				// a field was filled in, and the result intent's "dateTime" needs them.
				strDate = dateFormat.format(calendar.getTime());
				strTime = timeFormat.format(calendar.getTime());
				// Update the entry
				open();
				checkDBForOpen();
				values = new ContentValues();
				values.put("date", strDate);
				values.put("time", strTime);
				values.put("comment", notesValue);
				// The workouts row is matched by id and the cardio row below by date_id, both set
				// to mId, so the two updates edit the same entry.
				database.update("workouts", values, "id = ?", new String[]{mId});

				// Builds zero-padded "HH:MM:SS". For example, 1 h 5 min 0 s gives "01" then ":05"
				// then ":00", which is "01:05:00". Values are not normalised, so 75 minutes gives
				// "00:75:00" and 120 hours gives "120:00:00".
				time = "";
				if (cardioTimeHourValue > 0) {
					if (cardioTimeHourValue > 9) time = Integer.toString(cardioTimeHourValue);
					else time = "0" + cardioTimeHourValue;
					if (cardioTimeMinuteValue > 0) {
						if (cardioTimeMinuteValue > 9) time += ":" + cardioTimeMinuteValue;
						else time += ":0" + cardioTimeMinuteValue;
						if (cardioTimeSecondValue > 0) {
							if (cardioTimeSecondValue > 9) time += ":" + cardioTimeSecondValue;
							else time += ":0" + cardioTimeSecondValue;
						} else time += ":00";
					} else {
						if (cardioTimeSecondValue > 0) {
							if (cardioTimeSecondValue > 9) time += ":00:" + cardioTimeSecondValue;
							else time += ":00:0" + cardioTimeSecondValue;
						} else time += ":00:00";
					}
				} else {
					// With no hours the string starts "00". For example, 0 h 0 min 7 s gives
					// "00:00:07", and if minutes and seconds are also zero the whole duration is
					// stored as "".
					time = "00";
					if (cardioTimeMinuteValue > 0) {
						if (cardioTimeMinuteValue > 9) time += ":" + cardioTimeMinuteValue;
						else time += ":0" + cardioTimeMinuteValue;
						if (cardioTimeSecondValue > 0) {
							if (cardioTimeSecondValue > 9) time += ":" + cardioTimeSecondValue;
							else time += ":0" + cardioTimeSecondValue;
						} else time += ":00";
					} else {
						if (cardioTimeSecondValue > 0) {
							if (cardioTimeSecondValue > 9) time += ":00:" + cardioTimeSecondValue;
							else time += ":00:0" + cardioTimeSecondValue;
						} else time = "";
					}
				}

				values = new ContentValues();
				values.put("time", time);
				// Values that are not above zero are stored as empty strings rather than 0, so
				// those columns read blank.
				if (cardioDistanceValue > 0) values.put("distance", cardioDistanceValue);
				else values.put("distance", "");
				if (cardioHeartValue > 0) values.put("heart", cardioHeartValue);
				else values.put("heart", "");
				if (cardioCaloriesValue > 0) values.put("calories", cardioCaloriesValue);
				else values.put("calories", "");
				checkDBForOpen();
				database.update("cardio", values, "date_id = ?", new String[]{mId});
				close();
			}

			// onPostExecute ignores this string and branches on noValidData.
			return "Finished";
		}
	
		@Override
		protected void onPostExecute(String result) {
			if (noValidData) {
				// The progress dialog is dismissed here only on the error path; on success the
				// activity finishes and onDestroy dismisses it.
				if (dialog != null) { if (dialog.isShowing()) dialog.dismiss(); }

				// The banner slides down over 500 ms. When that ends, the slide-up starts after a
				// 3000 ms offset and runs 500 ms, and the banner is hidden when it ends, so it
				// stays up for about 3 seconds.
				errorText.setText("Complete at least one field");
				Animation slideDownError = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
				slideDownError.setDuration(500);
				final Animation slideUpError = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
					slideUpError.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						error.setVisibility(View.GONE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationStart(Animation animation) {}
				});
				slideUpError.setDuration(500);
				slideUpError.setStartOffset(3000);
				slideDownError.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						error.startAnimation(slideUpError);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationStart(Animation animation) {}
				});
				error.setVisibility(View.VISIBLE);
				error.startAnimation(slideDownError);
			} else {
				// The summary caller gets only an update flag. The list caller gets the
				// display-ready values it needs to refresh the row at position.
				if (summaryEdit) {
					// Create return intent
					Intent intent = new Intent();
					intent.putExtra("update", true);
					if (themeChange) intent.putExtra("themeChange", true);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// Create return intent
					Intent intent = new Intent();
					intent.putExtra("isCardio", true);
					intent.putExtra("position", position);
					// The date is in history format and the time in locale format; the numbers are
					// the raw field text; "dateTime" uses the stored "yyyy-MM-dd HH:mm" form.
					intent.putExtra("date", dateHistoryFormat.format(calendar.getTime()));
					intent.putExtra("time", DateFormat.getTimeFormat(mContext).format(calendar.getTime()));
					intent.putExtra("hr", cardioTimeHour.getText().toString());
					intent.putExtra("min", cardioTimeMinute.getText().toString());
					intent.putExtra("sec", cardioTimeSecond.getText().toString());
					intent.putExtra("distance", cardioDistance.getText().toString());
					intent.putExtra("heart", cardioHeart.getText().toString());
					intent.putExtra("calories", cardioCalories.getText().toString());
					intent.putExtra("notes", notes.getText().toString());
					intent.putExtra("dateTime", strDate + " " + strTime);
					if (themeChange) intent.putExtra("themeChange", true);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
     	if (keyCode == KeyEvent.KEYCODE_BACK) {
     		// With edits, the quit dialog lets the user save, which finishes on success, or
     		// discard, which finishes only when the cancel comes from the dialog. Without edits
     		// the activity finishes at once with RESULT_OK and only the theme flag.
     		if (isChanged()) {
     			FragmentManager fragmentManager = getFragmentManager();
     			QuitFrag = QuitDialog.newInstance(new Listeners.QuitDialogFragmentListener() {
					
					@Override
					public void saveMethod(boolean isFromDialog) {
						new saveCardio().execute();
					}
					
					@Override
					public void cancelMethod(boolean isFromDialog) {
						if (isFromDialog){
							Intent intent = new Intent();
							if (themeChange) intent.putExtra("themeChange", true);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				});
    			QuitFrag.show(fragmentManager,"QuitFragmentDialog");
    		}
    		else {
    				Intent intent = new Intent();
				if (themeChange) intent.putExtra("themeChange", true);
					setResult(RESULT_OK, intent);
    				finish();
    		}
    		
			// Returning true consumes the back key, so the default handling does not also finish
			// the activity.
			return true;	
     	}
     	else return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onDestroy() {
		// Dismisses the progress dialog if it is still showing when the activity is destroyed,
		// e.g. after finish on a successful save.
		if (dialog != null) { if (dialog.isShowing()) dialog.dismiss(); }
		super.onDestroy();
	}
    
}
