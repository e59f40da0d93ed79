/*
 * Edits one saved weight entry passed in through intent extras (id, date, weight, notes, list
 * position). The user can change the weight, notes, date and time, and the result is written back
 * to the workouts and weight tables. onCreate parses the incoming "yyyy-MM-dd HH:mm" date into
 * calendar and an untouched copy in oldCalendar; the date and time dialogs then edit calendar.
 * Hold-to-repeat plus and minus buttons drive the shared weight, counter and mDown fields through
 * Handler-posted runnables. saveWeight validates on the UI thread, updates both rows keyed by mId
 * in the background, then hands the edited values back through setResult. The back key compares
 * current values with the originals and asks through QuitDialog before leaving.
 */
package com.melsavik.workoutlog;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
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

public class WeightEditActivity extends AppCompatActivity {
    /**
     * Static, but reassigned on every onCreate; it must exist before super.onCreate because the
     * theme is chosen from it.
     */
    protected static Preferences appPrefs; //get and save settings
    /**
     * calendar holds the edited date and time; oldCalendar keeps the loaded value and is only read
     * by isChanged.
     */
    private Calendar calendar, oldCalendar;
    /**
     * Parses the incoming date extra; dateFormat and timeFormat build the separate date and time
     * strings written to the database, and dateHistoryFormat builds the date handed back to the
     * caller.
     */
    private SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private SimpleDateFormat dateHistoryFormat = new SimpleDateFormat("EEEE, MMM dd yyyy", Locale.getDefault());
    private LinearLayout addWeight, minusWeight, weightButtonsLayout,
            error, dateLayout, timeLayout;
    private TextView errorText, date, time;
    /**
     * mWeight and mNotes only seed the fields; originalWeight and originalNotes stay fixed as the
     * baseline for isChanged.
     */
    private String mId, mDate, mWeight, originalWeight, mNotes, originalNotes;
    private int position;
    private EditText weightText, notes;
    private DatePickerFragmentDialog DatePickerFrag;
    private TimePickerFragmentDialog TimePickerFrag;
    private IncrementDialog IncrementFrag;
    private QuitDialog QuitFrag;
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    private FloatingActionButton saveFAB;
    /**
     * Working value shared by the touch listeners and runnables; it is reloaded from the text
     * field on each press, so typed edits are picked up.
     */
    private double weight = 0;
    private boolean isStandard;
    private ProgressDialog dialog;
    private Handler mHandler;
    /**
     * The runnables reschedule themselves only while this is true, so clearing it plus
     * removeCallbacks stops the repeat.
     */
    private boolean mDown;
    /**
     * Number of steps since the current press; it picks both the step size and the delay before
     * the next step.
     */
    private int counter = 0;
    /**
     * Since incrementByTenths starts false, every step adds or subtracts incrementWeight * 10,
     * that is 1.0; with it true, the first ten steps move by 0.1.
     */
    private double incrementWeight = 0.1;
    private boolean incrementByTenths = false;
    private String TAG = "SWL.WeightEditActivity";
    /**
     * Set from settings or restored after recreate(), and passed back to the caller so it can
     * react to the new theme.
     */
    private boolean themeChange = false;
    private Ads myAds;
    private Context mContext;
    private TextInputLayout weightTextInputLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView so the views inflate with
        // it; any stored value other than "System" or "Light" gives the dark theme.
        appPrefs = new Preferences(this);
        if(appPrefs.getCurrentAppTheme().equals("System")) {
            setTheme(R.style.AppThemeDayNight);
        } else {
            if(appPrefs.getCurrentAppTheme().equals("Light")) {
                setTheme(R.style.AppTheme);
            }
            else {
                setTheme(R.style.AppThemeDark);
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weightedit);
        mContext = this;
        dbHelper = new MySQLiteHelper(this);
        mHandler = new Handler();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Ads are loaded only for unpaid users; otherwise their whole container is hidden.
        if(!appPrefs.isPaid()) {
            myAds = new Ads(this);
            LinearLayout adViewContainer = findViewById(R.id.adViewContainer);
            TextView adViewText = findViewById(R.id.adViewText);
            myAds.loadAds(adViewContainer, adViewText, getWindowManager().getDefaultDisplay());
        } else {
            ((LinearLayout)findViewById(R.id.adViewLayout)).setVisibility(View.GONE);
        }
        if (appPrefs.getKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Bundle extras = getIntent().getExtras();
        // Without extras the method returns before any view is looked up or any listener is set,
        // leaving calendar and the text fields unset.
        if(extras == null) {
            return;
        }
        // Present when the activity was recreated after a theme change, because onActivityResult
        // writes the flag into this intent first.
        if(extras.containsKey("themeChange")) {
            themeChange = extras.getBoolean("themeChange");
        }
        mId = extras.getString("id");
        mDate = extras.getString("date");
        mWeight = extras.getString("weight");
        originalWeight = extras.getString("weight");
        mNotes = extras.getString("notes");
        originalNotes = extras.getString("notes");
        position = extras.getInt("position");
        setTitle("Weight");

        error = findViewById(R.id.error);
        errorText = findViewById(R.id.errorText);
        dateLayout = findViewById(R.id.dateLayout);
        timeLayout = findViewById(R.id.timeLayout);
        date = findViewById(R.id.date);
        time = findViewById(R.id.time);
        weightTextInputLayout = findViewById(R.id.weightTextInputLayout);
        weightButtonsLayout = findViewById(R.id.weightButtonsLayout);
        minusWeight = findViewById(R.id.minusWeight);
        addWeight = findViewById(R.id.addWeight);
        weightText = findViewById(R.id.weight);
        notes = findViewById(R.id.notes);

        saveFAB = findViewById(R.id.saveFAB);

        isStandard = appPrefs.isStandard();

        if(!appPrefs.getIncrementButtonsOn()) {
            weightButtonsLayout.setVisibility(View.GONE);
        }

        if(isStandard) {
            weightTextInputLayout.setHint("WEIGHT (LB)");
        } else {
            weightTextInputLayout.setHint("WEIGHT (KG)");
        }
        weightText.setText(mWeight);
        notes.setText(mNotes);

        calendar = Calendar.getInstance();
        oldCalendar = Calendar.getInstance();
        // Both calendars come from the same string so they start equal; if parsing fails both keep
        // the current time.
        try {
            calendar.setTime(datetimeFormat.parse(mDate));
            oldCalendar.setTime(datetimeFormat.parse(mDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The screen uses the device's own date and time formats, independent of the fixed formats
        // used for storage.
        date.setText(android.text.format.DateFormat.getDateFormat(mContext).format(calendar.getTime()));
        time.setText(android.text.format.DateFormat.getTimeFormat(mContext).format(calendar.getTime()));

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

        minusWeight.setOnTouchListener(minusOnTouchListener);
        addWeight.setOnTouchListener(plusOnTouchListener);

        // The increment hint is shown only when the buttons are enabled and the hint preference is
        // still on.
        if(appPrefs.getShowIncrementDialog() && appPrefs.getIncrementButtonsOn()) {
            FragmentManager fm = getFragmentManager();
            IncrementFrag = IncrementDialog.newInstance();
            IncrementFrag.show(fm, "IncrementDialog");
        }

        saveFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts a new task; the activity finishes only if the entered data
                // passes validation.
                new saveWeight().execute();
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // myAds exists only if the user was unpaid when onCreate ran; this re-lays out the ads for
        // the new configuration.
        if(!appPrefs.isPaid()) {
            LinearLayout adViewContainer = findViewById(R.id.adViewContainer);
            TextView adViewText = findViewById(R.id.adViewText);
            myAds.reloadAds(adViewContainer, adViewText, getWindowManager().getDefaultDisplay());
        } else {
            ((LinearLayout)findViewById(R.id.adViewLayout)).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.weight, menu);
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
            Intent intent = new Intent(mContext, Settings.class);
            // Request code 200 is what onActivityResult matches to handle returning from Settings.
            startActivityForResult(intent, 200);
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data may be null if Settings finishes without setting a result, and extras then stay
        // null.
        Bundle extras = data != null ? data.getExtras() : null;
        if(requestCode == 200){
            if(resultCode == RESULT_OK) {
                if(extras != null) {
                    // A theme change needs recreate() so onCreate runs setTheme again; the flag is
                    // stored in getIntent() so the new instance reads it back. Other settings are
                    // applied in place by settingsReturn.
                    if(extras.containsKey("themeChange")) {
                        themeChange = extras.getBoolean("themeChange", false);
                        getIntent().putExtra("themeChange", themeChange);
                        recreate();
                    } else {
                        settingsReturn();
                    }
                } else {
                    settingsReturn();
                }
            }
        }
    }

    //Date select dialog
    public void showDateDialog() {
        FragmentManager fm = this.getFragmentManager();
        // The listener sets only year, month and day, so the chosen hour and minute are kept; the
        // current calendar is passed so the picker opens at the stored value.
        DatePickerFrag = DatePickerFragmentDialog.newInstance(new Listeners.DateDialogFragmentListener() {
            public void updateChangedDate(int year, int month, int day) {
                calendar.set(year, month, day);
                date.setText(android.text.format.DateFormat.
                    getDateFormat(mContext).format(calendar.getTime()));
                }
            }, calendar
        );
        DatePickerFrag.show(fm, "DateDialogFragment");
    }
    //Time select dialog
    public void showTimeDialog() {
        FragmentManager fm = this.getFragmentManager();
        // Only hour and minute change here, leaving the date part of calendar as it was.
        TimePickerFrag = TimePickerFragmentDialog.newInstance(new Listeners.TimeDialogFragmentListener() {
            public void updateChangedTime(int hour, int min) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, min);
                time.setText(android.text.format.DateFormat.
                        getTimeFormat(mContext).format(calendar.getTime()));
            }
        }, calendar);
        TimePickerFrag.show(fm, "DateDialogFragment");
    }

    private View.OnClickListener mDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDateDialog();
        }
    };

