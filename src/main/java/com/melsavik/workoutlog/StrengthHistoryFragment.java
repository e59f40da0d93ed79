/*
 * Shows the logged history of one exercise as a list of workouts, each with its sets. onCreateView
 * reads the unit preference and the exercise id from the arguments, prepares the RecyclerView and
 * starts historyTask. The task fills results and completedSets off the UI thread, and its
 * onPostExecute hands both to a new StrengthHistoryAdaptor. removeItem and updateItem pass edits
 * to that adaptor and do nothing until it exists. onDestroy cancels the task so a query still
 * running stops between rows.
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

public class StrengthHistoryFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private StrengthHistoryAdaptor mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * One entry per workout: {workout id, formatted day, localized time, exercise name, comment,
     * raw "date time"}; entry i belongs with completedSets entry i.
     */
    private ArrayList<String[]> results;
    /**
     * One list per workout of {rep, weight, rep id} arrays in ascending rep id order, kept
     * index-aligned with results.
     */
    private ArrayList<ArrayList<String[]>> completedSets;
    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;
    private historyTask history;
    private String id;
    private String weightLabelString;
    private boolean isRoutine;
    private boolean isStandard;
    /**
     * The stored date and time columns are joined with a space and must match this pattern, or the
     * workout is dropped from the list.
     */
    private SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private SimpleDateFormat dateHistoryFormat = new SimpleDateFormat("EEEE, MMM dd yyyy", Locale.getDefault());
    /**
     * Static, so it is shared by every instance and replaced on each onCreateView.
     */
    protected static Preferences appPrefs;
    private Context mContext;

    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {

        // Get context
        mContext = getActivity();

        // Init db
        dbHelper = new MySQLiteHelper(mContext);

        // Get shared preferences
        appPrefs = new Preferences(mContext);
        // The label is handed to the adaptor so weights show with the user's unit.
        isStandard = appPrefs.isStandard();
        if (isStandard) {
            weightLabelString = "LB";
        } else {
            weightLabelString = "KG";
        }

        // Get request info from extras bundle
        Bundle extras = getArguments();
        // Arguments must have been set before the fragment is shown; a null bundle throws here.
        id = extras.getString("id");
        isRoutine = extras.getBoolean("isRoutine", false);
        // When isRoutine is true the host must be RunRoutine, or this cast throws
        // ClassCastException.
        if (isRoutine) {
            ((RunRoutine)getActivity()).setStrengthHistoryFragmentDestroyed(false);
        }

        // Set view
        View view = inflater.inflate(R.layout.historyfragment, container, false);
        mRecyclerView = view.findViewById(R.id.listview);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Load the data on a background thread
        history = new historyTask();
        // An AsyncTask instance can run only once, so a new one is created on every onCreateView.
        history.execute();

        return view;
    }

    private void open() throws SQLException {
        // The helper hands out its shared database; close() below closes it again through the
        // helper.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Reopens the database when it was never opened or has been closed since.
     */
    private void checkDBForOpen(){
        if (database != null){
            if(!database.isOpen()){
                open();
            }
        }
        else{
            open();
        }
    }

    private void close() {
        dbHelper.close();
    }

    /**
     * No-op until onPostExecute has built the adaptor.
     */
    public void removeItem(int position) {
        if (mAdapter != null) {
            mAdapter.removeItem(position);
        }
    }

    public void updateItem(int position, String itemID, String itemDate, ArrayList<String[]> itemSets,
                           String itemComment, String datetime) {
        // Ignored while the history is still loading, because mAdapter is null until then.
        if (mAdapter != null) {
            mAdapter.updateItem(position, itemID, itemDate, itemSets,
                    itemComment, datetime);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (history != null) {
            // cancel(true) also interrupts the worker; doInBackground checks isCancelled between
            // steps, and a cancelled AsyncTask skips onPostExecute, so the adaptor is not built
            // for a destroyed view.
            history.cancel(true);
        }
    }

    public class historyTask extends AsyncTask<Void, Void, Void> {

        /**
         * Replaced by a new list for each workout, so each completedSets entry is its own list.
         */
        private ArrayList<String[]> reps = null;

        @Override
        protected void onPreExecute() {

            // Init arraylists
            results = new ArrayList<>();
            // Runs on the UI thread before the query, so each run starts from empty lists.
            completedSets = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Get workouts for this exercise
            open();
            checkDBForOpen();
            String select = "SELECT id, exercise, date, time, comment FROM workouts WHERE exercise_id=?" +
                    " ORDER BY date DESC, time DESC";
            Cursor cursor = null;
            if (!isCancelled()) {
                // The exercise id is bound as a parameter; rows come newest first by date, then
                // time.
                cursor = database.rawQuery(select, new String[]{String.valueOf(id)});
            }
            // cursor is null only when cancelled before the query, and the cancel check
            // short-circuits before moveToFirst is reached.
            if (!isCancelled() && cursor.moveToFirst()) {
                while (!isCancelled() && !cursor.isAfterLast()) {
                    // Get reps for this workout
                    reps = new ArrayList<>();
                    // The workout id is the date_id key that links its rows in the reps table.
                    String dateID = cursor.getString(0);
                    String select2 = "SELECT id, rep, weight FROM reps WHERE date_id = ?" +
                            " ORDER BY id ASC";
                    Cursor cursor2 = null;
                    if (!isCancelled()) {
                        // Each workout needs its own query, so a workout with no reps gets an
                        // empty set list.
                        cursor2 = database.rawQuery(select2, new String[]{String.valueOf(dateID)});
                    }
                    if (!isCancelled()) {
                        if (cursor2.moveToFirst()) {
                            while (!isCancelled() && !cursor2.isAfterLast()) {
                                if (isCancelled()) {
                                    break;
                                }
                                String rep = cursor2.getString(1);
                                if (isCancelled()) {
                                    break;
                                }
                                String weight = cursor2.getString(2);
                                if (isCancelled()) {
                                    break;
                                }
                                String repID = cursor2.getString(0);
                                // Array order {rep, weight, rep id} is what the adaptor and the
                                // copy/edit paths read back.
                                String[] Reps2 = {rep, weight, repID};
                                reps.add(Reps2);
                                if (isCancelled()) {
                                    break;
                                }
                                cursor2.moveToNext();
                            }
                        }
                    }
                    // Close cursor2
                    if (cursor2 != null) {
                        // Closed per workout so cursors do not pile up over a long history.
                        cursor2.close();
                    }

                    // Format the date
                    try {
                        // A ParseException skips both lists for this workout, so results and
                        // completedSets stay aligned.
                        Date date = datetimeFormat.parse(cursor.getString(2) + " " + cursor.getString(3));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        if (!isCancelled()) {
                            // Holds the workout id, a long day name, the time in the device's
                            // 12/24-hour setting, the exercise name, the comment and the unparsed
                            // "date time".
                            String[] items = {dateID, dateHistoryFormat.format(cal.getTime()),
                                    DateFormat.getTimeFormat(mContext).format(cal.getTime()),
                                    cursor.getString(1), cursor.getString(4),
                                    cursor.getString(2) + " " + cursor.getString(3)};
                            results.add(items);
                            // Add reps to the completed sets array, beside the entry they belong to
                            completedSets.add(reps);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Stops with the remaining workouts unread; the cursor is still closed below.
                    if (isCancelled()) {
                        break;
                    }
                    cursor.moveToNext();
                }
            }
            // Null only when cancelled before the workouts query ran.
            if (cursor != null) {
                cursor.close();
            }
            // Closes the database after every run.
            close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Set history adaptor for recycler view
            mAdapter = new StrengthHistoryAdaptor(mContext, results, completedSets, weightLabelString, isRoutine);
            // Runs on the UI thread and only when not cancelled; a fresh adaptor replaces any
            // earlier one.
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }
}
