/*
 * Shows a date-bounded graph of one cardio exercise's sessions, switchable among duration,
 * distance, heart rate, calories and speed, with tap-for-details and image sharing. onCreateView
 * sets up the views and starts graphTask. graphTask queries the database, caches every session as
 * a string array in data, derives the plotted points, axis bounds, label spacing and regression
 * line, then builds a new GraphView. New dates rerun graphTask through updateData, while a new
 * spinner choice runs changeLineTask, which rebuilds points from the cached data and feeds the
 * existing GraphView. Both tasks raise isLoading, blocking spinner-driven rebuilds until they
 * finish.
 */
package com.melsavik.workoutlog;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

/**
 * Must be added with arguments holding a string "id" and an optional boolean "isRoutine". It must
 * be hosted by RunRoutine when isRoutine is true and by CardioActivity otherwise, because
 * onCreateView reads the bundle without a null check and casts the activity to match.
 */
public class CardioGraphFragment extends Fragment {
    private LinearLayout error;
    private TextView errorText;
    private LinearLayout fromLayout;
    private LinearLayout toLayout;
    private TextView label;
    private TextView title;
    private TextView value;
    /**
     * Set by graphTask when the query returned no rows or the task was cancelled before reading
     * them; graphTask's onPreExecute clears it for each new load, and the share action and
     * changeLineTask's onPostExecute both check it.
     */
    private boolean emptyCardio = false;
    /**
     * One entry per session from the last graphTask, in date then time order: [0] the "yyyy-MM-dd
     * HH:mm" start, [1] to [3] the hour, minute and second strings of the duration, [4] duration
     * in minutes, [5] distance, [6] heart, [7] calories, [8] speed; null marks a missing value.
     */
    private ArrayList<String[]> data;
    /**
     * Maps each plotted point index to its row in data, since rows lacking the current value are
     * skipped; if only rows 0 and 2 have a heart value, the heart graph has dataLocs [0, 2].
     */
    private ArrayList<Integer> dataLocs;
    /**
     * Selected spinner position from 0 to 4; loc + 4 is the data column plotted, so Duration reads
     * [4] and Speed reads [8].
     */
    private int loc;
    private TextView from;
    private TextView to;
    private LinearLayout details;
    private LinearLayout graphLayout;
    private LinearLayout otherValue;
    private Calendar fromCalendar;
    private Calendar toCalendar;
    private DatePickerFragmentDialog fromPickerFrag;
    private DatePickerFragmentDialog toPickerFrag;
    /**
     * Whole days between graphObject's day-aligned min and max X, possibly grown by one so that it
     * splits evenly into axis labels.
     */
    private long dateDiff;
    private Spinner graphType;
    private ArrayAdapter<String> graphTypeAdapter;
    private ArrayList<String> graphTypeList;
    private String labelString;
    protected static Preferences appPrefs;
    /**
     * Plotted values and their timestamps in milliseconds, parallel lists indexed the same way as
     * dataLocs; every rebuild assigns new lists and passes them to GraphView.
     */
    private ArrayList<Float> yValues;
    private ArrayList<Long> xValues;
    /**
     * The current full load; updateData cancels it before starting a replacement.
     */
    private graphTask graph;
    /**
     * The current value-type rebuild; the spinner listener cancels it before starting another.
     */
    private changeLineTask changeLine;
    private GraphView myView;
    private Context mContext;
    private String id;
    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Chooses which host activity type is told in onCreateView that this fragment is live.
     */
    private boolean isRoutine;

