/*
 * Loads the cardio history for one exercise from the local SQLite database and shows it in a
 * RecyclerView. onCreateView reads the exercise id and the isRoutine flag from the fragment
 * arguments, sets up the list and starts historyTask. The task clears the results list on the UI
 * thread, then queries the workouts and cardio tables in the background, turning each row into a
 * string array. When it finishes, it hands the arrays to a new CardioHistoryAdaptor. removeItem
 * and updateItem pass changes from the host activity on to that adapter once it exists.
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

public class CardioHistoryFragment extends Fragment {
    private boolean isStandard;
    private boolean isRoutine;
    private String id;
    /**
     * Static, so each new fragment replaces the instance shared by all of them.
     */
    protected static Preferences appPrefs;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CardioHistoryAdaptor mAdapter;
    /**
     * One twelve-field string array per history entry, in the order built in doInBackground.
     */
    private ArrayList<String[]> results;

    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * Parses the stored date and time columns joined by a space, for example "2020-03-14 07:30".
     */
    private SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private SimpleDateFormat dateHistoryFormat = new SimpleDateFormat("EEEE, MMM dd yyyy", Locale.getDefault());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        dbHelper = new MySQLiteHelper(mContext);
        appPrefs = new Preferences(mContext);
        setHasOptionsMenu(true);
        isStandard = appPrefs.isStandard();
        id = getArguments().getString("id");
        isRoutine = getArguments().getBoolean("isRoutine", false);
        // When the fragment is hosted by a routine, the host must be a RunRoutine, or this cast
        // fails.
        if (isRoutine) ((RunRoutine) getActivity()).setCardioHistoryFragmentDestroyed(false);

        final View rootView = inflater.inflate(R.layout.historyfragment, container, false);
        mRecyclerView = rootView.findViewById(R.id.listview);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Results fill in asynchronously, so the list is empty until onPostExecute attaches the
        // adapter.
        new historyTask().execute();

        return rootView;
    }

    public class historyTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so a rerun starts from an empty list
            // rather than appending to old rows.
            results = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            open();
            checkDBForOpen();

            // Only workouts with a matching cardio row are returned, newest date and time first.
            String selectQuery = "SELECT a.id, a.exercise, a.date, a.time, b.time, b.distance, b.heart, b.calories, a.comment " +
                    "FROM workouts a INNER JOIN cardio b ON a.id = b.date_id WHERE a.exercise_id=? ORDER BY a.date DESC, a.time DESC";
            Cursor cursor = null;
            if (!this.isCancelled()) {
                cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(id)});
            }
            // Cancellation is checked before each step so a cancelled task stops early and still
            // reaches the cursor and database close below.
            if (!this.isCancelled() && cursor.moveToFirst()) {

                while (!this.isCancelled() && !cursor.isAfterLast()) {
                    try {
                        String hour = "";
                        String min = "";
                        String sec = "";
                        if (cursor.getString(4) != null && !cursor.getString(4).equals("")) {
                            // Stored duration is "h:m:s"
                            String time = cursor.getString(4);
                            int index1 = time.indexOf(":");
                            if (index1 > 0) {
                                // For "1:05:30", index1 is 1 and the rest "05:30" has its colon at
                                // 2, so index2 is 3, giving hour "1", min "05", sec "30". With no
                                // second colon, indexOf is -1 and index2 ends up below index1.
                                int index2 = index1 + (time.substring(index1 + 1).indexOf(":"));
                                if (index2 < index1) {
                                    // With one colon the duration is minutes and seconds.
                                    min = time.substring(0, index1);
                                    sec = time.substring(index1 + 1);
                                } else {
                                    hour = time.substring(0, index1);
                                    min = time.substring(index1 + 1, index2 + 1);
                                    sec = time.substring(index2 + 2);
                                }
                            }
                        }
                        // A row whose date or time cannot be parsed throws here, is skipped by the
                        // catch, and the loop still moves on.
                        Date date = datetimeFormat.parse(cursor.getString(2) + " " + cursor.getString(3));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        String distance = "";
                        if (cursor.getString(5) != null && !cursor.getString(5).equals("")) {
                            distance = cursor.getString(5);
                        }
                        String heart = "";
                        if (cursor.getString(6) != null && !cursor.getString(6).equals("")) {
                            heart = cursor.getString(6);
                        }
                        String calories = "";
                        if (cursor.getString(7) != null && !cursor.getString(7).equals("")) {
                            calories = cursor.getString(7);
                        }
                        if (!this.isCancelled()) {
                            String id = cursor.getString(0);
                            String newDate = dateHistoryFormat.format(cal.getTime());
                            String time = DateFormat.getTimeFormat(mContext).format(cal.getTime());
                            String name = cursor.getString(1);
                            String notes = cursor.getString(8);
                            String newDateTime = cursor.getString(2) + " " + cursor.getString(3);

                            // The field order here is the layout the adapter receives; newDateTime
                            // keeps the raw stored form alongside the formatted date and time.
                            results.add(new String[]{id, newDate, time, name, hour, min, sec, distance, heart, calories, notes, newDateTime});
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (this.isCancelled()) {
                        break;
                    }
                    cursor.moveToNext();
                }
            }

            if (cursor != null) {
                cursor.close();
            }
            // Closing the helper also closes the database opened in open().
            close();

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // A new adapter is created on every run, replacing any earlier one and its rows.
            mAdapter = new CardioHistoryAdaptor(mContext, results, isStandard, isRoutine);
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    private void checkDBForOpen() {
        if (database != null) {
            // Reopens through the helper when the database was closed by an earlier close().
            if (!database.isOpen()) open();
        } else {
            open();
        }
    }

    private void close() {
        dbHelper.close();
    }

    public void removeItem(int position) {
        // Does nothing if the history task has not finished yet, because the adapter is only
        // created in onPostExecute.
        if (mAdapter != null)
            mAdapter.removeItem(position);
    }

    public void updateItem(int position, String date, String time, String hr, String min, String sec,
                           String distance, String heart, String calories, String notes, String dateTime) {
        // Like removeItem, ignored until the adapter exists.
        if (mAdapter != null)
            mAdapter.updateItem(position, date, time, hr, min, sec, distance, heart, calories, notes, dateTime);
    }
}
