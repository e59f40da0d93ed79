/*
 * Shows the user's logged body weight between two chosen dates as a graph, with a tappable detail
 * row for each point and an option to share the graph as an image. onCreateView sets a default
 * date range from the preferences and starts graphTask. That task looks up the weight exercise's
 * id, then loads every weight entry in the range and builds two parallel lists of timestamps and
 * weights. It also fills a GraphObject with axis bounds, label spacing and regression line ends,
 * and onPostExecute builds a fresh GraphView from these. The date pickers change fromCalendar or
 * toCalendar and call updateData, which cancels any running load and starts a new one, or they
 * show a sliding error banner when the start date falls after the end date.
 */
package com.melsavik.workoutlog;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

/**
 * Fields filled by graphTask in the background (yValues, xValues, graphObject, emptyWeight,
 * dateDiff) are read on the main thread by onPostExecute, the GraphView click callbacks and the
 * share action, so they always describe the most recent load that finished.
 */
public class WeightGraphFragment extends Fragment {
    private LinearLayout error, fromLayout, toLayout, graphLayout,
            details, otherValue;
    private Spinner graphType;
    private TextView from, to, errorText;
    private GraphObject graphObject;
    private Context mContext;
    private GraphView myView;
    private graphTask graph;
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * datetimeFormat parses the "date time" string built from the date and time columns of each
     * row; dateHistoryFormat writes the long date shown in the detail row when a point is tapped.
     */
    private SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()),
                             dateHistoryFormat = new SimpleDateFormat("EEEE, MMM dd yyyy", Locale.getDefault());
    /**
     * emptyWeight is set to true by graphTask when there is no weight exercise or no entry in the
     * range. It is reset to false in onPreExecute, passed to GraphView, and used to block sharing.
     * isLoading is true from onPreExecute until onPostExecute finishes.
     */
    private boolean emptyWeight = false, isLoading = false;
    /**
     * yValues and xValues are parallel lists: index i in both holds the weight and the
     * epoch-millisecond time of one entry, in ascending date and time order. The graph's click
     * index is used to read both.
     */
    private ArrayList<Float> yValues;
    private ArrayList<Long> xValues;
    /**
     * The inclusive date range for the query. Only the yyyy-MM-dd part of each reaches the SQL, so
     * their time of day does not change which rows are loaded.
     */
    private Calendar fromCalendar, toCalendar;
    private DatePickerFragmentDialog fromPickerFrag, toPickerFrag;
    /**
     * Must match the text format of the date column, because the query compares dates as strings;
     * yyyy-MM-dd sorts in the same order as the dates it stands for.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Number of whole days shown on the x axis, used to choose how many x labels there are and how
     * far apart they sit.
     */
    private long dateDiff;
    /**
     * Static, but replaced with a new Preferences each time onCreateView runs.
     */
    protected static Preferences appPrefs;
    private String TAG = "com.melsavik.workoutlog.WeightGraphFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContext = getActivity();
        // Must exist before the default range is read below and before the options menu is
        // prepared.
        appPrefs = new Preferences(mContext);
        dbHelper = new MySQLiteHelper(mContext);
        setHasOptionsMenu(true);

        ((WeightActivity) getActivity()).setWeightGraphFragmentDestroyed(false);

        View v = inflater.inflate(R.layout.graphfragment, container, false);

        error = (LinearLayout) v.findViewById(R.id.error);
        errorText = (TextView) v.findViewById(R.id.errorText);
        fromLayout = (LinearLayout) v.findViewById(R.id.fromLayout);
        from = (TextView) v.findViewById(R.id.from);
        to = (TextView) v.findViewById(R.id.to);
        toLayout = (LinearLayout) v.findViewById(R.id.toLayout);
        graphLayout = (LinearLayout) v.findViewById(R.id.graph1);
        graphType = (Spinner) v.findViewById(R.id.graphType);
        details = (LinearLayout) v.findViewById(R.id.details);
        otherValue = (LinearLayout) v.findViewById(R.id.otherValue);

        // Default banner text for a reversed date range; the share action overwrites it with its
        // own message when there is no data.
        errorText.setText("Start date must be before end date");

        // The type spinner and the otherValue row from the shared layout are not used for the
        // weight graph, so they stay hidden.
        graphType.setVisibility(View.GONE);
        otherValue.setVisibility(View.GONE);

        fromCalendar = Calendar.getInstance();
        toCalendar = Calendar.getInstance();

        // Both calendars start at today with hour and minute zeroed; the date pickers later change
        // only the year, month and day, so these stay at zero.
        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        toCalendar.set(Calendar.HOUR_OF_DAY, 0);
        toCalendar.set(Calendar.MINUTE, 0);

        // Example: a preference of 30 gives -30, so the range starts 30 days before today and ends
        // today.
        int defaultRange = (appPrefs.getDefaultGraphRange() * -1); //get number of days from today, make negative

        fromCalendar.add(Calendar.DATE, defaultRange);

        //Setup the layout
        from.setText(android.text.format.DateFormat.getDateFormat(mContext).format(fromCalendar.getTime()));
        to.setText(android.text.format.DateFormat.getDateFormat(mContext).format(toCalendar.getTime()));

        // A tap opens a date picker for that end of the range; a long press only shows a hint.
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

        // Initial load. The task is kept in graph so updateData can cancel it if the dates change
        // before it finishes.
        graph = new graphTask();
        graph.execute();

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The share item is shown or hidden on each menu preparation according to the social media
        // preference; the null checks cover a menu without that item.
        MenuItem share = menu.findItem(R.id.action_share);

        if (appPrefs.getShowSocialMedia()) {
            if (share != null) {
                share.setVisible(true);
            }
        } else {
            if (share != null) {
                share.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case R.id.action_share:
                // emptyWeight reflects the last load that ran, so sharing is refused while the
                // current range has no entries.
                if (emptyWeight) {
                    errorText.setText("No exercise data to share");
                    // The banner slides down over 500 ms; when that ends, slideOut waits 3000 ms
                    // and then slides up over 500 ms, and its end listener hides the banner again,
                    // so the message stays for about four seconds.
                    Animation slideIn = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
                    slideIn.setDuration(500);
                    final Animation slideOut = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
                    slideOut.setAnimationListener(new Animation.AnimationListener() {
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
                    slideOut.setDuration(500L);
                    slideOut.setStartOffset(3000L);

                    slideIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            error.startAnimation(slideOut);
                        }
                    });
                    error.setVisibility(View.VISIBLE);
                    error.startAnimation(slideIn);
                } else {
                    // On API 28 and below, writing to the shared image store needs
                    // WRITE_EXTERNAL_STORAGE. On newer versions saveImage runs without any
                    // permission check.
                    if (Build.VERSION.SDK_INT <= 28) {
                        // Check write permission
                        int permissionCheck = ContextCompat.checkSelfPermission(
                                mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            // Runtime requests exist only from API 23. If the permission is
                            // missing on a lower level, nothing happens and the tap is ignored.
                            if (Build.VERSION.SDK_INT >= 23) {
                                // Request code 10 is matched in onRequestPermissionsResult, which
                                // calls saveImage once the permission is granted.
                                this.requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                            }
                        } else {
                            saveImage();
                        }
                    } else {
                        saveImage();
                    }
                }
                break;
        }

        // Every item, including share, also goes to the superclass, which returns its default
        // result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 10:
                // An empty results array means the request was interrupted, and it is treated the
                // same as a denial.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Permission required for image sharing", Toast.LENGTH_LONG).show();
                } else {
                    saveImage();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * getWritableDatabase opens the helper's database, creating or upgrading it if needed, and can
     * throw SQLException.
     */
    private void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Reopens the database when it has never been opened or has been closed by close(), so a query
     * never runs on a closed handle.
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
     * Closes the helper together with the database it opened; each graphTask opens it again at its
     * start and closes it at its end.
     */
    private void close() {
        dbHelper.close();
    }

    /**
     * Returns false for any n of 3 or less, then tries each divisor i from 2 while i is at most
     * sqrt(n), returning false on the first exact division. Example: n = 7 has sqrt(7) ≈
     * 2.65, so only i = 2 is tried; 7 % 2 is 1, so it returns true. n = 15 tries 2, then 3, and 15
     * % 3 == 0 gives false.
     */
    public boolean isPrime(long n) {
        if (n <= 3) {
            return false;
        }

        for (long i = 2; i <= Math.sqrt(n); i++) {

            if (n % i == 0) {
                return false;
            }

        }

        return true;
    }

    //Listener with the from text view
    private View.OnClickListener mFromClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showFromDialog();
        }
    };

    //Listener with the to text view
    private View.OnClickListener mToClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showToDialog();
        }
    };

    //Shows the from dialog
    public void showFromDialog() {
        // The picker starts at fromCalendar's current date, and the callback below writes the
        // chosen date back into that same calendar.
        FragmentManager fm = getFragmentManager();
        fromPickerFrag = DatePickerFragmentDialog.newInstance(new Listeners.DateDialogFragmentListener() {
            @Override
            public void updateChangedDate(int year, int month, int day) {
                // month follows Calendar's zero-based months, and set(year, month, day) leaves the
                // zeroed hour and minute as they were.
                fromCalendar.set(year, month, day);

                //Set the text in the date view
                String valueToSet = android.text.format.DateFormat.getDateFormat(mContext).format(
                        fromCalendar.getTime());

                //If the date has changed
                if (!valueToSet.equals(from.getText().toString())) {
                    from.setText(valueToSet);

                    //Check to make sure from is before to
                    if (fromCalendar.before(toCalendar) || fromCalendar.equals(toCalendar)) {
                        //Update the weight view
                        updateData();
                    } else {
                        // Same banner sequence as the share action: slide in for 500 ms, hold for
                        // 3 s, slide out for 500 ms, then hide. The banner text is set to the
                        // range-error message first.
                        errorText.setText("Start date must be before end date");
                        Animation slideIn = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
                        slideIn.setDuration(500);
                        final Animation slideOut = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
                        slideOut.setAnimationListener(new Animation.AnimationListener() {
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
                        slideOut.setDuration(500L);
                        slideOut.setStartOffset(3000L);

                        slideIn.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                error.startAnimation(slideOut);
                            }
                        });
                        error.setVisibility(View.VISIBLE);
                        error.startAnimation(slideIn);
                    }
                }
            }
        }, fromCalendar);
        // Both pickers use the same tag, so the FragmentManager cannot tell the two dialogs apart
        // by tag.
        fromPickerFrag.show(fm, "DateDialogFragment");
    }

    //Shows the to dialog
    public void showToDialog() {
        FragmentManager fm = getFragmentManager();
        // Mirror of showFromDialog for the end of the range: the picker starts at toCalendar and
        // writes the chosen date back into it.
        toPickerFrag = DatePickerFragmentDialog.newInstance(new Listeners.DateDialogFragmentListener() {
            @Override
            public void updateChangedDate(int year, int month, int day) {
                // Only year, month and day change, so toCalendar keeps the zeroed hour and minute
                // set in onCreateView.
                toCalendar.set(year, month, day);

                //Set the text in the date view
                String valueToSet = android.text.format.DateFormat.getDateFormat(mContext).format(
                        toCalendar.getTime());

                //If the date has changed
                if (!valueToSet.equals(to.getText().toString())) {
                    to.setText(valueToSet);

                    //Check to make sure from is before to
                    if (fromCalendar.before(toCalendar) || fromCalendar.equals(toCalendar)) {
                        //Update the weight view
                        updateData();
                    } else {
                        // The same slide-in, hold and slide-out banner sequence as in
                        // showFromDialog.
                        errorText.setText("Start date must be before end date");
                        Animation slideIn = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
                        slideIn.setDuration(500);
                        final Animation slideOut = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
                        slideOut.setAnimationListener(new Animation.AnimationListener() {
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
                        slideOut.setDuration(500L);
                        slideOut.setStartOffset(3000L);

                        slideIn.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                error.startAnimation(slideOut);
                            }
                        });
                        error.setVisibility(View.VISIBLE);
                        error.startAnimation(slideIn);
                    }
                }
            }
        }, toCalendar);
        toPickerFrag.show(fm, "DateDialogFragment");
    }

    //Updates the data for the views
    public void updateData() {
        // cancel(true) marks the old task cancelled and may interrupt its thread. AsyncTask does
        // not call onPostExecute for a cancelled task, so only the new task's result reaches the
        // screen, and the many isCancelled checks let the old one stop early.
        graph.cancel(true);
        graph = new graphTask();
        graph.execute();
    }

    /**
     * Runs the queries and all the math off the main thread and returns nothing useful (always
     * null); its results are passed through the fragment's fields instead.
     */
    private class graphTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // emptyWeight must be cleared before each run, because it is only ever set to true
            // inside doInBackground.
            isLoading = true;
            emptyWeight = false;
        }

        @Override
        protected String doInBackground(Void... params) {
            Calendar cal = Calendar.getInstance();
            String weightQuery;
            Cursor cursor = null;

            // Opens the database each run, because the previous run's close() closed it.
            open();
            checkDBForOpen();

            if (!isCancelled()) {
                // Finds the id of the exercise whose lowercased name is 'weight' and whose type is
                // 'weight'. Only the first matching row is used. If there is none, emptyWeight is
                // set.
                cursor = database.query("exercises",
                        new String[]{"id"}, "LOWER(exercise)"
                                + " = 'weight' AND type"
                                + " = 'weight'", null, null, null, null);

                if (!isCancelled() && cursor.moveToFirst()) {

                    int bid = cursor.getInt(0);

                    //close the cursor, no longer needed
                    if (!isCancelled()) {
                        // Closes the id cursor before the variable is reused for the range query.
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    checkDBForOpen();

                    //query we need to run
                    weightQuery = "SELECT a.date"
                            + ", a.time, b."
                            + "weight"
                            + " FROM workouts a" + " INNER JOIN weight"
                            + " b ON " + "a.id = b."
                            + "date_id WHERE a."
                            + "exercise_id='" + bid
                            + "' AND a.date"
                            + " >= '" + dateFormat.format(fromCalendar.getTime())
                            + "' AND a.date"
                            + " <= '" + dateFormat.format(toCalendar.getTime())
                            + "'ORDER BY date ASC, time ASC";

                    if (!isCancelled()) {
                        // If the task is cancelled just before this, cursor still refers to the
                        // closed id cursor, and the isCancelled check below stops it being read.
                        cursor = database.rawQuery(weightQuery, null);
                    }

                    if (!isCancelled() && cursor.moveToFirst()) {

                        // New lists and a new GraphObject are made on every run that finds rows. A
                        // run that finds none leaves the previous ones in the fields.
                        yValues = new ArrayList<Float>();
                        xValues = new ArrayList<Long>();
                        graphObject = new GraphObject();
                        // The x bounds start at the opposite extremes, so the first point always
                        // replaces both the minimum and the maximum.
                        graphObject.setMaxXValue(Long.MIN_VALUE);
                        graphObject.setMinXValue(Long.MAX_VALUE);
                        graphObject.setTrueMaxXValue(Long.MIN_VALUE);
                        graphObject.setTrueMinXValue(Long.MAX_VALUE);
                        graphObject.setMaxYValue(Float.MIN_VALUE);
                        graphObject.setMinYValue(Float.MAX_VALUE);
                        graphObject.setShowRegression(appPrefs.getShowRegressionLine());

                        //calendar value
                        String dbDate;

                        // Loop through all Results
                        while (!isCancelled() && !cursor.isAfterLast()) {
                            try {
                                if (isCancelled()) {
                                    break;
                                }
                                // Joins the date and time columns into one "yyyy-MM-dd HH:mm"
                                // string for datetimeFormat.
                                dbDate = cursor.getString(0);
                                dbDate += " " + cursor.getString(1);
                                if (isCancelled()) {
                                    break;
                                }
                                float weight = cursor.getFloat(2);

                                // If parsing fails, the ParseException is caught below before
                                // anything is added, so that row is left out of both lists and the
                                // bounds entirely.
                                cal.setTime(datetimeFormat.parse(dbDate));

                                yValues.add(weight);
                                xValues.add(cal.getTimeInMillis());
                                // Counts the point in graphObject alongside the two list entries.
                                graphObject.addPoint();

                                //logic for setting the y/x values
                                //x values
                                //set our max value
                                if (cal.getTimeInMillis() > graphObject.getTrueMaxXValue()) {
                                    graphObject.setTrueMaxXValue(
                                            cal.getTimeInMillis());
                                }
                                if (cal.getTimeInMillis() > graphObject.getMaxXValue()) {
                                    //want the max to be 1 day in the future for x values, so our last value isn't crunched, don't add time
                                    cal.set(Calendar.HOUR_OF_DAY, 0);
                                    cal.set(Calendar.MINUTE, 0);
                                    cal.set(Calendar.SECOND, 0);
                                    cal.set(Calendar.MILLISECOND, 0);
                                    //add a day
                                    cal.add(Calendar.DATE, 1);
                                    graphObject.setMaxXValue(
                                            cal.getTimeInMillis());
                                }

                                //reset the cal
                                cal.setTime(datetimeFormat.parse(dbDate));

                                //set our min value
                                if (cal.getTimeInMillis() < graphObject.getTrueMinXValue()) {
                                    graphObject.setTrueMinXValue(cal.getTimeInMillis());
                                }
                                if (cal.getTimeInMillis() < graphObject.getMinXValue()) {
                                    //shouldn't change the day
                                    cal.set(Calendar.HOUR_OF_DAY, 0);
                                    cal.set(Calendar.MINUTE, 0);
                                    cal.set(Calendar.SECOND, 0);
                                    cal.set(Calendar.MILLISECOND, 0);
                                    graphObject.setMinXValue(cal.getTimeInMillis());
                                }

                                //y values
                                //need to create the y points for the graph
                                if (weight > graphObject.getMaxYValue()) {
                                    graphObject.setMaxYValue(weight);
                                }
                                if (weight < graphObject.getMinYValue()) {
                                    graphObject.setMinYValue(weight);
                                }

                            } catch (ParseException e) {
                                // Logs the failure only; the loop then moves to the next row.
                                e.printStackTrace();
                            }

                            //check if async task is cancelled
                            if (isCancelled()) {
                                break;
                            }
                            //Move to next row
                            cursor.moveToNext();
                        }

                        //need this to check if we can divide of 6 columns
                        dateDiff = Math.round((graphObject.getMaxXValue()
                                - graphObject.getMinXValue()) / 86400000.0);

                        //check if prime
                        if (isPrime(dateDiff)) {
                            //add a day before the start date so the range divides evenly
                            cal.setTime(new Date(graphObject.getMinXValue()));
                            cal.add(Calendar.DATE, -1);
                            graphObject.setMinXValue(
                                    cal.getTimeInMillis());
                            dateDiff++;
                        } else if (dateDiff % 2 != 0 && dateDiff > 6) { //check for odd and greater than 6
                            //add a day before the start date so the range divides evenly
                            cal.setTime(new Date(graphObject.getMinXValue()));
                            cal.add(Calendar.DATE, -1);
                            graphObject.setMinXValue(
                                    cal.getTimeInMillis());
                            dateDiff++;
                        }

                        // Picks the largest label count from 6 down to 2 that divides the span
                        // evenly, with spacing in days. Examples: 12 gives 6 labels 2 days apart,
                        // 8 gives 4 labels 2 days apart, and 16 gives 4 labels 4 days apart. A
                        // span that none of these divide, such as 1, leaves both values unset
                        // here.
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

                        //now lets get the regression line points
                        float sumX;
                        float sumY;
                        float sumXY;
                        float sumXX;
                        int regressionCount;
                        sumX = sumY = sumXY = sumXX = 0;
                        regressionCount = 0;

                        for (int xCount = 0; xCount < yValues.size(); xCount++) {
                            sumY += yValues.get(xCount);
                            // x is measured in days from trueMin rather than in epoch
                            // milliseconds, which keeps the float sums and squares small enough to
                            // hold their precision.
                            sumX += ((xValues.get(xCount)
                                    - graphObject.getTrueMinXValue()) / 86400000.0);
                            sumXY += yValues.get(xCount) * ((xValues.get(xCount)
                                    - graphObject.getTrueMinXValue()) / 86400000.0);
                            sumXX += ((xValues.get(xCount)
                                    - graphObject.getTrueMinXValue()) / 86400000.0) * ((xValues.get(xCount)
                                    - graphObject.getTrueMinXValue()) / 86400000.0);
                            regressionCount++;
                        }

                        // Worked example: entries (day 0, 80) and (day 2, 78) give n = 2, Σx = 2,
                        // Σy = 158, Σxy = 156 and Σxx = 4. The denominator is 2·4 − 4 = 4, so
                        // slope = (312 − 316) / 4 = −1 and intercept = (632 − 312) / 4 = 80.
                        float denominator = regressionCount * sumXX - sumX * sumX;
                        float slope = denominator == 0 ? 0 : (regressionCount * sumXY - sumX * sumY)
                                / denominator;
                        float yIntercept = denominator == 0 ? sumY / regressionCount : (sumXX * sumY - sumX * sumXY)
                                / denominator;

                        // At the earliest entry x is zero days, so the left end's y value equals
                        // the intercept.
                        graphObject.setLeftRegressionYValue(
                                (float) (((graphObject.getTrueMinXValue()
                                        - graphObject.getTrueMinXValue()) / 86400000.0))
                                        * slope + yIntercept);

                        // The right end is the line's value at the latest entry, that many days
                        // after the earliest.
                        graphObject.setRightRegressionYValue(
                                (float) (((graphObject.getTrueMaxXValue()
                                        - graphObject.getTrueMinXValue()) / 86400000.0))
                                        * slope + yIntercept);

                        // The line runs from the earliest to the latest true timestamp, not across
                        // the padded axis range.
                        graphObject.setLeftRegressionXValue(graphObject.getTrueMinXValue());
                        graphObject.setRightRegressionXValue(graphObject.getTrueMaxXValue());

                        //clamp the regression line ends to the graph's y range,
                        //solving for the x value where the line meets the min or max y value

                        //first check big
                        if (graphObject.getRightRegressionYValue() > graphObject.getMaxYValue()) {
                            //so greater, curve to flat horizontal line
                            graphObject.setRightRegressionYValue(graphObject.getMaxYValue());
                            graphObject.setRightRegressionXValue((long) (((graphObject.getMaxYValue()
                                    - yIntercept) / slope) * 86400000.0
                                    + graphObject.getTrueMinXValue()));
                        }

                        if (graphObject.getRightRegressionYValue() < graphObject.getMinYValue()) {
                            //so less, curve to flat horizontal line
                            graphObject.setRightRegressionYValue(graphObject.getMinYValue());
                            graphObject.setRightRegressionXValue((long) (((graphObject.getMinYValue()
                                    - yIntercept) / slope) * 86400000.0
                                    + graphObject.getTrueMinXValue()));
                        }

                        //first check big
                        if (graphObject.getLeftRegressionYValue() > graphObject.getMaxYValue()) {
                            //so greater, curve to flat horizontal line

                            graphObject.setLeftRegressionYValue(graphObject.getMaxYValue());
                            graphObject.setLeftRegressionXValue((long) (((graphObject.getMaxYValue()
                                    - yIntercept) / slope) * 86400000.0
                                    + graphObject.getTrueMinXValue()));
                        }

                        if (graphObject.getLeftRegressionYValue() < graphObject.getMinYValue()) {
                            //so less, curve to flat horizontal line

                            graphObject.setLeftRegressionYValue(graphObject.getMinYValue());
                            graphObject.setLeftRegressionXValue((long) (((graphObject.getMinYValue()
                                    - yIntercept) / slope) * 86400000.0
                                    + graphObject.getTrueMinXValue()));
                        }
                    } else {
                        // The exercise exists but has no entries in the range.
                        if (!isCancelled()) {
                            emptyWeight = true;
                        }
                    }
                } else {
                    // Reached when no exercise named and typed 'weight' exists, or when the task
                    // was cancelled before the id was read.
                    if (!isCancelled()) {
                        emptyWeight = true;
                    }
                }
            }
            // Closes whichever cursor is still open; close() then closes the database, so the next
            // run must open it again.
            if (cursor != null) {
                cursor.close();
            }
            close();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread and always builds a new GraphView sized to graphLayout's
            // current width and height, even when emptyWeight is true.
            final ArrayList<Float> shownYValues = yValues;
            final ArrayList<Long> shownXValues = xValues;
            myView = new GraphView(mContext, new Listeners.GraphClickListener() {
                @Override
                public void graphClicked(int graphIndex) {
                    // When a point is tapped, a history row is filled in for that point and
                    // replaces whatever was in details before.
                    View weightFragment = LayoutInflater.from(
                            mContext).inflate(R.layout.weighthistorylistview, null);

                    //Weight elements
                    TextView date = (TextView) weightFragment.findViewById(R.id.date);
                    TextView time = (TextView) weightFragment.findViewById(R.id.time);
                    TextView weight = (TextView) weightFragment.findViewById(R.id.weight);

                    LinearLayout notes =
                            (LinearLayout) weightFragment.findViewById(R.id.notesLayout);

                    notes.setVisibility(View.GONE);

                    // graphIndex indexes both parallel lists, so the date, time and weight shown
                    // all come from the same entry.
                    Calendar temp = Calendar.getInstance();

                    temp.setTime(new Date(shownXValues.get(graphIndex)));
                    //set the views to the values of the workout
                    date.setText(dateHistoryFormat.format(temp.getTime()));
                    // The time uses the device's time format, while the date uses the fixed long
                    // pattern of dateHistoryFormat.
                    time.setText(android.text.format.DateFormat
                            .getTimeFormat(mContext).format(temp.getTime()));

                    weight.setText(Float.toString(shownYValues.get(graphIndex)));

                    details.removeAllViews(); //remove the last details view
                    details.addView(weightFragment);
                }

                @Override
                public void graphClickedNone() {
                    // A tap that hits no point clears the detail row.
                    details.removeAllViews(); //remove the last details view
                }
            }, new int[]{graphLayout.getWidth(), graphLayout.getHeight()}, yValues, xValues,
                    graphObject, emptyWeight);
            myView.setFocusable(true);
            // GraphView is its own touch listener, and that is how the graphClicked callbacks
            // above are reached.
            myView.setOnTouchListener(myView);
            // Clears any detail row from the previous graph, because its indexes belong to that
            // graph's lists.
            details.removeAllViews(); //remove the last details view
            graphLayout.removeAllViews();
            graphLayout.addView(myView);
            // isLoading is cleared only here; a cancelled task never reaches this point.
            isLoading = false;
        }
    }

    /**
     * Creates a new image entry in MediaStore, writes the current graph into it as a JPEG at
     * quality 100, and opens a share chooser for its content URI. It does nothing until
     * onPostExecute has built myView.
     */
    private void saveImage() {
        if (myView == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            // Every shared graph gets the same title; each call inserts a new row, so repeated
            // shares add more images.
            values.put(MediaStore.Images.Media.TITLE, "title");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            Uri uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
            OutputStream outstream;

            outstream = mContext.getContentResolver().openOutputStream(uri);
            // Renders myView at its current on-screen size; this is the graph from the last
            // finished load.
            Bitmap b = getBitmapFromView(myView);
            b.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
            outstream.close();

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/*");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the user pick the app to send to; the stream extra carries the content URI
            // returned by the insert above.
            startActivity(Intent.createChooser(sharingIntent, "Share graph via..."));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes an ARGB_8888 bitmap of the view's current width and height, then draws the view onto a
     * canvas backed by it, so the image matches what is shown on screen.
     */
    private Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }
}