    /**
     * Parses data[n][0], so the query's date and time columns must join into this pattern; a row
     * that fails to parse is dropped through the ParseException handler.
     */
    private SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private SimpleDateFormat dateHistoryFormat = new SimpleDateFormat("EEEE, MMM dd yyyy", Locale.getDefault());
    private GraphObject graphObject;
    private String cardioLabel; // KM or MI
    /**
     * True from onPreExecute to onPostExecute of either task, and the spinner listener ignores
     * selections while it is set. A cancelled AsyncTask skips onPostExecute, so the flag stays
     * true until the replacing task finishes.
     */
    private boolean isLoading = false;
    /**
     * Formats the from and to calendars for the query's inclusive bounds, so the stored date
     * column is compared as yyyy-MM-dd text.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private String TAG = "com.melsavik.workoutlog.CardioGraphFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getActivity();
        // appPrefs is static, so each view creation replaces the shared instance that both tasks
        // later read for the regression setting.
        appPrefs = new Preferences(mContext);
        dbHelper = new MySQLiteHelper(mContext);
        Bundle args;
        args = getArguments();
        id = args.getString("id");
        isRoutine = args.getBoolean("isRoutine", false);
        setHasOptionsMenu(true);

        // The cast follows isRoutine; any other host activity type throws ClassCastException here.
        if (isRoutine) {
            ((RunRoutine) getActivity()).setCardioGraphFragmentDestroyed(false);
        } else {
            ((CardioActivity) getActivity()).setCardioGraphFragmentDestroyed(false);
        }

        if (appPrefs.isStandard()) {
            labelString = "MPH"; // Controls what is displayed when the speed graph is shown and you touch the graph
            cardioLabel = "MI"; // Distance unit shown in the details of a touched point
        } else {
            labelString = "KPH";
            cardioLabel = "KM";
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.graphfragment, container, false);

        // Error
        error = (LinearLayout) view.findViewById(R.id.error);
        errorText = (TextView) view.findViewById(R.id.errorText);

        // Setup picking dates
        fromLayout = (LinearLayout) view.findViewById(R.id.fromLayout);
        from = (TextView) view.findViewById(R.id.from);
        to = (TextView) view.findViewById(R.id.to);
        toLayout = (LinearLayout) view.findViewById(R.id.toLayout);

        // The container for the graph
        graphLayout = (LinearLayout) view.findViewById(R.id.graph1);

        // Spinner to change which graph is being shown, etc.
        graphType = (Spinner) view.findViewById(R.id.graphType);

        details = (LinearLayout) view.findViewById(R.id.details);
        otherValue = (LinearLayout) view.findViewById(R.id.otherValue);
        title = (TextView) view.findViewById(R.id.title);
        value = (TextView) view.findViewById(R.id.value);
        label = (TextView) view.findViewById(R.id.label);

        // Default banner text for a start date after the end date; the share action overwrites it
        // when there is no data.
        errorText.setText("Start date must be before end date");

        // Get the current date and time
        fromCalendar = Calendar.getInstance();
        toCalendar = Calendar.getInstance();
        // Hours and minutes are zeroed because only the date part reaches the query, through
        // dateFormat.
        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        toCalendar.set(Calendar.HOUR_OF_DAY, 0);
        toCalendar.set(Calendar.MINUTE, 0);
        // The start moves back by the preferred range in days; a range of 30 gives a window from
        // 30 days ago through today, with both ends included by the query.
        fromCalendar.add(Calendar.DATE, -appPrefs.getDefaultGraphRange());
        from.setText(DateFormat.getDateFormat(mContext).format(fromCalendar.getTime()));
        to.setText(DateFormat.getDateFormat(mContext).format(toCalendar.getTime()));

        // A tap opens a date picker, while a long press only shows a hint toast.
        fromLayout.setOnClickListener(mFromClickListener);
        toLayout.setOnClickListener(mToClickListener);


        fromLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mContext, "Change start date", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        toLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mContext, "Change end date", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Setup the graphType spinner for changing which type of graph is being shown
        graphTypeList = new ArrayList<String>();
        // Order matters: position i plots data column i + 4, and the click listener treats
        // position 4 as speed, so reordering these entries changes which value each choice shows.
        graphTypeList.add("Duration");
        graphTypeList.add("Distance");
        graphTypeList.add("Heart");
        graphTypeList.add("Calories");
        graphTypeList.add("Speed");

        // The saved default also decides which column graphTask plots on the first load.
        loc = appPrefs.getDefaultCardioGraph();
        graphTypeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner, graphTypeList);
        graphTypeAdapter
                .setDropDownViewResource(R.layout.spinneritems);
        graphType.setAdapter(graphTypeAdapter);
        // The selection is set before the listener is attached; the listener's position != loc
        // check then ignores the first callback reporting this same position, avoiding a redundant
        // rebuild.
        graphType.setSelection(loc);

        graphType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView,
                                       int position, long rowId) {

                // Change to a different value type for the graph
                if (position != loc && !isLoading) {
                    loc = position;
                    // An unfinished rebuild is cancelled, so its onPostExecute never runs over the
                    // new one.
                    if (changeLine != null)
                        changeLine.cancel(true);
                    changeLine = new changeLineTask();
                    changeLine.execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // First load; its onPostExecute reads graphLayout's size, which is taken only when the
        // task completes.
        graph = new graphTask();
        graph.execute();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The share item may be absent from the menu, hence the null checks; its visibility
        // follows the social media preference each time the menu is prepared.
        MenuItem share = menu.findItem(R.id.action_share);
        // Show share via social media
        if (appPrefs.getShowSocialMedia()) {
            if (share != null)
                share.setVisible(true);
        } else {
            if (share != null)
                share.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // With nothing to draw, the error banner is shown instead of sharing.
            if (emptyCardio) {
                errorText.setText("No exercise data to share");
                // Banner sequence: slide down over 500 ms, and when that ends slide up over 500 ms
                // after a 3000 ms delay, then hide the view, so it stays visible for about four
                // seconds.
                final Animation slideDown = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
                slideDown.setDuration(500);
                final Animation slideUp = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
                slideUp.setAnimationListener(new Animation.AnimationListener() {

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
                slideUp.setDuration(500);
                slideUp.setStartOffset(3000);
                slideDown.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        error.startAnimation(slideUp);
                    }
                });
                error.setVisibility(View.VISIBLE);
                error.startAnimation(slideDown);
            } else {
                // Up to API 28, inserting into MediaStore's external images needs
                // WRITE_EXTERNAL_STORAGE. Request code 10 is matched in
                // onRequestPermissionsResult, which shares once the permission is granted; later
                // versions share directly.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Runtime requests exist only from API 23; below that, a failed check
                        // neither requests nor shares.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    10);
                        }
                    } else {
                        saveImage();
                    }
                } else {
                    saveImage();
                }
            }

        }
        // The share item also falls through to the superclass, whose result is returned for every
        // item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Handles only the storage request made by the share action; other codes go to the
            // default handling.
            case 10: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImage();
                } else {
                    Toast.makeText(getActivity(), "Permission required for image sharing",
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * getWritableDatabase can throw, which this method declares as SQLException; callers run it on
     * graphTask's background thread.
     */
    private void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Opens only when no handle exists or the last one was closed, so repeated calls reuse an open
     * database.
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
     * Closes through the helper; graphTask calls this at the end of every run, so the next run
     * opens again.
     */
    private void close() {
        dbHelper.close();
    }

