/*
 * Shows one day's workout log: given a yyyy-MM-dd date in the "mDate" extra, it loads that day's
 * workouts on a background AsyncTask, sums strength sets, reps, lifted weight, cardio distance and
 * calories plus a body-weight reading, and builds one card per exercise under historyLayout.
 * onCreate applies the theme, reads preferences and the date, then calls reloadList, which runs
 * searchTask. The task's onPostExecute writes the totals and inflates cards whose taps open
 * detail, edit or delete screens. Those screens report back through onActivityResult, which
 * reloads or recreates the activity, and the update flag gathered there goes back to the caller
 * when the user leaves or the day has no entries left.
 */
package com.melsavik.workoutlog;

import android.app.FragmentManager;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarDateActivity extends AppCompatActivity {

    /**
     * Held so that anonymous listeners and the inner task can reach the activity as a Context
     * without writing CalendarDateActivity.this.
     */
    private CalendarDateActivity mContext;

    /**
     * Unit setting last seen by this screen; onActivityResult compares it with the stored
     * preference to decide whether a reload is needed after Settings closes.
     */
    private boolean isStandard = false;

    /**
     * Static, so every instance shares one Preferences object; onCreate replaces it on each
     * creation, and the inner task reads it in onPreExecute.
     */
    protected static Preferences appPrefs;

    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Rebuilt by each searchTask run; the list index of an entry is also the view id of its card,
     * so click listeners look entries up by position.
     */
    private ArrayList<Exercises> exercisesList = new ArrayList<Exercises>();

    /**
     * Parses the incoming date extra; the same string is matched verbatim against workouts.date in
     * the query, so the extra must use this exact pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Display form of the date header, e.g. a parsed 2021-03-05 becomes "Friday, Mar 05 2021" and
     * is then upper-cased.
     */
    private SimpleDateFormat dateHistoryFormat = new SimpleDateFormat("EEEE, MMM dd yyyy", Locale.getDefault());

    private TextView date, exercisesCompleted, setsCompleted, repsCompleted, weightLifted, caloriesBurned, distance, weight;

    private Calendar calendar;

    private String mDate;
    private LinearLayout historyLayout, statsLayout;
    /**
     * Set once any entry is edited or deleted, and sent back as the "update" extra when the
     * activity finishes so the caller knows to refresh.
     */
    private boolean isUpdate = false;

    private String TAG = "SWL.CalendarDateActivity";

    /**
     * The load currently running, kept so that reloadList can cancel it before starting another.
     */
    private searchTask search;

    private Ads myAds;

    /**
     * Carried through recreate() in the intent extras after a theme change.
     */
    private boolean themeChange = false;

    /**
     * Unit suffixes chosen in onPreExecute ("LBS"/"MI" or "KGS"/"KM") and reused when rendering
     * totals and cards.
     */
    private String weightLabelString, distanceLabelString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, otherwise the inflated
        // views would keep the manifest theme; any value other than "System" or "Light" falls to
        // the dark theme.
        appPrefs = new Preferences(this);
        if(appPrefs.getCurrentAppTheme().equals("System")) {
            setTheme(R.style.AppThemeDayNight);
        } else if(appPrefs.getCurrentAppTheme().equals("Light")) {
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendardate);
        mContext = this;

        dbHelper = new MySQLiteHelper(mContext);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Unpaid users get ads loaded into the container; paid users have the whole ad area
        // collapsed so it takes no space.
        if(!appPrefs.isPaid()) {
            myAds = new Ads(this);
            LinearLayout adViewLayout = findViewById(R.id.adViewContainer);
            TextView adText = findViewById(R.id.adViewText);
            myAds.loadAds(adViewLayout, adText, getWindowManager().getDefaultDisplay());
        } else {
            LinearLayout adViewLayout = findViewById(R.id.adViewLayout);
            adViewLayout.setVisibility(View.GONE);
        }

        date = findViewById(R.id.date);
        statsLayout = findViewById(R.id.statsLayout);
        exercisesCompleted = findViewById(R.id.exercisesCompleted);
        setsCompleted = findViewById(R.id.setsCompleted);
        repsCompleted = findViewById(R.id.repsCompleted);
        weightLifted = findViewById(R.id.weightLifted);
        caloriesBurned = findViewById(R.id.caloriesBurned);
        distance = findViewById(R.id.distance);
        weight = findViewById(R.id.weight);

        historyLayout = findViewById(R.id.historyLayout);

        // Captured before the first load so a later unit change made in Settings can be detected.
        isStandard = appPrefs.isStandard();

        calendar = Calendar.getInstance();

        Bundle extras = getIntent().getExtras();

        // Without extras there is no date, so the screen stays empty and no load is started.
        if(extras == null) {
            return;
        }

        mDate = extras.getString("mDate");

        // Starts the background load; the date header below is filled in on the main thread while
        // the query runs.
        reloadList();

        //set date text
        try {
            // A date that fails to parse leaves the header empty but does not stop the list from
            // loading.
            calendar.setTime(dateFormat.parse(mDate));
            date.setText(dateHistoryFormat.format(calendar.getTime()).toUpperCase(Locale.getDefault()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Present only when the activity was recreated after a theme change, since
        // onActivityResult writes this extra back into its own intent before recreate().
        if(extras.containsKey("themeChange")){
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
        // Only reached when the manifest declares the activity handles configuration changes
        // itself; ads are reloaded so their size matches the new display metrics.
        super.onConfigurationChanged(newConfig);

        if(!appPrefs.isPaid()) {
            LinearLayout adViewLayout = findViewById(R.id.adViewContainer);
            TextView adText = findViewById(R.id.adViewText);
            // myAds exists only when onCreate ran with an unpaid account, which matches this
            // branch.
            myAds.reloadAds(adViewLayout, adText, getWindowManager().getDefaultDisplay());
        } else {
            LinearLayout adViewLayout = findViewById(R.id.adViewLayout);
            adViewLayout.setVisibility(View.GONE);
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
        switch (item.getItemId()) {
            // Home does nothing here and falls through to the superclass handling.
            case android.R.id.home:
                break;
            case R.id.action_settings:
                Intent myIntent = new Intent(mContext, Settings.class);
                // Request code 100 marks a return from Settings in onActivityResult.
                startActivityForResult(myIntent, 100);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Extras are read up front because both request codes below branch on them.
        Bundle extras = data.getExtras();

        switch(requestCode){
            // Return from Settings: a theme change recreates the screen so the new theme applies,
            // carrying the flag in the intent; otherwise the list is reloaded only when the unit
            // setting flipped, so labels and values match the new units.
            case 100:
                if (resultCode == RESULT_OK) {
                    if (extras != null) {
                        if (extras.containsKey("themeChange")) {
                            this.themeChange = extras.getBoolean("themeChange", false);

                            // Writing the flag into getIntent() lets the recreated instance read
                            // it again in onCreate.
                            getIntent().putExtra("themeChange", this.themeChange);
                            recreate();
                        }
                    } else {
                        Log.d(TAG, "Settings return check no extra");

                        if (isStandard != appPrefs.isStandard()) {
                            isStandard = appPrefs.isStandard();
                            reloadList();
                        }
                    }
                }
                break;
            // Return from a detail or edit screen: a theme change recreates the screen, while an
            // "update" extra marks the day as changed and refreshes the cards and totals.
            case 600:
                if (resultCode == RESULT_OK) {
                    if (extras != null) {
                        if (extras.containsKey("themeChange")) {
                            this.themeChange = extras.getBoolean("themeChange", false);

                            getIntent().putExtra("themeChange", this.themeChange);
                            recreate();
                        } else if (extras.containsKey("update")) {
                            isUpdate = true;
                            reloadList();
                        }
                    }
                }
                break;
        }
    }

    private void open() throws SQLException {
        // Opened writable, and reopened for every load because the task closes the helper when it
        // finishes.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Opens the database if it was never opened or was closed by a previous load; called before
     * each query because close() runs at the end of every task.
     */
    private void checkDBForOpen() {
        if(database != null){
            if(!database.isOpen())open();
        } else {
            open();
        }
    }

    private void close(){
        // Closing the helper closes the shared database handle, which is why checkDBForOpen is
        // needed before the next query.
        dbHelper.close();
    }

    /**
     * Only one load is wanted at a time: a running task is cancelled first, and a cancelled
     * AsyncTask gets onCancelled rather than onPostExecute, so only the newest task draws the
     * screen.
     */
    public void reloadList() {
        if(search != null) {
            search.cancel(true);

            search = new searchTask();
            search.execute();
        } else {
            search = new searchTask();
            search.execute();
        }
    }

    /**
     * Loads the day on a worker thread and renders it on the main thread. Totals are kept in task
     * fields, summed in doInBackground and read in onPostExecute, so each run starts from zero.
     * Body-weight rows only feed weightTemp and never create a card.
     */
    private class searchTask extends AsyncTask<Void, Void, String> {
        private Cursor cursor;
        /**
         * Counters for the stats block; each strength or cardio row counts as one exercise, and
         * each reps row counts as one set.
         */
        private int exercisesCompletedTemp = 0, setsCompletedTemp = 0, repsCompletedTemp = 0;
        private double weightLiftedTemp = 0;
        /**
         * BigDecimal.valueOf goes through the decimal string of each double, so 0.1 plus 0.2 sums
         * to 0.3 instead of the binary 0.30000000000000004 that a double total would show.
         */
        private BigDecimal caloriesBurnedTemp = BigDecimal.valueOf(0.0), distanceTemp = BigDecimal.valueOf(0.0);
        /**
         * Body weight for the day; stays 0 when no weight row exists, which hides the weight line.
         */
        private double weightTemp = 0;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query, so it replaces the list the old cards
            // index into and clears those cards in the same step.
            exercisesList = new ArrayList<>();

            // The preference is re-read here so that every reload picks up unit changes, including
            // loads not started from onActivityResult.
            isStandard = appPrefs.isStandard();
            if(isStandard) {
                weightLabelString = "LBS";
                distanceLabelString = "MI";
            } else {
                weightLabelString = "KGS";
                distanceLabelString = "KM";
            }

            historyLayout.removeAllViews();
        }

        /**
         * Walks the day's workouts newest time first and, per row, queries the child table that
         * matches its type. isCancelled() is checked between steps so that a run superseded by
         * reloadList stops early and returns "Cancelled".
         */
        protected String doInBackground(Void... v) {
            cursor = null;
            checkDBForOpen();

            if(!isCancelled()) {
                // Columns are read by position below: 0 id, 1 type, 2 exercise, 3 date, 4 time, 5
                // comment, 6 exercise_id.
                String query = "SELECT id, type, exercise, date, time, comment, exercise_id FROM workouts WHERE date = ?" +
                        " ORDER BY date DESC, time DESC";
                cursor = database.rawQuery(query, new String[] {mDate});
            }

            if(!isCancelled() && cursor.moveToFirst()){
                while (!cursor.isAfterLast() && !isCancelled()) {
                    // Strength rows gather their sets from reps, linked through date_id to the
                    // workout id, in insertion order so set numbers stay stable.
                    if (!isCancelled() && cursor.getString(1).equals("strength")) {
                        exercisesCompletedTemp++;
                        String[] temp = new String[0];

                        ArrayList<String[]> reps = new ArrayList<>();

                        checkDBForOpen();
                        String query_rep = "SELECT id, rep, weight FROM reps WHERE date_id = ? ORDER BY id ASC";
                        Cursor cursor_rep = null;

                        if(!isCancelled()) {
                            cursor_rep = database.rawQuery(query_rep, new String[] {cursor.getString(0)});
                        }

                        if (!isCancelled() && cursor_rep.moveToFirst()) {
                            while (!cursor_rep.isAfterLast() && !isCancelled()) {
                                // Every reps row counts as a set even when its values are blank.
                                setsCompletedTemp++;

                                // Reps and weight are added only when both are present; for
                                // example three sets of 10 reps at 100 give 30 reps and 10*100*3 =
                                // 3000.0 lifted.
                                if (cursor_rep.getString(2) != null && cursor_rep.getString(1) != null && !cursor_rep.getString(2).equals("") && !cursor_rep.getString(1).equals("")) {
                                    repsCompletedTemp = repsCompletedTemp + cursor_rep.getInt(1);
                                    weightLiftedTemp = weightLiftedTemp + (cursor_rep.getDouble(1) * cursor_rep.getDouble(2));
                                }

                                // Each set is stored as {rep, weight, id}; the renderer reads
                                // indexes 0 and 1, and the edit screen receives the whole list.
                                temp = new String[3];
                                temp[0] = cursor_rep.getString(1);
                                temp[1] = cursor_rep.getString(2);
                                temp[2] = cursor_rep.getString(0);

                                reps.add(temp);

                                cursor_rep.moveToNext();
                            }
                        }

                        // cursor_rep is closed before returning; the result is ignored because
                        // a cancelled task never reaches onPostExecute.
                        if (cursor_rep != null) cursor_rep.close();

                        if (isCancelled()) { cursor.close(); return "Cancelled"; }

                        if(!isCancelled()) {
                            // Constructor order here is name, workout id, exercise_id, date, time,
                            // set list, type, comment; the cardio branch below uses the same order
                            // with its six-value array.
                            exercisesList.add(new Exercises(cursor.getString(2), cursor.getInt(0), cursor.getString(6), cursor.getString(3),
                                    cursor.getString(4), reps, cursor.getString(1), cursor.getString(5)));
                        }
                    } else if(cursor.getString(1).equals("cardio")){
                        exercisesCompletedTemp++;
                        // Stays six empty values when the workout has no cardio row.
                        String[] cardio = {"", "", "", "", "", ""};

                        checkDBForOpen();
                        Cursor cursor_cardio = null;

                        if(!isCancelled()) {
                            // Only the first matching cardio row is read, so one workout maps to
                            // one set of cardio values.
                            cursor_cardio = database.query("cardio", new String[] {"time", "distance", "heart", "calories"},
                                "date_id = ?", new String[] {cursor.getString(0)}, null, null, null);
                        }

                        if(!isCancelled() && cursor_cardio.moveToFirst()){
                            String time = "", hours = "", minutes = "", seconds = "", distance = "", heart = "", calories = "";
                            if(cursor_cardio.getString(0) != null && !cursor_cardio.getString(0).equals("")) {
                                // split the stored time into hours, minutes and seconds
                                time = cursor_cardio.getString(0);
                                // The time is expected as h:mm:ss; with no colon, or with the
                                // colon first, the three fields stay empty strings.
                                int firstColon = time.indexOf(":");

                                if(firstColon > 0) {
                                    // Holds the second colon's index minus one, because it adds
                                    // firstColon to an index taken from the substring after that
                                    // colon. For "1:05:30": firstColon 1, the tail "05:30" has its
                                    // colon at 2, so secondColon is 3, giving hours "1", minutes
                                    // substring(2,4) "05" and seconds substring(5) "30".
                                    int secondColon = time.substring(firstColon + 1).indexOf(":") + firstColon;

                                    if (secondColon < firstColon) {
                                        // With one colon the time is minutes and seconds.
                                        minutes = time.substring(0, firstColon);
                                        seconds = time.substring(firstColon + 1);
                                    } else {
                                        hours = time.substring(0, firstColon);
                                        minutes = time.substring(firstColon + 1, secondColon + 1);
                                        seconds = time.substring(secondColon + 2);
                                    }
                                }
                            }

                            if(cursor_cardio.getString(1) != null && !cursor_cardio.getString(1).equals("")) {
                                // Distance is parsed as a double and added to the running total;
                                // the raw text is kept separately for display and editing.
                                distanceTemp = (BigDecimal.valueOf(Double.parseDouble(cursor_cardio.getString(1)))).add(distanceTemp);

                                distance = cursor_cardio.getString(1);
                            }

                            if(cursor_cardio.getString(2) != null && !cursor_cardio.getString(2).equals("")) {
                                heart = cursor_cardio.getString(2);
                            }

                            if(cursor_cardio.getString(3) != null && !cursor_cardio.getString(3).equals("")) {
                                // Calories are totalled the same way as distance, with the text
                                // kept for the card.
                                caloriesBurnedTemp = (BigDecimal.valueOf(Double.parseDouble(cursor_cardio.getString(3)))).add(caloriesBurnedTemp);

                                calories = cursor_cardio.getString(3);
                            }

                            // Layout read by the renderer and the edit intent: 0 hours, 1 minutes,
                            // 2 seconds, 3 distance, 4 heart rate, 5 calories.
                            cardio = new String[6];
                            cardio[0] = hours;
                            cardio[1] = minutes;
                            cardio[2] = seconds;
                            cardio[3] = distance;
                            cardio[4] = heart;
                            cardio[5] = calories;
                        }

                        if (cursor_cardio != null) cursor_cardio.close();

                        if (isCancelled()) { cursor.close(); return "Cancelled"; }

                        if(!isCancelled()) {
                            exercisesList.add(new Exercises(cursor.getString(2), cursor.getInt(0), cursor.getString(6), cursor.getString(3),
                                    cursor.getString(4), cardio, cursor.getString(1), cursor.getString(5)));
                        }

                    } else {
                        checkDBForOpen();
                        Cursor cursor_weight = null;

                        if(!isCancelled()) {
                            cursor_weight = database.query("weight", new String[] {"weight"},
                                    "date_id = ?", new String[] {cursor.getString(0)}, null, null, null);
                        }

                        if(!isCancelled() && cursor_weight.moveToFirst()){
                            // Rows arrive newest time first and the value is replaced only while
                            // below 1, so the latest reading of at least 1 wins; for example
                            // readings of 180 then 178 keep 180.
                            if(weightTemp < 1) {
                                weightTemp = cursor_weight.getDouble(0);
                            }
                        }

                        if (cursor_weight != null) cursor_weight.close();

                        if (isCancelled()) { cursor.close(); return "Cancelled"; }
                    }

                    if (!isCancelled()) cursor.moveToNext();
                }
            }

            if (cursor != null) cursor.close();

            // Closes the helper after every finished load; the next load reopens it through
            // checkDBForOpen.
            close();

            return null;
        }

        /**
         * Runs on the main thread. An empty list means nothing is logged for the day, so the
         * activity finishes; otherwise the stats block is filled and one card per entry is added
         * to historyLayout, with isCancelled() checks stopping work if a newer load took over.
         */
        protected void onPostExecute(final String s) {
            if(exercisesList.size() > 0) {
                // Body weight is not part of this test, so a day whose entries have all-zero
                // totals hides the whole stats block, weight line included.
                if(exercisesCompletedTemp > 0 || setsCompletedTemp > 0 || repsCompletedTemp > 0 || weightLiftedTemp > 0.0
                        || caloriesBurnedTemp.doubleValue() > 0.0 || distanceTemp.doubleValue() > 0.0) {
                    // Each count chooses singular or plural text, e.g. 1 gives "1 exercise
                    // completed" and 3 gives "3 exercises completed", and a zero hides the line.
                    if(exercisesCompletedTemp == 1) {
                        exercisesCompleted.setText(exercisesCompletedTemp + " exercise completed");
                        exercisesCompleted.setVisibility(View.VISIBLE);
                    } else if(exercisesCompletedTemp > 1) {
                        exercisesCompleted.setText(exercisesCompletedTemp + " exercises completed");
                        exercisesCompleted.setVisibility(View.VISIBLE);
                    } else {
                        exercisesCompleted.setVisibility(View.GONE);
                    }

                    if(setsCompletedTemp == 1) {
                        setsCompleted.setText(setsCompletedTemp + " set completed");
                        setsCompleted.setVisibility(View.VISIBLE);
                    } else if(setsCompletedTemp > 1) {
                        setsCompleted.setText(setsCompletedTemp + " sets completed");
                        setsCompleted.setVisibility(View.VISIBLE);
                    } else {
                        setsCompleted.setVisibility(View.GONE);
                    }

                    if(repsCompletedTemp == 1) {
                        repsCompleted.setText(repsCompletedTemp + " rep completed");
                        repsCompleted.setVisibility(View.VISIBLE);
                    } else if(repsCompletedTemp > 1) {
                        repsCompleted.setText(repsCompletedTemp + " reps completed");
                        repsCompleted.setVisibility(View.VISIBLE);
                    } else {
                        repsCompleted.setVisibility(View.GONE);
                    }

                    if (weightLiftedTemp > 0.0) {
                        // Shows the raw double, so 3000 prints as "3000.0 lbs total lifted" with
                        // the unit lower-cased.
                        weightLifted.setText(weightLiftedTemp + " " + weightLabelString.toLowerCase(Locale.getDefault()) + " total lifted");
                        weightLifted.setVisibility(View.VISIBLE);
                    } else {
                        weightLifted.setVisibility(View.GONE);
                    }

                    if (caloriesBurnedTemp.doubleValue() > 0.0) {
                        // BigDecimal prints its exact decimal sum, e.g. 250.5 plus 120 prints
                        // "370.5 calories burned".
                        caloriesBurned.setText(caloriesBurnedTemp + " calories burned");
                        caloriesBurned.setVisibility(View.VISIBLE);
                    } else {
                        caloriesBurned.setVisibility(View.GONE);
                    }

                    if (distanceTemp.doubleValue() > 0.0) {
                        distance.setText(distanceTemp + " " + distanceLabelString.toLowerCase(Locale.getDefault()));
                        distance.setVisibility(View.VISIBLE);
                    } else {
                        distance.setVisibility(View.GONE);
                    }

                    if (weightTemp > 0.0) {
                        weight.setText(weightTemp + " " + weightLabelString.toLowerCase(Locale.getDefault()) + " body weight");
                        weight.setVisibility(View.VISIBLE);
                    } else {
                        weight.setVisibility(View.GONE);
                    }
                } else {
                    statsLayout.setVisibility(View.GONE);
                }

                for (int i = 0; i < exercisesList.size(); i++) {
                    // Entries are built only as strength or cardio, so every non-strength entry
                    // gets the cardio card below.
                    if (exercisesList.get(i).getType().equalsIgnoreCase("strength")) {
                        LayoutInflater inflater = (LayoutInflater) mContext
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        LinearLayout Issue = new LinearLayout(mContext);
                        // Inflated with historyLayout as parent but not attached, so layout params
                        // come from the parent while the card is added later, only if the task was
                        // not cancelled.
                        Issue = (LinearLayout) inflater.inflate(R.layout.summarystrengthlistview, historyLayout, false);

                        LinearLayout strengthSets = Issue.findViewById(R.id.strengthSetsLayout);

                        TextView title = Issue.findViewById(R.id.name);
                        TextView sets;
                        TextView reps;
                        TextView weight;
                        TextView weightLabel;

                        title.setText(exercisesList.get(i).getExerciseName());

                        LinearLayout notesLayout = Issue.findViewById(R.id.notesLayout);
                        TextView notes = Issue.findViewById(R.id.notes);
                        // The notes area is shown only when the comment has text; it otherwise
                        // keeps its layout visibility.
                        if (!isCancelled() && exercisesList.get(i).getNotes().length() > 0) {
                            if (isCancelled()) return;
                            notesLayout.setVisibility(View.VISIBLE);

                            if (isCancelled()) return;
                            notes.setText(exercisesList.get(i).getNotes());
                        }

                        // One row per set, numbered from 1 in display, e.g. the third stored set
                        // shows "SET 3:".
                        for (int ii = 0; ii < exercisesList.get(i).getReps().size(); ii++) {
                            LinearLayout Data = new LinearLayout(mContext);
                            Data = (LinearLayout) inflater.inflate(R.layout.strengthsetshistorylistview, historyLayout, false);

                            sets = Data.findViewById(R.id.sets);
                            reps = Data.findViewById(R.id.reps);
                            weight = Data.findViewById(R.id.weight);
                            weightLabel = Data.findViewById(R.id.weightLabel);

                            // Breaking here ends the set rows but still builds the card; the
                            // isCancelled check before addView keeps it off screen.
                            if (isCancelled()) break;
                            sets.setText( "SET " + (ii + 1) + ":");

                            if (isCancelled()) break;
                            reps.setText(exercisesList.get(i).getReps().get(ii)[0]);

                            if (isCancelled()) break;
                            weight.setText(exercisesList.get(i).getReps().get(ii)[1]);

                            if (isCancelled()) break;
                            weightLabel.setText(weightLabelString);

                            if (isCancelled()) break;
                            strengthSets.addView(Data);
                        }

                        // The card's id is its list index, which both listeners use to find the
                        // entry; this works only while exercisesList still matches the cards on
                        // screen.
                        Issue.setId(i);
                        Issue.setClickable(true);
                        Issue.setOnClickListener(new View.OnClickListener() {
                            public void onClick(final View v) {
                                Intent myIntent = new Intent(mContext, StrengthActivity.class);
                                myIntent.putExtra("id", exercisesList.get(v.getId()).getExerciseID());
                                myIntent.putExtra("name", exercisesList.get(v.getId()).getExerciseName());
                                // Request code 600 brings the return through onActivityResult,
                                // where an "update" or themeChange extra triggers a reload or
                                // recreate.
                                startActivityForResult(myIntent, 600);
                            }
                        });

                        Issue.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(final View v) {
                                final FragmentManager fragmentManager = getFragmentManager();
                                // The dialog gets the card index and passes it back as i to onEdit
                                // or onDelete, so the callbacks index exercisesList in the same
                                // way as the tap listener.
                                SummaryOptionsDialog myDialog = SummaryOptionsDialog.newInstance(new Listeners.SummaryListener() {
                                    public void onEdit(int i) {
                                        Intent myIntent = new Intent(mContext, StrengthEditActivity.class);
                                        myIntent.putExtra("summaryEdit", true);
                                        // The workout row id goes to the edit screen as a string,
                                        // with the combined "date time" stamp and the stored sets
                                        // so the form can be pre-filled.
                                        myIntent.putExtra("id", Integer.toString(exercisesList.get(i).getID()));
                                        myIntent.putExtra("date", exercisesList.get(i).getDate() + " " + exercisesList.get(i).getTime());
                                        myIntent.putExtra("name", exercisesList.get(i).getExerciseName());
                                        myIntent.putExtra("sets", exercisesList.get(i).getReps());
                                        myIntent.putExtra("notes", exercisesList.get(i).getNotes());
                                        startActivityForResult(myIntent, 600);
                                    }

                                    public void onDelete(int i) {
                                        FragmentManager fragmentManager = getFragmentManager();
                                        DeleteStrengthSummaryDialog myDialog1 = DeleteStrengthSummaryDialog.newInstance(new Listeners.SummaryDeleteStrengthListener() {
                                            // Runs after the delete is confirmed; setting isUpdate
                                            // makes the caller refresh when this activity
                                            // finishes, and the reload may leave the day empty,
                                            // which finishes the activity.
                                            public void onDelete() {
                                                isUpdate = true;
                                                reloadList();
                                            }
                                        }, Integer.toString(exercisesList.get(i).getID()));
                                        myDialog1.show(fragmentManager, "DeleteStrengthSummaryFragment");
                                    }
                                }, v.getId());
                                myDialog.show(fragmentManager, "SummaryOptionsFragment");
                                return true;
                            }
                        });

                        if (isCancelled()) return;
                        historyLayout.addView(Issue);
                    } else {
                        LayoutInflater inflater = (LayoutInflater) mContext
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        LinearLayout Issue = new LinearLayout(mContext);
                        Issue = (LinearLayout) inflater.inflate(R.layout.summarycardiolistview, historyLayout, false);

                        TextView title = Issue.findViewById(R.id.name);
                        TextView timeHour = Issue.findViewById(R.id.cardioTimeHour);
                        TextView timeMin1 = Issue.findViewById(R.id.cardioTime1stColon);
                        TextView timeMin = Issue.findViewById(R.id.cardioTimeMinute);
                        TextView timeMin2 = Issue.findViewById(R.id.cardioTime2ndColon);
                        TextView timeSec = Issue.findViewById(R.id.cardioTimeSecond);
                        TextView cardioDistance = Issue.findViewById(R.id.cardioDistance);
                        TextView cardioDistanceLabel = Issue.findViewById(R.id.cardioDistanceLabel);
                        TextView cardioHeart = Issue.findViewById(R.id.cardioHeart);
                        TextView cardioHeartLabel = Issue.findViewById(R.id.cardioHeartLabel);
                        TextView cardioCalories = Issue.findViewById(R.id.cardioCalories);

                        title.setText(exercisesList.get(i).getExerciseName());

                        LinearLayout notesLayout = Issue.findViewById(R.id.notesLayout);
                        TextView notes = Issue.findViewById(R.id.notes);
                        if (!isCancelled() && exercisesList.get(i).getNotes().length() > 0) {
                            if (isCancelled()) return;
                            notesLayout.setVisibility(View.VISIBLE);

                            if (isCancelled()) return;
                            notes.setText(exercisesList.get(i).getNotes());
                        }

                        if (isCancelled()) return;
                        // These indexes assume a six-value cardio array filled in doInBackground;
                        // fields with no stored value show as empty text.
                        timeHour.setText(exercisesList.get(i).getCardio()[0]);
                        if (isCancelled()) return;
                        timeMin.setText(exercisesList.get(i).getCardio()[1]);
                        if (isCancelled()) return;
                        timeSec.setText(exercisesList.get(i).getCardio()[2]);
                        if (isCancelled()) return;
                        cardioDistance.setText(exercisesList.get(i).getCardio()[3]);
                        if (isCancelled()) return;
                        cardioDistanceLabel.setText(distanceLabelString);
                        if (isCancelled()) return;
                        cardioHeart.setText(exercisesList.get(i).getCardio()[4]);
                        if (isCancelled()) return;
                        cardioCalories.setText(exercisesList.get(i).getCardio()[5]);

                        // Both colons appear if any of hours, minutes or seconds has text, and are
                        // hidden together otherwise so no bare ":" shows.
                        if((exercisesList.get(i).getCardio()[0] != null && !exercisesList.get(i).getCardio()[0].isEmpty()) ||
                                (exercisesList.get(i).getCardio()[1] != null && !exercisesList.get(i).getCardio()[1].isEmpty()) ||
                                (exercisesList.get(i).getCardio()[2] != null && !exercisesList.get(i).getCardio()[2].isEmpty())) {
                            if (isCancelled()) return;
                            timeMin1.setVisibility(View.VISIBLE);

                            if (isCancelled()) return;
                            timeMin2.setVisibility(View.VISIBLE);
                        } else {
                            if (isCancelled()) return;
                            timeMin1.setVisibility(View.GONE);

                            if (isCancelled()) return;
                            timeMin2.setVisibility(View.GONE);
                        }

                        // The distance and heart-rate labels follow their values, so an empty
                        // value leaves no unit label behind.
                        if(exercisesList.get(i).getCardio()[3] != null && !exercisesList.get(i).getCardio()[3].isEmpty()) {
                            if (isCancelled()) return;
                            cardioDistanceLabel.setVisibility(View.VISIBLE);
                        } else {
                            if (isCancelled()) return;
                            cardioDistanceLabel.setVisibility(View.GONE);
                        }

                        if(exercisesList.get(i).getCardio()[4] != null && !exercisesList.get(i).getCardio()[4].isEmpty()) {
                            if (isCancelled()) return;
                            cardioHeartLabel.setVisibility(View.VISIBLE);
                        } else {
                            if (isCancelled()) return;
                            cardioHeartLabel.setVisibility(View.GONE);
                        }

                        Issue.setId(i);
                        Issue.setClickable(true);
                        Issue.setOnClickListener(new View.OnClickListener() {
                            public void onClick(final View v) {
                                Intent myIntent = new Intent(mContext, CardioActivity.class);
                                myIntent.putExtra("id", exercisesList.get(v.getId()).getExerciseID());
                                myIntent.putExtra("name", exercisesList.get(v.getId()).getExerciseName());
                                startActivityForResult(myIntent, 600);
                            }
                        });

                        Issue.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(final View v) {
                                final FragmentManager fragmentManager = getFragmentManager();
                                SummaryOptionsDialog myDialog = SummaryOptionsDialog.newInstance(new Listeners.SummaryListener() {
                                    public void onEdit(int i) {
                                        // The edit screen receives each cardio field as its own
                                        // extra, taken from the same array indexes used for
                                        // display.
                                        Intent myIntent = new Intent(mContext, CardioEditActivity.class);
                                        myIntent.putExtra("summaryEdit", true);
                                        myIntent.putExtra("id", Integer.toString(exercisesList.get(i).getID()));
                                        myIntent.putExtra("date", exercisesList.get(i).getDate() + " " + exercisesList.get(i).getTime());
                                        myIntent.putExtra("name", exercisesList.get(i).getExerciseName());
                                        myIntent.putExtra("hr", exercisesList.get(i).getCardio()[0]);
                                        myIntent.putExtra("min", exercisesList.get(i).getCardio()[1]);
                                        myIntent.putExtra("sec", exercisesList.get(i).getCardio()[2]);
                                        myIntent.putExtra("distance", exercisesList.get(i).getCardio()[3]);
                                        myIntent.putExtra("heart", exercisesList.get(i).getCardio()[4]);
                                        myIntent.putExtra("calories", exercisesList.get(i).getCardio()[5]);
                                        myIntent.putExtra("notes", exercisesList.get(i).getNotes());
                                        startActivityForResult(myIntent, 600);
                                    }

                                    public void onDelete(int i) {
                                        FragmentManager fragmentManager = getFragmentManager();
                                        DeleteCardioSummaryDialog myDialog1 = DeleteCardioSummaryDialog.newInstance(new Listeners.SummaryDeleteCardioListener() {
                                            public void onDelete() {
                                                isUpdate = true;
                                                reloadList();
                                            }
                                        }, Integer.toString(exercisesList.get(i).getID()));
                                        myDialog1.show(fragmentManager, "DeleteCardioSummaryFragment");
                                    }
                                }, v.getId());
                                myDialog.show(fragmentManager, "SummaryOptionsFragment");
                                return true;
                            }
                        });

                        if (isCancelled()) return;
                        historyLayout.addView(Issue);
                    }
                }
            } else {
                // Reached when the day has no strength or cardio entries, such as after its last
                // entry is deleted; the caller gets RESULT_OK and the update flag if anything
                // changed.
                Intent intent = new Intent();
                if(isUpdate) intent.putExtra("update", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here so the update flag reaches the caller through setResult before the
        // activity finishes; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            if(isUpdate) intent.putExtra("update", true);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
