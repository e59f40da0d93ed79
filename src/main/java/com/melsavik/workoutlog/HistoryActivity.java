/*
 * Shows the workouts logged between a chosen start and end date, and lets the user open, edit or
 * delete each entry. onCreate builds the screen, sets a default one-week range and starts the
 * first load. reloadList cancels any running searchTask and starts a new one. That task reads the
 * workouts rows in the range, attaches reps rows to strength entries or a cardio row to cardio
 * entries, fills exercisesList, and hands the list to HistoryDetailAdapter. Date picks, delete
 * dialogs and returns from child screens (request codes 100 and 600) all lead back to reloadList,
 * while a theme change travels in the intent and is reported on back press.
 */
package com.melsavik.workoutlog;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class HistoryActivity extends AppCompatActivity {

    /**
     * Created in each onCreate and read again later for the theme, the paid state and the
     * isStandard setting; being static, it is shared by all instances, and the latest onCreate
     * replaces it.
     */
    protected static Preferences appPrefs;

    /**
     * Activity reference used as the Context inside anonymous listeners and the background task,
     * where "this" would be the inner object.
     */
    private HistoryActivity mContext;

    private MySQLiteHelper dbHelper;
    /**
     * Opened lazily by checkDBForOpen and closed through the helper at the end of every search, so
     * this handle is often closed between loads.
     */
    private SQLiteDatabase database;

    /**
     * Copy of the isStandard preference used for the current list; it is passed to the adapter and
     * compared on return from settings to decide whether a reload is needed.
     */
    private boolean isStandard = false;

    /**
     * Entries of the latest search, indexed by list position in the click handlers, so it must
     * match what the adapter shows; doInBackground replaces it with a fresh list for each search.
     */
    private ArrayList<Exercises> exercisesList = new ArrayList<>();

    /**
     * Banner below the date fields, shown by the slide animation when the start date falls after
     * the end date.
     */
    private LinearLayout error;
    private TextView errorText;
    private LinearLayout fromLayout;
    private TextView from;
    private TextView to;
    private LinearLayout toLayout;
    private ListView listView;
    private TextView noData;
    /**
     * Used only to build the SQL range; yyyy-MM-dd strings sort in the same order as the dates
     * they hold, so string comparison in the query selects whole days, while the labels use the
     * system date format.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private HistoryDetailAdapter listAdapter;

    /**
     * Bounds of the search; both keep the hour and minute zeroed in onCreate, because the pickers
     * change only year, month and day.
     */
    private Calendar fromCalendar, toCalendar;

    private String TAG = "SWL.HistoryActivity";

    /**
     * Running or last search, kept so reloadList can cancel it before starting another.
     */
    private searchTask search;

    private Ads myAds;

    /**
     * True once a theme change has arrived from the launching intent or a child screen; sent back
     * to the caller when the back key finishes this screen.
     */
    private boolean themeChange = false;

    /**
     * The latest picker dialogs; each show call creates a new one.
     */
    private DatePickerFragmentDialog fromPickerFrag;
    private DatePickerFragmentDialog toPickerFrag;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        appPrefs = new Preferences(this);

        // The theme has to be set before super.onCreate and setContentView so the layout inflates
        // with it; any stored value other than System or Light falls through to the dark theme.
        if(appPrefs.getCurrentAppTheme().equals("System")){
            setTheme(R.style.AppThemeDayNight);
        } else if(appPrefs.getCurrentAppTheme().equals("Light")){
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.history);

        mContext = this;

        dbHelper = new MySQLiteHelper(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Free users get ads loaded into the container; for paid users the whole ad area is
        // hidden.
        if (!appPrefs.isPaid()) {
            myAds = new Ads(this);
            myAds.loadAds((LinearLayout) findViewById(R.id.adViewContainer), (TextView) findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
        } else {
            ((LinearLayout) findViewById(R.id.adViewLayout)).setVisibility(View.GONE);
        }

        // After recreate(), this intent carries the themeChange extra stored in onActivityResult,
        // so the flag survives the rebuild.
        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("themeChange")) {
                themeChange = extras.getBoolean("themeChange");
            }
        }

        error = findViewById(R.id.error);
        errorText = findViewById(R.id.errorText);
        fromLayout = findViewById(R.id.fromLayout);
        from = findViewById(R.id.from);
        to = findViewById(R.id.to);
        toLayout = findViewById(R.id.toLayout);
        listView = findViewById(R.id.listview);
        noData = findViewById(R.id.noData);

        errorText.setText("Start date must be before end date");

        // Default range runs from seven days ago to today. Example: opened on the 15th, the range
        // is the 8th to the 15th, and both end days are included because the query uses >= and <=.
        fromCalendar = Calendar.getInstance();
        toCalendar = Calendar.getInstance();

        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        toCalendar.set(Calendar.HOUR_OF_DAY, 0);
        toCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.add(Calendar.DAY_OF_YEAR, -7);
        // set initial to and from dates
        from.setText(DateFormat.getDateFormat(mContext).format(fromCalendar.getTime()));
        to.setText(DateFormat.getDateFormat(mContext).format(toCalendar.getTime()));

        // A tap opens the matching date picker; a long press only shows a hint toast.
        fromLayout.setOnClickListener(mFromClickListener);
        toLayout.setOnClickListener(mToClickListener);

        fromLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(mContext, "Change start date", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        toLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(mContext, "Change end date", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        isStandard = appPrefs.isStandard();

        listView.setLongClickable(true);

        // A tap opens the detail screen for that entry: a type of Strength in any letter case goes
        // to the strength screen, and every other type goes to the cardio screen. Request code 600
        // makes onActivityResult reload the list when the screen returns OK.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                if (exercisesList.get(position).getType().equalsIgnoreCase("Strength")) {
                    Intent i = new Intent(mContext, StrengthActivity.class);
                    i.putExtra("id", exercisesList.get(position).getExerciseID());
                    i.putExtra("name", exercisesList.get(position).getExerciseName());
                    startActivityForResult(i, 600);
                } else {
                    Intent i = new Intent(mContext, CardioActivity.class);
                    i.putExtra("id", exercisesList.get(position).getExerciseID());
                    i.putExtra("name", exercisesList.get(position).getExerciseName());
                    startActivityForResult(i, 600);
                }
            }
        });

        // A long press opens an options dialog, which is given the position and hands it back as
        // dialogPosition; that value indexes exercisesList in both callbacks.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, final int position, long id) {
                FragmentManager fragmentManager = getFragmentManager();
                SummaryOptionsDialog.newInstance(new Listeners.SummaryListener() {
                    @Override
                    public void onEdit(int dialogPosition) {
                        // Edit passes the entry's own row id as a string, a combined "date time"
                        // value, the name and the notes. Strength adds the reps list, and cardio
                        // unpacks the six-slot array built in doInBackground in order hours,
                        // minutes, seconds, distance, heart, calories.
                        if (exercisesList.get(dialogPosition).getType().equalsIgnoreCase("Strength")) {
                            Intent i = new Intent(mContext, StrengthEditActivity.class);
                            i.putExtra("summaryEdit", true);
                            i.putExtra("id", Integer.toString(exercisesList.get(dialogPosition).getID()));
                            i.putExtra("date", exercisesList.get(dialogPosition).getDate() + " " + exercisesList.get(dialogPosition).getTime());
                            i.putExtra("name", exercisesList.get(dialogPosition).getExerciseName());
                            i.putExtra("sets", exercisesList.get(dialogPosition).getReps());
                            i.putExtra("notes", exercisesList.get(dialogPosition).getNotes());
                            startActivityForResult(i, 600);
                        } else {
                            Intent i = new Intent(mContext, CardioEditActivity.class);
                            i.putExtra("summaryEdit", true);
                            i.putExtra("id", Integer.toString(exercisesList.get(dialogPosition).getID()));
                            i.putExtra("date", exercisesList.get(dialogPosition).getDate() + " " + exercisesList.get(dialogPosition).getTime());
                            i.putExtra("name", exercisesList.get(dialogPosition).getExerciseName());
                            i.putExtra("hr", exercisesList.get(dialogPosition).getCardio()[0]);
                            i.putExtra("min", exercisesList.get(dialogPosition).getCardio()[1]);
                            i.putExtra("sec", exercisesList.get(dialogPosition).getCardio()[2]);
                            i.putExtra("distance", exercisesList.get(dialogPosition).getCardio()[3]);
                            i.putExtra("heart", exercisesList.get(dialogPosition).getCardio()[4]);
                            i.putExtra("calories", exercisesList.get(dialogPosition).getCardio()[5]);
                            i.putExtra("notes", exercisesList.get(dialogPosition).getNotes());
                            startActivityForResult(i, 600);
                        }
                    }

                    @Override
                    public void onDelete(final int dialogPosition) {
                        FragmentManager fragmentManager = getFragmentManager();
                        // Each delete dialog gets the row id and calls back only after deleting;
                        // the list is then queried again rather than edited in place.
                        if (exercisesList.get(dialogPosition).getType().equalsIgnoreCase("Strength")) {
                            DeleteStrengthSummaryDialog.newInstance(new Listeners.SummaryDeleteStrengthListener() {
                                @Override
                                public void onDelete() {
                                    reloadList(); // refresh the list to remove the item
                                }
                            }, Integer.toString(exercisesList.get(dialogPosition).getID())).show(fragmentManager, "DeleteStrengthSummaryFragment");

                        } else {
                            DeleteCardioSummaryDialog.newInstance(new Listeners.SummaryDeleteCardioListener() {
                                @Override
                                public void onDelete() {
                                    reloadList(); // refresh the list to remove the item
                                }
                            }, Integer.toString(exercisesList.get(dialogPosition).getID())).show(fragmentManager, "DeleteCardioSummaryFragment");
                        }
                    }
                }, position).show(fragmentManager, "SummaryOptionsFragment");
                return true;
            }
        });

        // First load, using the default range.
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

        // The ad area is reloaded for the new display size; myAds exists only when onCreate found
        // the app unpaid.
        if (!appPrefs.isPaid()) {
            myAds.reloadAds((LinearLayout) findViewById(R.id.adViewContainer), (TextView) findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
        } else {
            ((LinearLayout) findViewById(R.id.adViewLayout)).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

        } else if (id == R.id.action_settings) {
            // Request code 100 marks a return from the settings screen in onActivityResult.
            Intent i = new Intent(mContext, Settings.class);
            startActivityForResult(i, 100);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // data can be null, for example when a screen finishes without setting an intent, so
        // extras may be null in both branches below.
        Bundle extras = data != null ? data.getExtras() : null;

        // From settings, a theme change is stored in this activity's own intent and the activity
        // is recreated. With no extras, the list reloads only when the isStandard preference
        // differs from the copy used to build it.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (extras != null) {
                    if (extras.containsKey("themeChange")) {
                        themeChange = extras.getBoolean("themeChange", false);
                        getIntent().putExtra("themeChange", themeChange);
                        recreate();
                    }
                } else {
                    if (isStandard != appPrefs.isStandard()) {
                        isStandard = appPrefs.isStandard();
                        reloadList();
                    }
                }
            }
        } else if (requestCode == 600) {
            if (resultCode == RESULT_OK) {
                if (extras != null) {
                    if (extras.containsKey("themeChange")) {
                        themeChange = extras.getBoolean("themeChange", false);
                        getIntent().putExtra("themeChange", themeChange);
                        recreate();
                    }
                } else {
                    reloadList();
                }
            }
        }
    }

    /**
     * Field initialisers run before onCreate, so these listeners already exist when onCreate
     * attaches them.
     */
    private View.OnClickListener mFromClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFromDialog();
        }
    };

    private View.OnClickListener mToClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showToDialog();
        }
    };

    /**
     * The picker opens on fromCalendar. A pick sets year, month and day but keeps the time of day,
     * and nothing further happens when the formatted text matches the label, so picking the same
     * day again does not reload.
     */
    public void showFromDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        fromPickerFrag = DatePickerFragmentDialog.newInstance(new Listeners.DateDialogFragmentListener() {
            @Override
            public void updateChangedDate(int year, int month, int dayOfMonth) {
                fromCalendar.set(year, month, dayOfMonth);
                String temp = DateFormat.getDateFormat(mContext).format(fromCalendar.getTime());
                if (!temp.equals(from.getText().toString())) {
                    from.setText(temp);
                    // The error shows only when the start is strictly after the end; equal dates
                    // are allowed. Example: start on the 10th and end on the 3rd shows the banner
                    // and keeps the old list, while both on the 3rd reloads that single day. The
                    // rejected date still stays in the calendar and label, so the next valid pick
                    // on either side reloads with it.
                    if (!fromCalendar.before(toCalendar) && !fromCalendar.equals(toCalendar)) {
                        // set the animation to show the error found below dates
                        Animation in = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
                        // The banner slides in over 500 ms; when that ends, "out" starts after a
                        // 3000 ms offset and slides away over 500 ms, then the banner is hidden,
                        // about four seconds in all.
                        in.setDuration(500);

                        final Animation out = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
                        out.setAnimationListener(new Animation.AnimationListener() {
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
                        out.setDuration(500);
                        out.setStartOffset(3000);
                        in.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                error.startAnimation(out);
                            }
                        });
                        error.setVisibility(View.VISIBLE);
                        error.startAnimation(in);
                    } else {
                        reloadList();
                    }
                }
            }
        }, fromCalendar);
        fromPickerFrag.show(fragmentManager, "DateDialogFragment");
    }

    /**
     * Mirrors showFromDialog for the end date, with the same check against fromCalendar, so a pick
     * on either side can raise the banner.
     */
    public void showToDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        toPickerFrag = DatePickerFragmentDialog.newInstance(new Listeners.DateDialogFragmentListener() {
            @Override
            public void updateChangedDate(int year, int month, int dayOfMonth) {
                toCalendar.set(year, month, dayOfMonth);
                String temp = DateFormat.getDateFormat(mContext).format(toCalendar.getTime());
                if (!temp.equals(to.getText().toString())) {
                    to.setText(temp);
                    if (!fromCalendar.before(toCalendar) && !fromCalendar.equals(toCalendar)) {
                        // set the animation to show the error found below dates
                        Animation in = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
                        in.setDuration(500);

                        final Animation out = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
                        out.setAnimationListener(new Animation.AnimationListener() {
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
                        out.setDuration(500);
                        out.setStartOffset(3000);
                        in.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                error.startAnimation(out);
                            }
                        });
                        error.setVisibility(View.VISIBLE);
                        error.startAnimation(in);
                    } else {
                        reloadList();
                    }
                }
            }
        }, toCalendar);
        toPickerFrag.show(fragmentManager, "DateDialogFragment");
    }

    // database functions
    private void open() throws SQLException {
        // getWritableDatabase may throw SQLException, which the signature passes on to the caller.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Opens the database when it was never opened or when the close() at the end of the previous
     * search has closed it.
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

    // database functions
    private void close() {
        // Closing the helper also closes the database it handed out, so the next search reopens it
        // through checkDBForOpen.
        dbHelper.close();
    }

    /**
     * Both branches hide the list and the empty text until onPostExecute shows one of them.
     * cancel(true) asks the old task to stop, and its isCancelled checks make it return early; a
     * cancelled AsyncTask skips onPostExecute, so only the newest search updates the views.
     */
    public void reloadList() {
        if (search != null) {
            listView.setVisibility(View.GONE);
            noData.setVisibility(View.GONE);
            search.cancel(true);
            search = new searchTask();
            search.execute();
        } else {
            listView.setVisibility(View.GONE);
            noData.setVisibility(View.GONE);
            search = new searchTask();
            search.execute();
        }
    }

    /**
     * Loads the entries for the current range on a background thread; the Boolean result is true
     * when at least one entry was built.
     */
    private class searchTask extends AsyncTask<Void, Void, Boolean> {
        // async task to read from the database
        private Cursor cursor;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each search gets a new list object, so the adapter of an earlier result keeps the
            // list it was given; tasks run one at a time, so an earlier cancelled one has
            // finished writing by then.
            exercisesList = new ArrayList<>();
            cursor = null;

            checkDBForOpen();

            if (!isCancelled()) {
                // Fetches workouts whose date string lies in the range, newest date and time
                // first. The column order (id, type, exercise, date, time, comment, exercise_id)
                // is what the numbered getString and getInt calls below rely on.
                String query = "SELECT id, type, exercise, date, time, comment, exercise_id FROM workouts " +
                        "WHERE date >= '" + dateFormat.format(fromCalendar.getTime()) + "' AND date <= '" + dateFormat.format(toCalendar.getTime()) +
                        "' ORDER BY date DESC, time DESC";

                cursor = database.rawQuery(query, null);
            }

            // get exercises for the dates chosen
            if (!isCancelled() && cursor.moveToFirst()) {
                // isCancelled is checked at each step, so a cancelled task stops between rows
                // rather than reading the whole range.
                while (!isCancelled() && !cursor.isAfterLast()) {
                    // The type is compared case-sensitively against lowercase strength and cardio;
                    // a row of any other type adds nothing, but the cursor still moves on.
                    if (!isCancelled() && cursor.getString(1).equals("strength")) {
                        // if date found is for strength then query to reps table for reps info
                        ArrayList<String[]> reps = new ArrayList<>();

                        checkDBForOpen();

                        Cursor repsCursor = null;
                        // Reps rows point at their workout through date_id and come back in id
                        // order.
                        String repsQueryString = "SELECT id, rep, weight FROM reps WHERE date_id = '" + cursor.getString(0) + "' ORDER BY id ASC";
                        if (!isCancelled()) {
                            repsCursor = database.rawQuery(repsQueryString, null);
                        }

                        if (!isCancelled() && repsCursor.moveToFirst()) {
                            while (!repsCursor.isAfterLast() && !isCancelled()) {
                                // Each entry holds {rep, weight, id}, in that order.
                                String[] repsDetails = {repsCursor.getString(1), repsCursor.getString(2), repsCursor.getString(0)}; // reps details, rep, weight, id

                                reps.add(repsDetails);

                                repsCursor.moveToNext();
                            }
                        }

                        if (isCancelled()) { // stop if cancelled
                            if (repsCursor != null) {
                                repsCursor.close();
                            }
                            cursor.close();
                            close();
                            return false;
                        }

                        if (!isCancelled()) {
                            if (repsCursor != null) {
                                repsCursor.close();
                            }
                        }

                        if (!isCancelled()) {
                            // Constructor arguments in order: exercise name, row id, exercise_id,
                            // date, time, reps list, type, comment.
                            Exercises exercise = new Exercises(cursor.getString(2), cursor.getInt(0), cursor.getString(6), cursor.getString(3), cursor.getString(4), reps, cursor.getString(1), cursor.getString(5));

                            exercisesList.add(exercise); // create new Exercise object and add to exercise list
                        }
                    } else if (cursor.getString(1).equals("cardio")) {
                        // Stays six empty strings when the workout has no cardio row.
                        String[] cardio = new String[]{"", "", "", "", "", ""};

                        checkDBForOpen();
                        Cursor cardioCursor = null;
                        if (!isCancelled()) {
                            // Only the first cardio row for the workout is read.
                            cardioCursor = database.query("cardio", new String[]{"time", "distance", "heart", "calories"}, "date_id = '" + cursor.getString(0) + "'", null, null, null, null);
                        }

                        if (!isCancelled() && cardioCursor.moveToFirst()) {
                            // pull out time to set hr, min, sec properly
                            String hr = "";
                            String min = "";
                            String sec = "";
                            if (cardioCursor.getString(0) != null && !cardioCursor.getString(0).equals("")) {
                                String time = cardioCursor.getString(0);
                                int secondColonIndex;
                                // Worked example for time "1:05:30": firstColonIndex is 1, and
                                // "05:30" has its colon at 2, so secondColonIndex is 3, one less
                                // than the real index 4. That gives hr "1", min substring(2, 4) =
                                // "05" and sec substring(5) = "30". A time with no colon, or one
                                // that starts with a colon, leaves all three empty.
                                int firstColonIndex = time.indexOf(":");

                                if (firstColonIndex > 0) {
                                    secondColonIndex = time.substring(firstColonIndex + 1).indexOf(":") + firstColonIndex; // add firstColonIndex for true index
                                    if (secondColonIndex < firstColonIndex) {
                                        // With one colon the time is minutes and seconds.
                                        min = time.substring(0, firstColonIndex);
                                        sec = time.substring(firstColonIndex + 1);
                                    } else {
                                        hr = time.substring(0, firstColonIndex);
                                        min = time.substring(firstColonIndex + 1, secondColonIndex + 1);
                                        sec = time.substring(secondColonIndex + 2);
                                    }
                                }
                            }
                            // Null or empty columns become "", so the cardio array never holds
                            // null.
                            String distance = "";
                            if (cardioCursor.getString(1) != null && !cardioCursor.getString(1).equals("")) {
                                distance = cardioCursor.getString(1);
                            }
                            String heart = "";
                            if (cardioCursor.getString(2) != null && !cardioCursor.getString(2).equals("")) {
                                heart = cardioCursor.getString(2);
                            }
                            String calories = "";
                            if (cardioCursor.getString(3) != null && !cardioCursor.getString(3).equals("")) {
                                calories = cardioCursor.getString(3);
                            }
                            // This slot order is what the edit handler reads back by index 0 to 5.
                            cardio = new String[]{hr, min, sec, distance, heart, calories};

                        }

                        if (isCancelled()) {
                            if (cardioCursor != null) {
                                cardioCursor.close();
                            }
                            cursor.close();
                            close();
                            return false;
                        }

                        if (!isCancelled()) {
                            if (cardioCursor != null) {
                                cardioCursor.close();
                            }
                        }

                        if (!isCancelled()) {
                            Exercises exercise = new Exercises(cursor.getString(2), cursor.getInt(0), cursor.getString(6), cursor.getString(3), cursor.getString(4), cardio, cursor.getString(1), cursor.getString(5));

                            exercisesList.add(exercise);
                        }
                    }
                    // The cursor moves only while the task is still active; once cancelled, the
                    // while condition ends the loop.
                    if (!isCancelled()) {
                        cursor.moveToNext();
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            // The database is closed after every pass and reopened by the next one.
            close();

            return exercisesList.size() > 0;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // call the adapter for adding text views to the list
            if (result) {
                // A new adapter is built for every successful search and is given the current
                // isStandard value.
                listAdapter = new HistoryDetailAdapter(mContext, exercisesList, isStandard);
                listView.setAdapter(listAdapter);
                listAdapter.notifyDataSetChanged();
                listView.setVisibility(View.VISIBLE);
                noData.setVisibility(View.GONE);
            } else {
                // An empty range shows the no-data text instead of the list.
                listView.setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always finishes with RESULT_OK and adds themeChange true when the theme
        // changed during this session, so the calling screen can apply it too; other keys go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            if (themeChange) {
                intent.putExtra("themeChange", true);
            }
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