    /**
     * Returns false for 3 or less; otherwise returns true unless some i with 2 <= i <= sqrt(number)
     * divides it. For 7, sqrt is 2.65, only i = 2 is tried and fails to divide, so the result is
     * true; for 10, sqrt is 3.16 and i = 2 divides, so the result is false. The label spacing code
     * uses it to decide whether to widen the day range.
     */
    public boolean isPrime(long number) {
        if (number <= 3) {
            return false;
        }
        for (long i = 2; i <= Math.sqrt(number); i++) {
            if (number % i == 0) {
                return false;
            }
        }
        return true;
    }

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
     * Opens a picker seeded with fromCalendar; the callback writes the picked date straight into
     * fromCalendar, so a wrong order is kept and only reported.
     */
    public void showFromDialog() {
        FragmentManager fm = getFragmentManager();
        fromPickerFrag = DatePickerFragmentDialog.newInstance(
                new Listeners.DateDialogFragmentListener() {

                    @Override
                    public void updateChangedDate(int year, int month,
                                                  int day) {
                        // set(year, month, day) keeps the time fields, which stay at 00:00 from
                        // onCreateView.
                        fromCalendar.set(year, month, day);
                        final String fromDate = DateFormat.getDateFormat(mContext).format(fromCalendar.getTime());
                        // Comparing the locale-formatted text skips a reload when the same day is
                        // picked again.
                        if (!fromDate.equals(from.getText().toString())) {
                            from.setText(fromDate);
                            // A start on or before the end reloads; otherwise the banner slides in
                            // and out as in the share action, and no reload happens.
                            if (fromCalendar.before(toCalendar)
                                    || fromCalendar.equals(toCalendar))
                                updateData();
                            else {
                                errorText.setText("Start date must be before end date");
                                final Animation slideDown = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
                                slideDown.setDuration(500);
                                final Animation slideUp = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
                                slideUp.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(
                                            Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(
                                            Animation animation) {
                                        error.setVisibility(View.GONE);
                                    }
                                });
                                slideUp.setDuration(500);
                                slideUp.setStartOffset(3000);
                                slideDown
                                        .setAnimationListener(new Animation.AnimationListener() {

                                            @Override
                                            public void onAnimationStart(
                                                    Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(
                                                    Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(
                                                    Animation animation) {
                                                error.startAnimation(slideUp);
                                            }
                                        });
                                error.setVisibility(View.VISIBLE);
                                error.startAnimation(slideDown);
                            }
                        }
                    }

                }, fromCalendar);

        fromPickerFrag.show(fm, "DateDialogFragment");
    }

    /**
     * Works like showFromDialog for the end date, seeded with toCalendar and writing into it.
     */
    public void showToDialog() {
        FragmentManager fm = getFragmentManager();
        toPickerFrag = DatePickerFragmentDialog.newInstance(
                new Listeners.DateDialogFragmentListener() {

                    @Override
                    public void updateChangedDate(int year, int month,
                                                  int day) {
                        toCalendar.set(year, month, day);
                        final String toDate = DateFormat.getDateFormat(mContext).format(toCalendar.getTime());
                        if (!toDate.equals(to.getText().toString())) {
                            to.setText(toDate);
                            if (fromCalendar.before(toCalendar)
                                    || fromCalendar.equals(toCalendar))
                                updateData();
                            else {
                                errorText.setText("Start date must be before end date");
                                final Animation slideDown = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
                                slideDown.setDuration(500);
                                final Animation slideUp = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
                                slideUp.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(
                                            Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(
                                            Animation animation) {
                                        error.setVisibility(View.GONE);
                                    }
                                });
                                slideUp.setDuration(500);
                                slideUp.setStartOffset(3000);
                                slideDown
                                        .setAnimationListener(new Animation.AnimationListener() {

                                            @Override
                                            public void onAnimationStart(
                                                    Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(
                                                    Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(
                                                    Animation animation) {
                                                error.startAnimation(slideUp);
                                            }
                                        });
                                error.setVisibility(View.VISIBLE);
                                error.startAnimation(slideDown);
                            }
                        }
                    }
                }, toCalendar);

        toPickerFrag.show(fm, "DateDialogFragment");
    }

    /**
     * Cancels the running load before starting a fresh one; a cancelled AsyncTask never runs
     * onPostExecute, so only the newest load replaces the graph. graph is first set in
     * onCreateView, so this must not run before it.
     */
    public void updateData() {
        graph.cancel(true);
        graph = new graphTask();
        graph.execute();
    }

    /**
     * Full load: queries the sessions in the date window, fills data and the plotted lists for the
     * current loc, computes axis bounds, label spacing and the regression line on graphObject,
     * then replaces the GraphView on the UI thread.
     */
    private class graphTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            isLoading = true;
            // Cleared here and set again in the background only when nothing is loaded.
            emptyCardio = false;
        }

        @Override
        protected String doInBackground(Void... params) {
            float yValue;
            String dateText;
            String timeText;
            String distanceText;
            String heartText;
            String caloriesText;
            float distance;
            float heart;
            float calories;
            Calendar horizontalUnits = Calendar.getInstance();

            // The new list is assigned before the query, so anything reading data from here on
            // sees only rows of this load.
            data = new ArrayList<String[]>();
            // When open succeeds, the checkDBForOpen call that follows does nothing.
            open();
            checkDBForOpen();
            Cursor cursor = null;
            // Cardio records of this exercise within the selected dates
            String query = "SELECT a.id, a.exercise, a.date, a.time, b.time, b.distance, b.heart, b.calories, a.comment" +
                    " FROM workouts a INNER JOIN cardio b ON a.id = b.date_id" +
                    " WHERE a.exercise_id=?" +
                    " AND a.date >= ?" +
                    " AND a.date <= ?" +
                    " ORDER BY a.date ASC, a.time ASC";
            // Placeholders in order: exercise id, start date, end date; both bounds are inclusive
            // and compared as yyyy-MM-dd text.
            String[] queryArgs = new String[]{String.valueOf(id),
                    dateFormat.format(fromCalendar.getTime()),
                    dateFormat.format(toCalendar.getTime())};
            // If the task is cancelled before querying, cursor stays null, and the isCancelled
            // check on the next condition short-circuits before it is used.
            if (!isCancelled()) {
                cursor = database.rawQuery(query, queryArgs);
            }

            // A cancellation here and an empty result both go to the else branch, which sets
            // emptyCardio.
            if (!isCancelled() && cursor.moveToFirst()) {
                dataLocs = new ArrayList<Integer>();
                yValues = new ArrayList<Float>();
                xValues = new ArrayList<Long>();
                graphObject = new GraphObject();
                // The bounds start at opposite extremes so that the first plotted point replaces
                // them.
                graphObject.setMaxXValue(Long.MIN_VALUE);
                graphObject.setMinXValue(Long.MAX_VALUE);
                graphObject.setTrueMaxXValue(Long.MIN_VALUE);
                graphObject.setTrueMinXValue(Long.MAX_VALUE);
                graphObject.setMaxYValue(Float.MIN_VALUE);
                graphObject.setMinYValue(Float.MAX_VALUE);
                graphObject.setShowRegression(appPrefs.getShowRegressionLine());
                // Loop through the cardio records from the selected dates
                while (!isCancelled() && !cursor.isAfterLast()) {
                    // A ParseException from either parse of dateText drops only this row, and the
                    // loop still advances.
                    try {
                        if (!isCancelled()) {
                            // Get all values for record
                            dateText = cursor.getString(2)
                                    + " " + cursor.getString(3);
                            if (!isCancelled()) {
                                // A null duration becomes an empty string, which has no colon and
                                // so yields a missing time and speed below.
                                timeText = cursor.isNull(4) ? "" : cursor.getString(4);
                                if (!isCancelled()) {
                                    // Float.MIN_VALUE is the missing-value marker: a null or empty
                                    // column maps to it, and later code tests equality with it to
                                    // store null instead of a number.
                                    distance = cursor.isNull(5) || cursor.getString(5).length() <= 0 ? Float.MIN_VALUE : cursor.getFloat(5);
                                    if (!isCancelled()) {
                                        heart = cursor.isNull(6) || cursor.getString(6).length() <= 0 ? Float.MIN_VALUE : cursor.getFloat(6);
                                        if (!isCancelled()) {
                                            calories = cursor.isNull(7) || cursor.getString(7).length() <= 0 ? Float.MIN_VALUE : cursor.getFloat(7);

                                            horizontalUnits.setTime(
                                                    datetimeFormat.parse(dateText));
                                            float speed;
                                            float time;
                                            // Missing values are kept as null strings in data, so
                                            // the detail row leaves them blank and the loc + 4
                                            // lookup skips them.
                                            distanceText = distance == Float.MIN_VALUE ? null : Float.toString(distance);
                                            heartText = heart == Float.MIN_VALUE ? null : Float.toString(heart);
                                            caloriesText = calories == Float.MIN_VALUE ? null : Float.toString(calories);
                                            String hour;
                                            String minute;
                                            String second;
                                            // timeText is expected as "HH:MM:SS"; duration is stored in minutes
                                            int firstColon = timeText.indexOf(":");
                                            if (firstColon > 0) {
                                                // The second colon is found in the text after the
                                                // first and offset back. For "1:05:30", firstColon
                                                // is 1 and the rest "05:30" has a colon at 2, so
                                                // secondColon is 1 + 1 + 2 = 4, giving hour "1",
                                                // minute "05" and second "30".
                                                int secondColon = firstColon + 1 + timeText.substring(firstColon + 1).indexOf(":");
                                                if ((secondColon - firstColon - 1) > 0) {
                                                    hour = timeText.substring(0, firstColon);
                                                    minute = timeText.substring(firstColon + 1, secondColon);
                                                    second = timeText.substring(secondColon + 1);
                                                    // Minutes = hours * 60 + minutes + seconds / 60:
                                                    // "1:05:30" gives 60 + 5 + 0.5 = 65.5, rounded to
                                                    // two decimals on the next line.
                                                    time = Integer.parseInt(timeText.substring(0, firstColon)) * 60 + Integer.parseInt(timeText.substring(firstColon + 1, secondColon)) + Integer.parseInt(timeText.substring(secondColon + 1)) / 60f;
                                                    time = (float) (Math.round(time * 100) / 100.0);
                                                    // Speed is distance per hour: 10 units over 65.5
                                                    // minutes is 10 / (65.5 / 60) = 9.1603, stored as
                                                    // 9.16; with no distance the speed stays missing.
                                                    speed = distance == Float.MIN_VALUE ? Float.MIN_VALUE : (float) (Math.round(distance / (time / 60f) * 100) / 100.0);
                                                } else {
                                                    hour = null;
                                                    minute = timeText.substring(0, firstColon);
                                                    second = timeText.substring(firstColon + 1);
                                                    time = Integer.parseInt(timeText.substring(0, firstColon)) + Integer.parseInt(timeText.substring(firstColon + 1)) / 60f;
                                                    time = (float) (Math.round(time * 100) / 100.0);
                                                    speed = distance == Float.MIN_VALUE ? Float.MIN_VALUE : (float) (Math.round(distance / (time / 60f) * 100) / 100.0);
                                                }
                                            } else {
                                                // No colon means no usable duration, so time, speed
                                                // and the hour, minute and second strings are all
                                                // missing.
                                                time = Float.MIN_VALUE;
                                                speed = Float.MIN_VALUE;
                                                minute = second = hour = null;
                                            }
                                            String speedDisplay = speed != Float.MIN_VALUE ? Float.toString(speed) : null;
                                            // This column order defines data's layout; the
                                            // spinner's loc + 4 indexing and the click listener's
                                            // reads of [1] to [7] both rely on it.
                                            data.add(new String[]{dateText, hour, minute, second, time != Float.MIN_VALUE ? Float.toString(time) : null, distanceText, heartText, caloriesText, speedDisplay});
                                            // Reads the just-added row's column for the current
                                            // graph type; a row lacking it stays in data but is
                                            // not plotted.
                                            yValue = data.get(data.size() - 1)[loc + 4] != null ? Float.parseFloat(data.get(data.size() - 1)[loc + 4]) : Float.MIN_VALUE;

                                            if (yValue != Float.MIN_VALUE) {
                                                // Records which data row this point came from, so a
                                                // tap on the graph can find the full session.
                                                dataLocs.add(data.size() - 1);
                                                yValues.add(yValue);
                                                xValues.add(horizontalUnits.getTimeInMillis());
                                                graphObject.addPoint();
                                                // The true max is the latest actual timestamp, which
                                                // the regression line uses.
                                                if (horizontalUnits.getTimeInMillis() > graphObject.getTrueMaxXValue()) {
                                                    graphObject.setTrueMaxXValue(horizontalUnits.getTimeInMillis());
                                                }
                                                // The axis max is instead midnight at the start of
                                                // the next day, so a point at 18:30 extends it to
                                                // 00:00 of the following day. This changes
                                                // horizontalUnits, hence the reparse before the min
                                                // checks.
                                                if (horizontalUnits.getTimeInMillis() > graphObject.getMaxXValue()) {
                                                    horizontalUnits.set(Calendar.HOUR_OF_DAY, 0);
                                                    horizontalUnits.set(Calendar.MINUTE, 0);
                                                    horizontalUnits.set(Calendar.SECOND, 0);
                                                    horizontalUnits.set(Calendar.MILLISECOND, 0);
                                                    horizontalUnits.add(Calendar.DATE, 1);
                                                    graphObject.setMaxXValue(horizontalUnits.getTimeInMillis());
                                                }
                                                // Restores the exact timestamp, which the block
                                                // above may have moved to the next midnight.
                                                horizontalUnits.setTime(
                                                        datetimeFormat.parse(dateText));

                                                if (horizontalUnits.getTimeInMillis() < graphObject.getTrueMinXValue()) {
                                                    graphObject.setTrueMinXValue(horizontalUnits.getTimeInMillis());
                                                }
                                                // The axis min is midnight at the start of the
                                                // earliest point's day, so the axis covers whole
                                                // days.
                                                if (horizontalUnits.getTimeInMillis() < graphObject.getMinXValue()) {
                                                    horizontalUnits.set(Calendar.HOUR_OF_DAY, 0);
                                                    horizontalUnits.set(Calendar.MINUTE, 0);
                                                    horizontalUnits.set(Calendar.SECOND, 0);
                                                    horizontalUnits.set(Calendar.MILLISECOND, 0);
                                                    graphObject.setMinXValue(horizontalUnits.getTimeInMillis());
                                                }
                                                if (yValue > graphObject.getMaxYValue()) {
                                                    graphObject.setMaxYValue(yValue);
                                                }
                                                if (yValue < graphObject.getMinYValue()) {
                                                    graphObject.setMinYValue(yValue);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else
                            break;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The cursor advances only while the task is not cancelled, so a cancellation
                    // ends the loop with the rows read so far.
                    if (!isCancelled()) {
                        cursor.moveToNext();
                    } else
                        break;
                }

                // Day count between the day-aligned bounds; rounding absorbs days that are not
                // exactly 24 hours long in the default time zone. Sessions spread over three
                // calendar days give 3.
                dateDiff = Math.round((graphObject.getMaxXValue() - graphObject.getMinXValue()) / (1000 * 60 * 60 * 24.0));
                // Avoid a prime day range, or an odd one above six days
                if (isPrime(dateDiff) || (dateDiff % 2 != 0 && dateDiff > 6)) {
                    // Widening moves the axis start back one day and adds one to the count: 7
                    // passes isPrime and becomes 8, while 9 is odd and above six and becomes 10.
                    Date date = new Date(graphObject.getMinXValue());
                    horizontalUnits.setTime(date);
                    horizontalUnits.add(Calendar.DATE, -1);
                    graphObject.setMinXValue(horizontalUnits.getTimeInMillis());
                    dateDiff++;
                }
                // Use the largest label count from six down to two that divides the day range
                if (dateDiff % 6 == 0) {
                    // For 8 days, 8 % 4 = 0 gives four labels two days apart; for 10 days, five
                    // labels two days apart. A count of 1, from sessions all on one day, matches
                    // no case and leaves spacing and label count unset.
                    graphObject.setXSpacing((int) dateDiff / 6);
                    graphObject.setXLabelCount(6);
                } else if (dateDiff % 5 == 0) {
                    graphObject.setXSpacing((int) dateDiff / 5);
                    graphObject.setXLabelCount(5);
                } else if (dateDiff % 4 == 0) {
                    graphObject.setXSpacing((int) dateDiff / 4);
                    graphObject.setXLabelCount(4);
                } else if (dateDiff % 3 == 0) {
                    graphObject.setXSpacing((int) dateDiff / 3);
                    graphObject.setXLabelCount(3);
                } else if (dateDiff % 2 == 0) {
                    graphObject.setXSpacing((int) dateDiff / 2);
                    graphObject.setXLabelCount(2);
                }
                // Least squares regression with x in days since the first point
                float xSum = 0f;
                float ySum = 0f;
                float xxSum = 0f;
                float xySum = 0f;
                int size = 0;
                for (int i = 0; i < yValues.size(); i++) {
                    ySum += yValues.get(i);
                    // x is fractional days since trueMin, not since the day-aligned axis min, so
                    // the first session sits at x = 0.
                    xSum += ((xValues.get(i) - graphObject.getTrueMinXValue()) / (1000 * 60 * 60 * 24.0));
                    xySum += yValues.get(i) * ((xValues.get(i) - graphObject.getTrueMinXValue()) / (1000 * 60 * 60 * 24.0));
                    xxSum += (xValues.get(i) - graphObject.getTrueMinXValue()) / (1000 * 60 * 60 * 24.0) * ((xValues.get(i) - graphObject.getTrueMinXValue()) / (1000 * 60 * 60 * 24.0));
                    size++;
                }
                // Closed-form least-squares slope and intercept. Two points at x 0 and 2 with y 10
                // and 14 give m = (2*28 - 2*24) / (2*4 - 4) = 2 and b = (24*4 - 2*28) / 4 = 10.
                // With one point, or all points at the same instant, the denominator is zero; the
                // line is then flat at the mean.
                float denominator = size * xxSum - xSum * xSum;
                float m = denominator == 0 ? 0 : (size * xySum - xSum * ySum) / denominator;
                float b = denominator == 0 ? ySum / size : (ySum * xxSum - xSum * xySum) / denominator;
                // y = mx + b
                graphObject.setLeftRegressionYValue(
                        (float) ((graphObject.getTrueMinXValue() - graphObject.getTrueMinXValue()) / (1000 * 60 * 60 * 24.0)) * m + b);
                graphObject.setRightRegressionYValue(
                        (float) ((graphObject.getTrueMaxXValue() - graphObject.getTrueMinXValue()) / (1000 * 60 * 60 * 24.0)) * m + b);
                // The line first spans trueMin to trueMax, and its left end is always b because
                // its x offset is zero.
                graphObject.setLeftRegressionXValue(graphObject.getTrueMinXValue());
                graphObject.setRightRegressionXValue(graphObject.getTrueMaxXValue());
                // An end outside the data's Y range is pulled in along the line. With b = 10, m =
                // 0.5 per day and a 20-day span, the right end is 20; if maxY is 18, the end moves
                // to y 18 at x = (18 - 10) / 0.5 = 16 days after trueMin, converted to
                // milliseconds.
                if (graphObject.getRightRegressionYValue() > graphObject.getMaxYValue()) {
                    graphObject.setRightRegressionYValue(graphObject.getMaxYValue());
                    // x = (y - b) / m
                    graphObject.setRightRegressionXValue((long) ((graphObject.getMaxYValue() - b) / m * (1000 * 60 * 60 * 24.0) + graphObject.getTrueMinXValue()));
                }
                // The below-range case mirrors the one above, using minY.
                if (graphObject.getRightRegressionYValue() < graphObject.getMinYValue()) {
                    graphObject.setRightRegressionYValue(graphObject.getMinYValue());
                    graphObject.setRightRegressionXValue((long) ((graphObject.getMinYValue() - b) / m * (1000 * 60 * 60 * 24.0) + graphObject.getTrueMinXValue()));
                }
                // The same clamping applies to the left end, for a line that starts above the
                // maximum or below the minimum.
                if (graphObject.getLeftRegressionYValue() > graphObject.getMaxYValue()) {
                    graphObject.setLeftRegressionYValue(graphObject.getMaxYValue());
                    graphObject.setLeftRegressionXValue((long) ((graphObject.getMaxYValue() - b) / m * (1000 * 60 * 60 * 24.0) + graphObject.getTrueMinXValue()));
                }
                if (graphObject.getLeftRegressionYValue() < graphObject.getMinYValue()) {
                    graphObject.setLeftRegressionYValue(graphObject.getMinYValue());
                    graphObject.setLeftRegressionXValue((long) ((graphObject.getMinYValue() - b) / m * (1000 * 60 * 60 * 24.0) + graphObject.getTrueMinXValue()));
                }
            } else {
                // Reached for an empty window or a cancellation before reading; graphObject and
                // the point lists keep what the previous load left, which is null on the first
                // load. A cancelled run leaves the flag to the run that replaced it.
                if (!isCancelled()) {
                    emptyCardio = true;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // The database is closed after every load, since changeLineTask works only from data.
            close();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Every full load builds a new GraphView, sized from graphLayout's current width and
            // height and given the emptyCardio flag.
            myView = new GraphView(mContext, new Listeners.GraphClickListener() {
                @Override
                public void graphClicked(int position) {
                    // The lists are being replaced in the background while a task runs.
                    if (isLoading)
                        return;
                    // On a tap, position indexes yValues and xValues, and dataLocs.get(position)
                    // picks the matching data row to fill a session row inflated from the history
                    // list layout.
                    LayoutInflater vi = LayoutInflater.from(mContext);
                    View row = vi.inflate(R.layout.cardiohistorylistview, null);

                    TextView date = (TextView) row.findViewById(R.id.date);
                    TextView time = (TextView) row.findViewById(R.id.time);
                    TextView cardioTimeHour = (TextView) row.findViewById(R.id.cardioTimeHour);
                    TextView cardioTime1stColon = (TextView) row.findViewById(R.id.cardioTime1stColon);
                    TextView cardioTimeMinute = (TextView) row.findViewById(R.id.cardioTimeMinute);
                    TextView cardioTime2ndColon = (TextView) row.findViewById(R.id.cardioTime2ndColon);
                    TextView cardioTimeSecond = (TextView) row.findViewById(R.id.cardioTimeSecond);
                    TextView cardioDistance = (TextView) row.findViewById(R.id.cardioDistance);
                    TextView cardioDistanceLabel = (TextView) row.findViewById(R.id.cardioDistanceLabel);
                    TextView cardioHeart = (TextView) row.findViewById(R.id.cardioHeart);
                    TextView cardioHeartLabel = (TextView) row.findViewById(R.id.cardioHeartLabel);
                    TextView cardioCalories = (TextView) row.findViewById(R.id.cardioCalories);
                    LinearLayout notesLayout = (LinearLayout) row.findViewById(R.id.notesLayout);
                    // Notes stay hidden, because the query's comment column is never copied into
                    // data.
                    notesLayout.setVisibility(View.GONE);

                    Calendar horizontalUnits = Calendar.getInstance();
                    horizontalUnits.setTime(new Date(xValues.get(position)));

                    date.setText(dateHistoryFormat.format(horizontalUnits.getTime()));
                    time.setText(DateFormat.getTimeFormat(mContext).format(horizontalUnits.getTime()));
                    cardioTimeHour.setText(data.get(dataLocs.get(position))[1]);
                    cardioTimeMinute.setText(data.get(dataLocs.get(position))[2]);
                    cardioTimeSecond.setText(data.get(dataLocs.get(position))[3]);
                    cardioDistance.setText(data.get(dataLocs.get(position))[5]);
                    cardioDistanceLabel.setText(cardioLabel);
                    cardioHeart.setText(data.get(dataLocs.get(position))[6]);
                    cardioCalories.setText(data.get(dataLocs.get(position))[7]);

                    // The colons show when any of hour, minute or second is non-empty, so a
                    // session with no duration shows no stray separators.
                    if ((data.get(dataLocs.get(position))[1] != null && !data.get(dataLocs.get(position))[1].isEmpty()) || (data.get(dataLocs.get(position))[2] != null && !data.get(dataLocs.get(position))[2].isEmpty()) || (data.get(dataLocs.get(position))[3] != null && !data.get(dataLocs.get(position))[3].isEmpty())) {
                        cardioTime1stColon.setVisibility(View.VISIBLE);
                        cardioTime2ndColon.setVisibility(View.VISIBLE);
                    } else {
                        cardioTime1stColon.setVisibility(View.GONE);
                        cardioTime2ndColon.setVisibility(View.GONE);
                    }

                    // The unit label appears only beside a present distance.
                    if (data.get(dataLocs.get(position))[5] != null && !data.get(dataLocs.get(position))[5].isEmpty()) {
                        cardioDistanceLabel.setVisibility(View.VISIBLE);
                    } else {
                        cardioDistanceLabel.setVisibility(View.GONE);
                    }

                    if (data.get(dataLocs.get(position))[6] == null) {
                        cardioHeartLabel.setVisibility(View.GONE);
                    } else {
                        cardioHeartLabel.setVisibility(View.VISIBLE);
                    }

                    details.removeAllViews();
                    details.addView(row);

                    // Position 4 is Speed, the only value not in the session row, so it is shown
                    // separately with the MPH or KPH label.
                    if (graphType.getSelectedItemPosition() == 4) {
                        otherValue.setVisibility(View.VISIBLE);
                        title.setText(graphTypeList.get(graphType.getSelectedItemPosition()));
                        value.setText(Float.toString(yValues.get(position)));
                        label.setText(labelString);

                    }
                }

                @Override
                public void graphClickedNone() {
                    // A tap on no point clears the details and the extra value.
                    details.removeAllViews();
                    otherValue.setVisibility(View.GONE);
                    label.setText("");
                }
            }, new int[]{graphLayout.getWidth(), graphLayout.getHeight()}, yValues, xValues, graphObject, emptyCardio);
            // The view handles its own touches, which drive the two callbacks above.
            myView.setFocusable(true);
            myView.setOnTouchListener(myView);
            details.removeAllViews();
            otherValue.setVisibility(View.GONE);
            label.setText("");
            // The previous GraphView is removed, so the container holds exactly one graph.
            graphLayout.removeAllViews();

            graphLayout.addView(myView);
            // Only from this point can the spinner start a changeLineTask; a type picked during
            // the load is applied now.
            isLoading = false;
            if (graphType.getSelectedItemPosition() != loc) {
                loc = graphType.getSelectedItemPosition();
                changeLine = new changeLineTask();
                changeLine.execute();
            }
        }
    }

    /**
     * Rebuilds the plotted lists, bounds, spacing and regression for the new loc from the cached
     * data rows, repeating graphTask's per-point logic without the query, then updates the
     * existing GraphView. A non-cancelable progress dialog covers the work.
     */
    private class changeLineTask extends AsyncTask<Void, Void, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Uses getActivity, so this task must start while the fragment is attached.
            dialog = new ProgressDialog(getActivity(), R.style.GenericProgressIndicatorDialog);
            dialog.setCancelable(false);
            dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mContext));
            dialog.show();
            isLoading = true;
        }

        @Override
        protected String doInBackground(Void... params) {
            float yValue;
            Calendar horizontalUnits = Calendar.getInstance();
            if (!isCancelled()) {
                // Fresh lists and a fresh GraphObject start from the same extremes as in
                // graphTask.
                dataLocs = new ArrayList<Integer>();
                yValues = new ArrayList<Float>();
                xValues = new ArrayList<Long>();
                graphObject = new GraphObject();
                graphObject.setMaxXValue(Long.MIN_VALUE);
                graphObject.setMinXValue(Long.MAX_VALUE);
                graphObject.setTrueMaxXValue(Long.MIN_VALUE);
                graphObject.setTrueMinXValue(Long.MAX_VALUE);
                graphObject.setMaxYValue(Float.MIN_VALUE);
                graphObject.setMinYValue(Float.MAX_VALUE);
                graphObject.setShowRegression(appPrefs.getShowRegressionLine());
                // Repopulate with new arraylists for the new loc
                for (int i = 0; i < data.size(); i++) {
                    if (!isCancelled()) {
                        try {
                            String dateText = data.get(i)[0];

                            horizontalUnits.setTime(
                                    datetimeFormat.parse(dateText));

                            // Column choice uses the same loc + 4 as graphTask; with loc 1 this
                            // reads distance at [5].
                            yValue = data.get(i)[loc + 4] != null ? Float.parseFloat(data.get(i)[loc + 4]) : Float.MIN_VALUE;

                            if (yValue != Float.MIN_VALUE) {
                                // Keeps the data row index i, since skipped rows make point
                                // indices and row indices differ.
                                dataLocs.add(i);
                                yValues.add(yValue);
                                xValues.add(horizontalUnits.getTimeInMillis());
                                graphObject.addPoint();
                                if (horizontalUnits.getTimeInMillis() > graphObject.getTrueMaxXValue()) {
                                    graphObject.setTrueMaxXValue(horizontalUnits.getTimeInMillis());
                                }
                                if (horizontalUnits.getTimeInMillis() > graphObject.getMaxXValue()) {
                                    horizontalUnits.set(Calendar.HOUR_OF_DAY, 0);
                                    horizontalUnits.set(Calendar.MINUTE, 0);
                                    horizontalUnits.set(Calendar.SECOND, 0);
                                    horizontalUnits.set(Calendar.MILLISECOND, 0);
                                    horizontalUnits.add(Calendar.DATE, 1);
                                    graphObject.setMaxXValue(horizontalUnits.getTimeInMillis());
                                }
                                // Reparse to undo the next-midnight shift before checking the
                                // minimum.
                                horizontalUnits.setTime(
                                        datetimeFormat.parse(dateText));
                                if (horizontalUnits.getTimeInMillis() < graphObject.getTrueMinXValue()) {
                                    graphObject.setTrueMinXValue(horizontalUnits.getTimeInMillis());
                                }
                                if (horizontalUnits.getTimeInMillis() < graphObject.getMinXValue()) {
                                    horizontalUnits.set(Calendar.HOUR_OF_DAY, 0);
                                    horizontalUnits.set(Calendar.MINUTE, 0);
                                    horizontalUnits.set(Calendar.SECOND, 0);
                                    horizontalUnits.set(Calendar.MILLISECOND, 0);
                                    graphObject.setMinXValue(horizontalUnits.getTimeInMillis());
                                }
                                if (yValue > graphObject.getMaxYValue()) {
                                    graphObject.setMaxYValue(yValue);
                                }
                                if (yValue < graphObject.getMinYValue()) {
                                    graphObject.setMinYValue(yValue);
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else
                        break;
                }

                // Same day count and widening as in graphTask; the bounds can differ per value
                // type because rows missing the value are not plotted.
                dateDiff = Math.round((graphObject.getMaxXValue() - graphObject.getMinXValue()) / (1000 * 60 * 60 * 24.0));

                // Avoid a prime day range, or an odd one above six days
                if (isPrime(dateDiff) || (dateDiff % 2 != 0 && dateDiff > 6)) {
                    Date date = new Date(graphObject.getMinXValue());
                    horizontalUnits.setTime(date);
                    horizontalUnits.add(Calendar.DATE, -1);
                    graphObject.setMinXValue(horizontalUnits.getTimeInMillis());
                    dateDiff++;
                }
                // Use the largest label count from six down to two that divides the day range
                if (dateDiff % 6 == 0) {
                    graphObject.setXSpacing((int) dateDiff / 6);
                    graphObject.setXLabelCount(6);
                } else if (dateDiff % 5 == 0) {
                    graphObject.setXSpacing((int) dateDiff / 5);
                    graphObject.setXLabelCount(5);
                } else if (dateDiff % 4 == 0) {
                    graphObject.setXSpacing((int) dateDiff / 4);
                    graphObject.setXLabelCount(4);
                } else if (dateDiff % 3 == 0) {
                    graphObject.setXSpacing((int) dateDiff / 3);
                    graphObject.setXLabelCount(3);
                } else if (dateDiff % 2 == 0) {
                    graphObject.setXSpacing((int) dateDiff / 2);
                    graphObject.setXLabelCount(2);
                }
                // Least squares regression with x in days since the first point
                float xSum = 0f;
                float ySum = 0f;
                float xxSum = 0f;
                float xySum = 0f;
                int size = 0;
                for (int i = 0; i < yValues.size(); i++) {
                    ySum += yValues.get(i);
                    // Logs each x offset in days for debugging.
                    Log.d(TAG, Double.toString((xValues.get(i) - graphObject.getTrueMinXValue()) / (1000 * 60 * 60 * 24.0)));
                    xSum += ((xValues.get(i) - graphObject.getTrueMinXValue()) / (1000 * 60 * 60 * 24.0));
                    xySum += yValues.get(i) * ((xValues.get(i) - graphObject.getTrueMinXValue()) / (1000 * 60 * 60 * 24.0));
                    xxSum += (xValues.get(i) - graphObject.getTrueMinXValue()) / (1000 * 60 * 60 * 24.0) * ((xValues.get(i) - graphObject.getTrueMinXValue()) / (1000 * 60 * 60 * 24.0));
                    size++;
                }
                // As in graphTask, fewer than two distinct timestamps leave a zero denominator.
                float denominator = size * xxSum - xSum * xSum;
                float m = denominator == 0 ? 0 : (size * xySum - xSum * ySum) / denominator;
                float b = denominator == 0 ? ySum / size : (ySum * xxSum - xSum * xySum) / denominator;

                // y = mx + b
                graphObject.setLeftRegressionYValue(
                        (float) ((graphObject.getTrueMinXValue() - graphObject.getTrueMinXValue()) / (1000 * 60 * 60 * 24.0)) * m + b);
                graphObject.setRightRegressionYValue(
                        (float) ((graphObject.getTrueMaxXValue() - graphObject.getTrueMinXValue()) / (1000 * 60 * 60 * 24.0)) * m + b);
                graphObject.setLeftRegressionXValue(graphObject.getTrueMinXValue());
                graphObject.setRightRegressionXValue(graphObject.getTrueMaxXValue());
                if (graphObject.getRightRegressionYValue() > graphObject.getMaxYValue()) {
                    graphObject.setRightRegressionYValue(graphObject.getMaxYValue());
                    // x = (y - b) / m
                    graphObject.setRightRegressionXValue((long) ((graphObject.getMaxYValue() - b) / m * (1000 * 60 * 60 * 24.0) + graphObject.getTrueMinXValue()));
                }
                if (graphObject.getRightRegressionYValue() < graphObject.getMinYValue()) {
                    graphObject.setRightRegressionYValue(graphObject.getMinYValue());
                    graphObject.setRightRegressionXValue((long) ((graphObject.getMinYValue() - b) / m * (1000 * 60 * 60 * 24.0) + graphObject.getTrueMinXValue()));
                }
                if (graphObject.getLeftRegressionYValue() > graphObject.getMaxYValue()) {
                    graphObject.setLeftRegressionYValue(graphObject.getMaxYValue());
                    graphObject.setLeftRegressionXValue((long) ((graphObject.getMaxYValue() - b) / m * (1000 * 60 * 60 * 24.0) + graphObject.getTrueMinXValue()));
                }
                if (graphObject.getLeftRegressionYValue() < graphObject.getMinYValue()) {
                    graphObject.setLeftRegressionYValue(graphObject.getMinYValue());
                    graphObject.setLeftRegressionXValue((long) ((graphObject.getMinYValue() - b) / m * (1000 * 60 * 60 * 24.0) + graphObject.getTrueMinXValue()));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismisses the progress dialog opened in onPreExecute if it is still showing.
            if (dialog != null)
                if (dialog.isShowing())
                    dialog.dismiss();
            // If the last full load found nothing, the existing view is left as it is. Otherwise
            // the new lists and limits go to the GraphView that graphTask built.
            if (!emptyCardio) {
                details.removeAllViews();
                otherValue.setVisibility(View.GONE);
                label.setText("");
                myView.newValues(yValues, xValues);
                myView.setLimit(graphObject);
            }
            isLoading = false;
        }
    }

    /**
     * Writes the current graph to a new MediaStore image as a JPEG at quality 100 and offers it
     * through a share chooser. An IOException from opening or writing the stream is printed, and
     * nothing is shared.
     */
    private void saveImage() {
        if (myView == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "title");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // insert returns the content URI of the new row, which both receives the JPEG bytes
            // and is passed as EXTRA_STREAM.
            Uri uri = mContext.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
            OutputStream outstream = mContext.getContentResolver().openOutputStream(uri);
            // myView must have been created by a completed graphTask and laid out.
            getBitmapFromView(myView).compress(
                    Bitmap.CompressFormat.JPEG, 100, outstream);
            // Closing before starting the chooser ensures the bytes are written to the new image
            // first.
            outstream.close();

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);

            // The user picks the receiving app; the image stays in MediaStore afterwards.
            startActivity(Intent.createChooser(share, "Share graph via..."));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size. Bitmap.createBitmap throws
     * IllegalArgumentException for a zero width or height, so the view must already be laid out.
     */
    private Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
