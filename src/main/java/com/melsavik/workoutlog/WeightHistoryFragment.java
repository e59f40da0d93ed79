/*
 * Loads the logged body-weight entries and shows them newest first in a scrolling list.
 * onCreateView sets up the database helper, preferences and RecyclerView, tells the host activity
 * the fragment is live, then starts historyTask. The task finds the exercise whose name
 * (case-insensitive) and type are both 'weight', joins its workouts with their weight rows, and
 * turns each row into a six-string array in results. onPostExecute then gives that list to a new
 * adapter on the UI thread. removeItem and updateItem pass edits through to the adapter once it
 * exists, and onDestroy cancels the task.
 */
package com.melsavik.workoutlog;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeightHistoryFragment extends Fragment {

    private Context mContext;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<String[]> results;
    private historyTask history;
    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Parses the stored date column and time column joined by one space, so both must match this
     * pattern exactly.
     */
    private SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    /**
     * Day heading only; the time of day is formatted separately using the device's 12/24-hour
     * setting.
     */
    private SimpleDateFormat dateHistoryFormat = new SimpleDateFormat("EEEE, MMM dd yyyy", Locale.getDefault());
    private WeightHistoryAdaptor mAdapter;
    protected static Preferences appPrefs;
    private boolean isStandard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();
        dbHelper = new MySQLiteHelper(mContext);
        // Static field, so it is replaced each time a view is created.
        appPrefs = new Preferences(mContext);
        isStandard = appPrefs.isStandard();
        // The host must be a WeightActivity or this cast throws ClassCastException.
        WeightActivity fragment = (WeightActivity) getActivity();
        fragment.setWeightHistoryFragmentDestroyed(false);
        View view = inflater.inflate(R.layout.historyfragment, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.listview);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // query database in background
        history = new historyTask();
        history.execute();

        return view;
    }

    public class historyTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so each run starts from an empty
            // list.
            results = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            open();
            checkDBForOpen();

            Cursor cursor = null;
            String query;

            if (!isCancelled()) {
                // Only the id column of the first matching row is used below.
                cursor = database.query("exercises", new String[] { "id" }, "LOWER(exercise) = 'weight' AND type = 'weight'", null, null, null, null);
            }

            // With no matching exercise the history query is skipped, results stays empty and the
            // adapter shows nothing.
            if (!isCancelled() && cursor.moveToFirst()) {

                int exercise_id = cursor.getInt(0);

                // The first cursor is closed here because the variable is reused for the history
                // query.
                if (!isCancelled() && !cursor.isClosed()) {
                    cursor.close();
                }

                checkDBForOpen();

                // Columns come back as id, date, time, weight, comment (indices 0 to 4), newest
                // first.
                query = "SELECT a.id, a.date, a.time, b.weight, a.comment" +
                        " FROM workouts a" +
                        " INNER JOIN weight b" +
                        " ON a.id = b.date_id" +
                        " WHERE a.exercise_id='" + exercise_id + "'" +
                        " ORDER BY date DESC, time DESC";

                if (!isCancelled()) {
                    cursor = database.rawQuery(query, null);
                }

                if (!isCancelled() && cursor.moveToFirst()) {
                    while (!isCancelled() && !cursor.isAfterLast()) {

                        try {
                            // A row whose date or time does not fit datetimeFormat throws
                            // ParseException; it is logged and left out of results.
                            Date sqlDate = datetimeFormat.parse(cursor.getString(1) + " " + cursor.getString(2));
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(sqlDate);
                            if (!isCancelled()) {
                                // Array order: id, formatted day, formatted time, weight, comment,
                                // then the raw "date time" text from the row.
                                results.add(new String[] { cursor.getString(0), dateHistoryFormat.format(calendar.getTime()), DateFormat.getTimeFormat(mContext).format(calendar.getTime()), cursor.getString(3), cursor.getString(4), cursor.getString(1) + " " + cursor.getString(2) });
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Checked once per row so that cancel(true) from onDestroy stops the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }

                        cursor.moveToNext();
                    }
                }
            }
            // Closes whichever cursor was assigned last.
            if (cursor != null) {
                cursor.close();
            }
            close();

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            // A new adapter is built on every run, using the unit setting read when the view was
            // created.
            mAdapter = new WeightHistoryAdaptor(mContext, results, isStandard);
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

        }

    }

    /**
     * Does nothing until the background load has finished and the adapter exists.
     */
    public void removeItem(int position) {
        if (mAdapter != null) {
            mAdapter.removeItem(position);
        }
    }

    public void updateItem(int position, String id, String datePg, String timePg, String weight, String comment) {
        if (mAdapter != null) {
            mAdapter.updateItem(position, id, datePg, timePg, weight, comment);
        }
    }

    private void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Reopens when the handle is missing or has been closed.
     */
    private void checkDBForOpen() {
        if (database != null) {
            if(!database.isOpen()) {
                open();
            }
        } else {
            open();
        }
    }

    /**
     * Closes the helper, which also closes the database it handed out.
     */
    private void close() {
        dbHelper.close();
    }

    @Override
    public void onDestroy() {
        // Once cancelled, AsyncTask skips onPostExecute, so the adapter is not built for a
        // destroyed fragment.
        history.cancel(true);
        super.onDestroy();
    }

}