    private View.OnClickListener mTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showTimeDialog();
        }
    };

    /**
     * Press-and-hold stepping: DOWN loads the field into weight and starts the runnable, UP or
     * CANCEL stops it, and a MOVE that leaves the button's bounds also stops it. Returning true
     * consumes every event, so performClick is called by hand on release.
     */
    public View.OnTouchListener plusOnTouchListener = new View.OnTouchListener() {
        private Rect rect;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
                // Bounds are taken in parent coordinates at press time; the MOVE check adds the
                // button's left and top to the view-local event position so both are compared in
                // the same space.
                rect = new Rect(addWeight.getLeft(), addWeight.getTop(), addWeight.getRight(),
                        addWeight.getBottom());
                String val = weightText.getText().toString();
                if(val.length() > 0 && !val.equals(".")) {
                    // An empty field or a lone "." starts from 0.
                    weight = Double.parseDouble(val);
                } else {
                    weight = 0;
                }
                counter = 0;
                mDown = true;
                // A 5 ms delay makes the first step happen almost at once on press.
                mHandler.postDelayed(mIncrementRunnable, 5);
            }
            if(event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                v.performClick();
                mDown = false;
                mHandler.removeCallbacks(mIncrementRunnable);
            }
            if(event.getAction() == MotionEvent.ACTION_MOVE &&
                    !rect.contains(addWeight.getLeft() + (int) event.getX(),
                            addWeight.getTop() + (int) event.getY())) {
                v.setPressed(false);
                mDown = false;
                mHandler.removeCallbacks(mIncrementRunnable);
            }
            return true;
        }
    };

    public View.OnTouchListener minusOnTouchListener = new View.OnTouchListener() {
        private Rect rect;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
                // Same scheme as the plus listener, driving mDecrementRunnable instead.
                rect = new Rect(minusWeight.getLeft(), minusWeight.getTop(), minusWeight.getRight(),
                        minusWeight.getBottom());
                String val = weightText.getText().toString();
                if(val.length() > 0 && !val.equals(".")) {
                    weight = Double.parseDouble(val);
                } else {
                    weight = 0;
                }
                counter = 0;
                mDown = true;
                mHandler.postDelayed(mDecrementRunnable, 5);
            }
            if(event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                v.performClick();
                mDown = false;
                mHandler.removeCallbacks(mDecrementRunnable);
            }
            if(event.getAction() == MotionEvent.ACTION_MOVE &&
                    !rect.contains(minusWeight.getLeft() + (int) event.getX(),
                            minusWeight.getTop() + (int) event.getY())) {
                v.setPressed(false);
                mDown = false;
                mHandler.removeCallbacks(mDecrementRunnable);
            }
            return true;
        }
    };

    /**
     * Repeat speed rises as counter grows: after steps 1 to 4 the next comes in 300 ms, after 5 to
     * 14 in 75 ms, and from 15 on in 25 ms. Holding plus from 70.0 shows 71.0 at once, 72.0 about
     * 300 ms later, and so on.
     */
    private final Runnable mIncrementRunnable = new Runnable() {
        @Override
        public void run() {
            if(mDown) {
                counter++;
                if(counter < 11 && incrementByTenths) {
                    weight = weight + incrementWeight;
                } else {
                    weight = weight + (incrementWeight * 10);
                }
                // Locale.US forces a "." decimal separator, so the text can be read back by
                // Double.parseDouble on the next press.
                weightText.setText(String.format(Locale.US, "%.1f", weight));
                if(counter > 14) {
                    mHandler.postDelayed(this, 25);
                } else {
                    if(counter > 4) {
                        mHandler.postDelayed(this, 75);
                    } else {
                        mHandler.postDelayed(this, 300);
                    }
                }
            }
        }
    };

    /**
     * Mirrors the increment runnable, with the same step sizes and timing.
     */
    private final Runnable mDecrementRunnable = new Runnable() {
        @Override
        public void run() {
            if(mDown) {
                counter++;
                if(counter < 11 && incrementByTenths) {
                    weight = weight - incrementWeight;
                } else {
                    weight = weight - (incrementWeight * 10);
                }
                // Clamped at zero: 0.5 minus a 1.0 step shows 0.0.
                if(weight < 0) {
                    weight = 0;
                }
                weightText.setText(String.format(Locale.US, "%.1f", weight));
                if(counter > 14) {
                    mHandler.postDelayed(this, 25);
                } else {
                    if(counter > 4) {
                        mHandler.postDelayed(this, 75);
                    } else {
                        mHandler.postDelayed(this, 300);
                    }
                }
            }
        }
    };

    //open database connection
    private void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }
    //check for open database connection
    private void checkDBForOpen() {
        // The helper is closed after every save, so the database is reopened here when it is
        // missing or closed.
        if(database != null) {
            if(!database.isOpen()) {
                open();
            }
        } else {
            open();
        }
    }
    //close database connection
    private void close() {
        // Closing the helper closes the database too; the next save reopens it through
        // checkDBForOpen.
        dbHelper.close();
    }

    //save weight to db - table workouts and table weight, check for valid data
    private class saveWeight extends AsyncTask<Void, Void, String> {
        private double weightDouble = 0;
        private boolean noValidData;
        private String strDate;
        private String strTime;
        private String notesValue = "";
        @Override
        protected void onPreExecute() {
            noValidData = false;
            // Not cancelable, so the user waits for the write; it is dismissed on error here or in
            // onDestroy after finish.
            dialog = new ProgressDialog(mContext, R.style.GenericProgressIndicatorDialog);
            dialog.setCancelable(false);
            dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mContext));
            dialog.show();
            // Empty text, a lone ".", or any value not above zero (such as "0" or "0.0") marks the
            // data invalid and nothing is written.
            if(weightText.length() > 0 && !weightText.getText().toString().equals(".")) {
                if(Double.parseDouble(weightText.getText().toString()) > 0) {
                    weightDouble = Double.parseDouble(weightText.getText().toString());
                    notesValue = notes.getText().toString();
                } else {
                    noValidData = true;
                }
            } else {
                noValidData = true;
            }
        }
        @Override
        protected String doInBackground(Void... arg0) {
            if(!noValidData) {
                // Kept in fields because onPostExecute joins them into the "dateTime" extra.
                strDate = dateFormat.format(calendar.getTime());
                strTime = timeFormat.format(calendar.getTime());
                checkDBForOpen();
                ContentValues newValues = new ContentValues();
                newValues.put("date", strDate);
                newValues.put("time", strTime);
                newValues.put("comment", notesValue.trim());
                // The workouts row is matched by id and the weight row by date_id, both using mId,
                // so date, time and notes go to one table and the number to the other.
                database.update("workouts", newValues, "id = ?", new String[]{mId});
                checkDBForOpen();
                ContentValues newWeightValues = new ContentValues();
                newWeightValues.put("weight", weightDouble);
                database.update("weight", newWeightValues, "date_id=?", new String[]{mId});
                close();
            }
            // The result string is the same in all cases; onPostExecute decides by noValidData.
            return "Finished";
        }
        @Override
        protected void onPostExecute(final String result) {
            // The banner slides down over 500 ms, then slideup starts with a 3000 ms offset and
            // runs 500 ms, so the message stays about four seconds before it is hidden.
            if(noValidData) {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                errorText.setText("Enter your weight");
                Animation slidedown = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
                slidedown.setDuration(500);
                final Animation slideup = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
                slideup.setAnimationListener(new Animation.AnimationListener() {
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
                slideup.setDuration(500);
                slideup.setStartOffset(3000);
                slidedown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        error.startAnimation(slideup);
                    }
                });
                error.setVisibility(View.VISIBLE);
                error.startAnimation(slidedown);
            } else {
                Intent intent = new Intent();
                // position lets the caller find the edited list row; the weight is sent as typed,
                // and dateTime uses the same format as the database columns.
                intent.putExtra("position", position);
                intent.putExtra("date", dateHistoryFormat.format(calendar.getTime()));
                intent.putExtra("time", android.text.format.DateFormat.
                        getTimeFormat(mContext).format(calendar.getTime()));
                intent.putExtra("weight", weightText.getText().toString());
                intent.putExtra("notes", notes.getText().toString());
                intent.putExtra("dateTime", strDate + " " + strTime);
                if(themeChange) {
                    intent.putExtra("themeChange", true);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    //check if settings have changed
    public void settingsReturn() {
        // Only the hint is switched when units change; the number in the field is not converted.
        if(isStandard != appPrefs.isStandard()) {
            isStandard = appPrefs.isStandard();
            if(isStandard) {
                weightTextInputLayout.setHint("WEIGHT (LB)");
            } else {
                weightTextInputLayout.setHint("WEIGHT (KG)");
            }
        }
        // Reapplied on every return from Settings so turning the buttons back on shows them again.
        if(!appPrefs.getIncrementButtonsOn()) {
            weightButtonsLayout.setVisibility(View.GONE);
        } else {
            weightButtonsLayout.setVisibility(View.VISIBLE);
        }
    }

    //check if data has changed
    public boolean isChanged() {
        // Date and time are compared down to the minute, and weight and notes as text, so "80"
        // stepped up and back down becomes "80.0" and counts as changed.
        return oldCalendar.get(Calendar.YEAR) != calendar.get(Calendar.YEAR) ||
                oldCalendar.get(Calendar.MONTH) != calendar.get(Calendar.MONTH) ||
                oldCalendar.get(Calendar.DAY_OF_MONTH) != calendar.get(Calendar.DAY_OF_MONTH) ||
                oldCalendar.get(Calendar.HOUR_OF_DAY) != calendar.get(Calendar.HOUR_OF_DAY) ||
                oldCalendar.get(Calendar.MINUTE) != calendar.get(Calendar.MINUTE) ||
                !originalWeight.equals(weightText.getText().toString()) ||
                !originalNotes.equals(notes.getText().toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so leaving only happens through finish() in one of
        // these paths.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(isChanged()) {
                FragmentManager fm = getFragmentManager();
                // The save path finishes only if validation passes; the cancel path finishes only
                // when cancel is true.
                QuitFrag = QuitDialog.newInstance(new Listeners.QuitDialogFragmentListener() {
                    @Override
                    public void saveMethod(boolean save) {
                        new saveWeight().execute();
                    }
                    @Override
                    public void cancelMethod(boolean cancel) {
                        if(cancel) {
                            Intent intent = new Intent();
                            if(themeChange) {
                                intent.putExtra("themeChange", true);
                            }
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
                QuitFrag.show(fm, "QuitFragmentDialog");
            } else {
                // These exits return RESULT_OK with at most the theme flag and no position, so the
                // caller gets no edited values.
                Intent intent = new Intent();
                if(themeChange) {
                    intent.putExtra("themeChange", true);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // The progress dialog may still be showing after finish() in onPostExecute, so it is
        // dismissed before the activity's window goes away.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
