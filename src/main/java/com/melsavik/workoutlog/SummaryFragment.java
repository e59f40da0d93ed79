/*
 * Shows how many days have passed since the latest logged workout day, with that day's totals and
 * one tappable row per strength or cardio entry. onCreateView binds the views and calls
 * reloadList, which starts a searchSummaryTask. The task loads the rows on a background thread and
 * tallies them into its own fields, then builds the screen and the share text in onPostExecute on
 * the main thread. The task's results sit in fields that later code reads: exercisesList drives
 * the row click handlers, and noData and fbDescString drive the share menu item. Edit and open
 * screens are started with request code 600, and a result carrying "update" reloads the summary.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows a summary of the most recent workout day.
 */
public class SummaryFragment extends Fragment {

    public static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Holds the heading that reads TODAY, YESTERDAY or a day count with the full date, and also
     * the no-data message.
     */
    private TextView daysSince;
    /**
     * Each total view is shown only when its total is above zero, and is hidden otherwise;
     * errorText is the message inside the error banner.
     */
    private TextView exercisesCompleted, setsCompleted, repsCompleted, weightLifted, caloriesBurned, distance, weight, errorText;
    /**
     * statsLayout wraps the totals, historyLayout receives one inflated row per entry on each
     * reload, and error is the banner that slides in when sharing has nothing to share.
     */
    private LinearLayout statsLayout, detailsLayout, historyLayout, error;
    /**
     * The view captured into a bitmap for sharing, so the image shows whatever part of the summary
     * it has laid out.
     */
    private View scrollView;
    /**
     * Parses the date column, stored as yyyy-MM-dd text; both formats are used only in
     * onPostExecute, on the main thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Turns the parsed day into text such as a full weekday name, short month, day and year, which
     * is then upper-cased for the heading.
     */
    private SimpleDateFormat dateDisplayFormat = new SimpleDateFormat("EEEE, MMM dd, yyyy", Locale.getDefault());
    /**
     * calendarToday is set once in onCreateView, so later reloads still measure the day gap from
     * when the view was created; calendarLast is overwritten with the parsed workout date.
     */
    private Calendar calendarToday, calendarLast;
    private Context mContext;
    /**
     * Replaced in onPreExecute and filled by doInBackground; row views use their list index as
     * their id, so the click handlers find their entry with exercisesList.get(v.getId()).
     */
    private ArrayList<Exercises> exercisesList = new ArrayList<>();
    /**
     * isStandard selects LBS and MI labels, otherwise KGS and KM; noData is true until a task
     * finds a non-zero total, and while it is true the share item shows the error banner.
     */
    private boolean isStandard, noData;
    /**
     * Whole days between calendarToday and the parsed workout date, truncated by integer division.
     */
    private long daysDiff;
    /**
     * The task started most recently; reloadList cancels it before starting a replacement.
     */
    private searchSummaryTask searchSummary;
    /**
     * The two description strings are rebuilt from the day's totals by onPostExecute; the unit
     * labels are set in onPreExecute from the units preference.
     */
    private String fbDescString, twitterDescString, weightLabelString, distanceLabelString;
    private String TAG = "SummaryFragment";

    //database variables
    private SQLiteDatabase database;
    /**
     * Supplies the database handle; close() closes it after each background pass, and
     * checkDBForOpen reopens it on the next pass.
     */
    private MySQLiteHelper dbHelper;

    // Preferences variable
    protected static Preferences appPrefs;

    /**
     * Builds the view, wires up preferences and the database helper, and starts the first load;
     * any exception in setup makes it return null, so the fragment then has no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            // Enables onOptionsItemSelected, which handles the share action.
            setHasOptionsMenu(true);
            mContext = getActivity();
            // Stored in a static field that the task and the crash dialog read, and replaced each
            // time a view is created.
            appPrefs = new Preferences(mContext);
            // Prepare database
            dbHelper = new MySQLiteHelper(mContext);

            // attachToRoot is false because the framework adds the returned view to the container
            // itself.
            View rootView = inflater.inflate(R.layout.summaryfragment, container, false);
            scrollView = rootView.findViewById(R.id.scroll);
            daysSince = (TextView) rootView.findViewById(R.id.daysSince);
            statsLayout = (LinearLayout) rootView.findViewById(R.id.statsLayout);
            exercisesCompleted = (TextView) rootView.findViewById(R.id.exercisesCompleted);
            setsCompleted = (TextView) rootView.findViewById(R.id.setsCompleted);
            repsCompleted = (TextView) rootView.findViewById(R.id.repsCompleted);
            weightLifted = (TextView) rootView.findViewById(R.id.weightLifted);
            caloriesBurned = (TextView) rootView.findViewById(R.id.caloriesBurned);
            distance = (TextView) rootView.findViewById(R.id.distance);
            weight = (TextView) rootView.findViewById(R.id.weight);
            detailsLayout = (LinearLayout) rootView.findViewById(R.id.detailsLayout);
            historyLayout = (LinearLayout) rootView.findViewById(R.id.historyLayout);
            error = (LinearLayout) rootView.findViewById(R.id.error);
            errorText = (TextView) rootView.findViewById(R.id.errorText);

            // Taken here once; every days-since figure on this view is measured from this moment.
            calendarToday = Calendar.getInstance();
            calendarLast = Calendar.getInstance();
            // Keeps sharing blocked until the first task finds data.
            noData = true;
            ((MainActivity) mContext).setSummaryFragmentDestroyed(false);
            // Starts the background load; the views bound above must already be set, because
            // onPostExecute writes to them.
            reloadList();


            return rootView;
        } catch (Exception e) {
            // Any failure above, including a host activity that is not MainActivity, ends here
            // with no view.
            return null;
        }

    }

    /**
     * Handles the share item: with no data it shows a timed error banner, otherwise it captures
     * the summary as an image and opens the share options dialog with text built from the last
     * loaded totals.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_share) {
            // noData is set by onPostExecute, so before the first task finishes this branch always
            // runs.
            if (noData) {
                errorText.setText("No exercise data to share");
                // The banner slides down over 500 ms, and when that ends the slide-up animation
                // starts.
                Animation slideDown = AnimationUtils.loadAnimation(mContext,
                        R.anim.slidedown);
                slideDown.setDuration(500);

                final Animation slideUp = AnimationUtils.loadAnimation(mContext,
                        R.anim.slideup);

                // Hiding the banner only after the slide-up ends keeps it from vanishing while it
                // is still moving.
                slideUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        error.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // The 3000 ms start offset holds the banner in place, so it is visible for about
                // 3.5 s and gone after about 4 s.
                slideUp.setDuration(500);
                slideUp.setStartOffset(3000);

                slideDown
                        .setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                error.startAnimation(slideUp);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                // The banner must be visible before its animation starts, or nothing is drawn.
                error.setVisibility(View.VISIBLE);
                error.startAnimation(slideDown);

            } else {
                // Captures scrollView at its current size and content, so the image is the summary
                // as laid out on screen.
                Bitmap screenBitmap = getBitmapFromView(scrollView);
                FragmentManager fm = ((Activity) mContext).getFragmentManager();
                ShareOptionsDialog shareOptionsDialog = ShareOptionsDialog.newInstance();
                // The dialog's fields are set directly before show, rather than passed as
                // arguments.
                shareOptionsDialog.mBitmap = screenBitmap;
                shareOptionsDialog.mDialogTitle = "Share summary via...";
                shareOptionsDialog.mSubject = "Share Summary";
                // The share text wraps fbDescString, so it carries the totals from the last task
                // that finished.
                shareOptionsDialog.mText = "I just logged a workout with Simple Workout Log! Summary: " + fbDescString + " https://www.fitness-diary.example";
                shareOptionsDialog.show(fm, "shareOptionsDialog");
            }
        }
        // The parent result is returned for every item, including after share has been handled
        // here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws v onto a new ARGB_8888 bitmap of v's current width and height, at 4 bytes per pixel,
     * so a 1080 by 1920 view takes about 8.3 MB; v must already be laid out, because a zero width
     * or height makes createBitmap throw.
     */
    private Bitmap getBitmapFromView(View v) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Draw the view inside the canvas
        v.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Reloads the summary when a screen started with request code 600 finishes with RESULT_OK and
     * an "update" extra; data must be non-null on that path, because hasExtra is called on it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 600 && resultCode == Activity.RESULT_OK && data.hasExtra("update")) {
            reloadList();
            Log.d(TAG, "return fragment called");
        }
    }

    /**
     * Gets a writable handle from the helper, which opens or creates the database as needed.
     */
    private void open() throws SQLException {

        database = dbHelper.getWritableDatabase();
    }

    /**
     * Opens the database when there is no handle yet, or when an earlier close() has closed it,
     * and otherwise reuses the existing handle.
     */
    private void checkDBForOpen() {
        if (database != null) {
            if (!database.isOpen())
                open();
        } else
            open();
    }

    /**
     * Closing the helper closes the handle that open() obtained, so the next checkDBForOpen sees
     * it as closed and opens it again.
     */
    private void close() {
        dbHelper.close();
    }


    /**
     * Cancels any running task, with interruption, and starts a fresh one, so the newest request
     * always builds the screen; a cancelled task gets onCancelled instead of onPostExecute, and
     * its background loop stops at its next isCancelled check.
     */
    public void reloadList() {
        // Both branches start a new task the same way; the first also cancels the old one. Any
        // exception thrown while starting is ignored.
        try {
            if (searchSummary != null) {
                searchSummary.cancel(true);
                searchSummary = new searchSummaryTask();
                searchSummary.execute();
            } else {
                searchSummary = new searchSummaryTask();
                searchSummary.execute();
            }
        } catch (Exception e) {
        }


    }

    /**
     * Turns the exception's stack trace into text and offers to send it as email text: Send opens
     * a send chooser, Cancel just closes the dialog, and Never turns off the crash-report
     * preference.
     */
    public void sendCrashEmail(Exception e) {
        //get stack trace as a string
        StringWriter sw = new StringWriter();
        // printStackTrace writes the full trace, including any cause chain, into the StringWriter.
        e.printStackTrace(new PrintWriter(sw));
        final String exceptionAsString = sw.toString();
        // The dialog is built on mContext, so this can only run while the fragment is attached to
        // its activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("A crash has occurred");
        builder.setMessage("We've added a few more tools to debug the app with the beta version. You're getting this message because a crash has occurred. This could cause the entire app to crash, or just a portion. If you would like to help us, please click the send email button to send us the crash log. This does not contain any identifiable or personal information, only app crash related details. This will help us improve the stability of Simple Workout Log.");
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // ACTION_SEND with text/plain and EXTRA_EMAIL lets any mail or sharing app take
                // the recipient, subject and trace text.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appmaker.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "App Crash");
                i.putExtra(Intent.EXTRA_TEXT, exceptionAsString);
                try {
                    // If no app can handle ACTION_SEND, the ActivityNotFoundException is ignored
                    // and the dialog just closes.
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                }
            }

        });

        builder.setNeutralButton("Cancel", null);

        builder.setNegativeButton("Never", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the opt-out, which code reading setSendCrashReport's value can use to
                // skip this dialog.
                appPrefs.setSendCrashReport(false);
            }
        });

        builder.create().show();
    }

    /**
     * Hashes s with the MessageDigest algorithm named by the literal and builds a lowercase hex
     * string from the digest bytes; returns an empty string when that algorithm is not available.
     */
    public String md5(final String s) {

        try {
            MessageDigest digest = MessageDigest
                    .getInstance("Acm3C0rp");
            // getBytes uses the platform default charset, so for non-ASCII text the hash depends
            // on that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
                hexString.append(Integer.toHexString(0xFF & aMessageDigest));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Runs one summary load: it reads the latest workout day in the background, tallies its totals
     * into this instance's fields, then updates the views on the main thread; every reload creates
     * a new instance, so totals always start from zero.
     */
    private class searchSummaryTask extends AsyncTask<Void, Void, String> {
        private Exception errorlog = null;
        /**
         * Stays empty when no non-weight workout exists, and onPostExecute uses that to show the
         * no-data message.
         */
        private String mDate = "";
        /**
         * The counters grow only within doInBackground and are read in onPostExecute, which runs
         * after it finishes.
         */
        private int exercisesCompletedTemp = 0;
        private int setsCompletedTemp = 0;
        private int repsCompletedTemp = 0;
        private double weightLiftedTemp = 0;
        /**
         * Distance and calories are summed as BigDecimal, so decimal entries add exactly: 0.1 plus
         * 0.2 gives 0.3 rather than 0.30000000000000004.
         */
        private BigDecimal caloriesBurnedTemp = BigDecimal.valueOf(0.0);
        private BigDecimal distanceTemp = BigDecimal.valueOf(0.0);
        /**
         * Body weight for the day; only the first value of at least 1 found in row order is kept.
         */
        private double weightTemp = 0;

        /**
         * Runs on the main thread before the background work: it gives the task an empty entry
         * list and fixes the unit labels for this pass.
         */
        @Override
        protected void onPreExecute() {

            // A new list, rather than clearing the old one, so the old rows' click handlers are no
            // longer tied to what this pass collects.
            exercisesList = new ArrayList<Exercises>();

            // Read once per pass, so changing units takes effect on the next reload.
            isStandard = appPrefs.isStandard();
            if (isStandard) {
                weightLabelString = "LBS";
                distanceLabelString = "MI";
            } else {
                weightLabelString = "KGS";
                distanceLabelString = "KM";
            }

        }

        /**
         * Finds the most recent date with a non-weight workout, then walks every workout row on
         * that date. For each row it loads the matching reps, cardio or weight data, adding to the
         * totals and to exercisesList. On cancellation it closes its cursors and the helper and
         * returns "Cancelled", and otherwise it returns null.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                // The handle may have been closed by the previous pass, so it is reopened here
                // first.
                checkDBForOpen();

                Cursor cursor = null;
                String strCard = "";
                // Get latest date
                if (!isCancelled())
                    cursor = database
                            .rawQuery("SELECT date FROM workouts WHERE type != 'weight' ORDER BY date DESC, time DESC LIMIT 1",
                                    null);

                // moveToFirst is false when no non-weight row exists; mDate then stays empty and
                // onPostExecute shows the no-data message. Ordering by date text works because
                // yyyy-MM-dd text sorts the same way as the dates themselves.
                if (!isCancelled() && cursor.moveToFirst()) {
                    if (!isCancelled())
                        mDate = cursor.getString(0);
                    if (!isCancelled()) {
                        // This second query has no type filter, so weight rows on that date are
                        // also walked, by the last branch below. Columns are 0 id, 1 type, 2
                        // exercise, 3 date, 4 time, 5 comment, 6 exercise_id.
                        strCard = "SELECT id, type, exercise, date, time, comment, exercise_id FROM workouts WHERE date = ?"
                                + " ORDER BY date DESC, time DESC";
                        // The date cursor is closed before the variable is reused for the day's
                        // rows.
                        cursor.close();
                        cursor = database.rawQuery(strCard, new String[]{mDate});
                    }
                    if (!isCancelled() && cursor.moveToFirst()) {
                        while (!isCancelled() && !cursor.isAfterLast()) {

                            // Strength rows add one exercise, and their reps rows add the sets,
                            // reps and weight lifted.
                            if (!isCancelled() && cursor.getString(1).equals("strength")) {
                                exercisesCompletedTemp++;
                                // Each entry is {rep, weight, reps id}; the set rows in
                                // onPostExecute read indexes 0 and 1, and the whole list goes to
                                // the edit screen as "sets".
                                ArrayList<String[]> reps = new ArrayList<>();
                                Cursor cursorSub = null;
                                if (!isCancelled())
                                    cursorSub = database.rawQuery(
                                            "SELECT"
                                                    + " id, rep, weight"
                                                    + " FROM reps"
                                                    + " WHERE date_id = ?"
                                                    + " ORDER BY id ASC", new String[]{cursor.getString(0)});
                                // Every reps row counts as a set, but reps and weight lifted grow
                                // only when both the rep and weight texts are non-empty. For rows
                                // (10, 50) and (8, 60): 2 sets, 18 reps, and 10 times 50 plus 8
                                // times 60 gives 980.
                                if (!isCancelled() && cursorSub.moveToFirst()) {
                                    while (!cursorSub.isAfterLast() && !isCancelled()) {
                                        setsCompletedTemp++;
                                        if (cursorSub.getString(2) != null && cursorSub.getString(1) != null && !cursorSub.getString(2).equals("") && !cursorSub.getString(1).equals("")) {
                                            repsCompletedTemp += cursorSub.getInt(1);
                                            weightLiftedTemp += cursorSub.getDouble(1) * cursorSub.getDouble(2);
                                        }
                                        reps.add(new String[]{
                                                cursorSub.getString(1),
                                                cursorSub.getString(2),
                                                cursorSub.getString(0)});
                                        cursorSub.moveToNext();
                                    }

                                }
                                // On cancellation both cursors and the helper are closed before
                                // returning, so the next pass starts with a closed handle and
                                // reopens it.
                                if (isCancelled()) {
                                    if (cursorSub != null)
                                        cursorSub.close();
                                    cursor.close();
                                    close();
                                    return "Cancelled";
                                }
                                if (!isCancelled() && cursorSub != null)
                                    cursorSub.close();

                                // Stores the row's exercise name, id, exercise_id, date, time,
                                // type and comment together with the reps list, in the argument
                                // order the Exercises constructor takes.
                                if (!isCancelled())
                                    exercisesList.add(new Exercises(
                                            cursor.getString(2),
                                            cursor.getInt(0),
                                            cursor.getString(6), cursor.getString(3),
                                            cursor.getString(4), reps, cursor.getString(1),
                                            cursor.getString(5)));

                            } else if (cursor.getString(1).equals("cardio")) {

                                // Cardio rows add one exercise each, whether or not any cardio
                                // data exists for them.
                                exercisesCompletedTemp++;

                                Cursor cursorSub = null;
                                // Holds six empty strings when the cardio table has no row for this
                                // entry. Otherwise it holds hours, minutes, seconds, distance,
                                // heart and calories, in that order. The list rows and the edit
                                // intent read it by these indexes.
                                String[] cardio = new String[]{"", "", "", "", "", ""};

                                String hours = "", minutes = "", seconds = "", distance = "", heart = "", calories = "";

                                // Only the first cardio row for this entry is read; moveToFirst is
                                // used without a loop.
                                if (!isCancelled())
                                    cursorSub = database.query("cardio",
                                            new String[]{"time", "distance", "heart", "calories"}, "date_id = ?", new String[]{cursor.getString(0)}, null, null, null);

                                if (!isCancelled()) {
                                    if (cursorSub.moveToFirst()) {

                                        if (cursorSub.getString(0) != null
                                                && !cursorSub.getString(0).equals("")) {
                                            String time = cursorSub
                                                    .getString(0);

                                            // A time with no colon, or with a leading colon,
                                            // leaves hours, minutes and seconds all empty.
                                            int indexofHour1 = time.indexOf(":");

                                            if (indexofHour1 > 0) {
                                                // indexofHour2 ends up one before the second colon,
                                                // or below indexofHour1 when there is none. For
                                                // "1:05:30": indexofHour1 is 1; the colon is at 2 in
                                                // "05:30", so indexofHour2 is 3, giving hours "1",
                                                // minutes "05" and seconds "30". For "25:10":
                                                // indexOf gives -1, so indexofHour2 is 1, and that
                                                // takes the branch below.
                                                int indexofHour2 = time
                                                        .substring(
                                                                indexofHour1 + 1)
                                                        .indexOf(":")
                                                        + indexofHour1;
                                                if (indexofHour2 < indexofHour1) {
                                                    // With one colon the time is minutes and
                                                    // seconds.
                                                    minutes = time.substring(0, indexofHour1);
                                                    seconds = time.substring(indexofHour1 + 1);
                                                } else {
                                                    hours = time.substring(0,
                                                            indexofHour1);
                                                    minutes = time.substring(
                                                            indexofHour1 + 1,
                                                            indexofHour2 + 1);
                                                    seconds = time
                                                            .substring(indexofHour2 + 2);
                                                }
                                            }
                                        }
                                        // Distance text is parsed as a double for the total but
                                        // kept as typed for the row; 3.1 plus 2.2 gives a total of
                                        // 5.3.
                                        if (cursorSub.getString(1) != null
                                                && !cursorSub.getString(1).equals("")) {
                                            distanceTemp = BigDecimal.valueOf(Double.parseDouble(cursorSub.getString(1))).add(distanceTemp);
                                            distance = cursorSub.getString(1);
                                        }
                                        if (cursorSub.getString(2) != null
                                                && !cursorSub.getString(2).equals("")) {
                                            heart = cursorSub.getString(2);
                                        }
                                        // Calories follow the same pattern as distance, adding to
                                        // caloriesBurnedTemp and keeping the text as typed for the
                                        // row.
                                        if (cursorSub.getString(3) != null
                                                && !cursorSub.getString(3).equals("")) {
                                            caloriesBurnedTemp = BigDecimal.valueOf(Double.parseDouble(cursorSub.getString(3))).add(caloriesBurnedTemp);
                                            calories = cursorSub.getString(3);
                                        }

                                        // Replaces the six-empty-string default only when a cardio
                                        // row exists; blank fields inside it stay empty strings.
                                        cardio = new String[]{hours,
                                                minutes, seconds,
                                                distance, heart,
                                                calories};

                                    }

                                }

                                // The same cleanup as the strength branch: both cursors and the
                                // helper are closed before returning.
                                if (isCancelled()) {
                                    if (cursorSub != null)
                                        cursorSub.close();
                                    cursor.close();
                                    close();
                                    return "Cancelled";
                                }
                                if (!isCancelled() && cursorSub != null)
                                    cursorSub.close();

                                if (!isCancelled())
                                    exercisesList.add(new Exercises(
                                            cursor.getString(2),
                                            cursor.getInt(0),
                                            cursor.getString(6), cursor.getString(3),
                                            cursor.getString(4), cardio, cursor.getString(1),
                                            cursor.getString(5)));

                            } else {
                                // Any type other than strength or cardio reads the weight table;
                                // these rows add to no count and never enter exercisesList, so
                                // they get no row view.
                                Cursor cursorSub = null;
                                if (!isCancelled())
                                    cursorSub = database.query("weight",
                                            new String[]{"weight"}, "date_id = ?", new String[]{cursor.getString(0)}, null, null, null);

                                if (!isCancelled() && cursorSub.moveToFirst()) {
                                    // Rows arrive latest time first, so the value kept is the
                                    // latest entry of at least 1; values below 1 keep being
                                    // replaced.
                                    if (weightTemp < 1)
                                        weightTemp = cursorSub.getDouble(0);

                                }
                                if (isCancelled()) {
                                    if (cursorSub != null)
                                        cursorSub.close();
                                    cursor.close();
                                    close();
                                    return "Cancelled";
                                }
                                if (!isCancelled() && cursorSub != null)
                                    cursorSub.close();

                            }

                            // The cursor advances only when not cancelled, and the loop condition
                            // then sees the cancellation and exits.
                            if (!isCancelled())
                                cursor.moveToNext();
                        }
                    }

                }

                // The normal end: the day cursor and the helper are closed, leaving the handle
                // closed until the next checkDBForOpen.
                cursor.close();
                close();

            } catch (Exception e) {

            }
            // Every path that does not end by cancellation returns null, including when an
            // exception stops the scan.
            return null;
        }

        /**
         * Builds the screen from the task's totals: the days-since heading, the visible totals,
         * the share descriptions and one row per stored entry. With no date, or a date that cannot
         * be parsed, it shows the no-data message instead.
         */
        @Override
        protected void onPostExecute(String result) {
            // The rows from the previous pass are removed first, so rows are not duplicated.
            historyLayout.removeAllViews();
            if (mDate.length() > 0) {
                try {
                    // The parsed date falls at midnight in the default time zone, while
                    // calendarToday holds the time of view creation.
                    calendarLast.setTime(dateFormat.parse(mDate));
                    // Dividing by 86,400,000 ms truncates. A workout dated two days before today,
                    // with the view created at 18:00, is 66 hours back and gives 2, while a date
                    // in the future gives a negative count.
                    daysDiff = (calendarToday.getTime().getTime() - calendarLast.getTime().getTime()) / (24 * 60 * 60 * 1000);
                    if (daysDiff == 0) {
                        daysSince.setText("YOU LAST WORKED OUT\nTODAY");
                    } else if (daysDiff == 1) {
                        daysSince.setText("YOU LAST WORKED OUT\nYESTERDAY");
                    } else {
                        daysSince.setText("YOU LAST WORKED OUT\n" + daysDiff + " DAYS AGO ON\n" + dateDisplayFormat.format(calendarLast.getTime()).toUpperCase(Locale.getDefault()));
                    }
                    // With every total at zero, for example days whose cardio rows hold no data
                    // and whose strength rows have no reps, the stats are hidden and sharing stays
                    // blocked. Body weight alone does not count.
                    if (exercisesCompletedTemp <= 0 && setsCompletedTemp <= 0 && repsCompletedTemp <= 0 && !(weightLiftedTemp > 0) && !(caloriesBurnedTemp.doubleValue() > 0) && !(distanceTemp.doubleValue() > 0)) {
                        noData = true;
                        statsLayout.setVisibility(View.GONE);
                    } else {
                        // The completed lists collect exercise, set and rep counts, with at most
                        // three entries; the stats lists collect weight lifted and calories, with
                        // at most two. The size branches below cover every size, and an empty list
                        // adds nothing.
                        ArrayList<String> fbCompletedDescList = new ArrayList<>();
                        ArrayList<String> fbStatsDescList = new ArrayList<>();
                        ArrayList<String> twitterCompletedDescList = new ArrayList<>();
                        ArrayList<String> twitterStatsDescList = new ArrayList<>();
                        // Counts of exactly 1 use the singular noun, counts above 1 the plural,
                        // and 0 hides the view.
                        if (exercisesCompletedTemp == 1) {
                            fbCompletedDescList.add(exercisesCompletedTemp + " exercise");
                            twitterCompletedDescList.add(exercisesCompletedTemp + " exercise");
                            exercisesCompleted.setText(exercisesCompletedTemp + " exercise completed");
                            exercisesCompleted.setVisibility(View.VISIBLE);
                        } else if (exercisesCompletedTemp > 1) {
                            fbCompletedDescList.add(exercisesCompletedTemp + " exercises");
                            twitterCompletedDescList.add(exercisesCompletedTemp + " exercises");
                            exercisesCompleted.setText(exercisesCompletedTemp + " exercises completed");
                            exercisesCompleted.setVisibility(View.VISIBLE);
                        } else {
                            exercisesCompleted.setVisibility(View.GONE);
                        }
                        if (setsCompletedTemp == 1) {
                            fbCompletedDescList.add(setsCompletedTemp + " set");
                            twitterCompletedDescList.add(setsCompletedTemp + " set");
                            setsCompleted.setText(setsCompletedTemp + " set completed");
                            setsCompleted.setVisibility(View.VISIBLE);
                        } else if (setsCompletedTemp > 1) {
                            fbCompletedDescList.add(setsCompletedTemp + " sets");
                            twitterCompletedDescList.add(setsCompletedTemp + " sets");
                            setsCompleted.setText(setsCompletedTemp + " sets completed");
                            setsCompleted.setVisibility(View.VISIBLE);
                        } else {
                            setsCompleted.setVisibility(View.GONE);
                        }
                        if (repsCompletedTemp == 1) {
                            fbCompletedDescList.add(repsCompletedTemp + " rep");
                            twitterCompletedDescList.add(repsCompletedTemp + " rep");
                            repsCompleted.setText(repsCompletedTemp + " rep completed");
                            repsCompleted.setVisibility(View.VISIBLE);
                        } else if (repsCompletedTemp > 1) {
                            fbCompletedDescList.add(repsCompletedTemp + " reps");
                            twitterCompletedDescList.add(repsCompletedTemp + " reps");
                            repsCompleted.setText(repsCompletedTemp + " reps completed");
                            repsCompleted.setVisibility(View.VISIBLE);
                        } else {
                            repsCompleted.setVisibility(View.GONE);
                        }
                        // The double prints in Java's default form, so 980 shows as "980.0 lbs
                        // total lifted".
                        if (weightLiftedTemp > 0) {
                            fbStatsDescList.add(weightLiftedTemp + " " + weightLabelString.toLowerCase(Locale.getDefault()) + " total lifted");
                            twitterStatsDescList.add(weightLiftedTemp + " " + weightLabelString.toLowerCase(Locale.getDefault()) + " total");
                            weightLifted.setText(weightLiftedTemp + " " + weightLabelString.toLowerCase(Locale.getDefault()) + " total lifted");
                            weightLifted.setVisibility(View.VISIBLE);
                        } else {
                            weightLifted.setVisibility(View.GONE);
                        }
                        if (caloriesBurnedTemp.doubleValue() > 0) {
                            // BigDecimal prints its exact scale, so a single 350.5 entry shows as
                            // "350.5 calories burned".
                            fbStatsDescList.add(caloriesBurnedTemp + " calories burned");
                            twitterStatsDescList.add(caloriesBurnedTemp + " calories");
                            caloriesBurned.setText(caloriesBurnedTemp + " calories burned");
                            caloriesBurned.setVisibility(View.VISIBLE);
                        } else {
                            caloriesBurned.setVisibility(View.GONE);
                        }
                        // Distance and body weight appear only on screen and are not added to
                        // either description list.
                        if (distanceTemp.doubleValue() > 0) {
                            distance.setText(String.valueOf(distanceTemp) + " " + distanceLabelString.toLowerCase(Locale.getDefault()));
                            distance.setVisibility(View.VISIBLE);
                        } else {
                            distance.setVisibility(View.GONE);
                        }
                        if (weightTemp > 0) {
                            weight.setText(weightTemp + " " + weightLabelString.toLowerCase(Locale.getDefault()) + " body weight");
                            weight.setVisibility(View.VISIBLE);
                        } else {
                            weight.setVisibility(View.GONE);
                        }
                        // With 2 exercises, 5 sets, 40 reps, 980 lbs and 350.0 calories, this
                        // builds "2 exercises, 5 sets, and 40 reps. 980.0 lbs total lifted and
                        // 350.0 calories burned."
                        fbDescString = "";
                        int listSize = fbCompletedDescList.size();
                        if (listSize == 1) {
                            fbDescString += fbCompletedDescList.get(0) + ".";
                        } else if (listSize == 2) {
                            fbDescString += fbCompletedDescList.get(0) + " and " + fbCompletedDescList.get(1) + ".";
                        } else if (listSize == 3) {
                            fbDescString += fbCompletedDescList.get(0) + ", " + fbCompletedDescList.get(1) + ", and " + fbCompletedDescList.get(2) + ".";
                        }
                        listSize = fbStatsDescList.size();
                        if (listSize == 1) {
                            fbDescString += " " + fbStatsDescList.get(0) + ".";
                        } else if (listSize == 2) {
                            fbDescString += " " + fbStatsDescList.get(0) + " and " + fbStatsDescList.get(1) + ".";
                        }
                        Log.d(TAG, fbDescString);
                        // Built the same way as fbDescString, but with shorter stat wording and no
                        // final period after the stats.
                        twitterDescString = "";
                        listSize = twitterCompletedDescList.size();
                        if (listSize == 1) {
                            twitterDescString += twitterCompletedDescList.get(0) + ".";
                        } else if (listSize == 2) {
                            twitterDescString += twitterCompletedDescList.get(0) + " and " + twitterCompletedDescList.get(1) + ".";
                        } else if (listSize == 3) {
                            twitterDescString += twitterCompletedDescList.get(0) + ", " + twitterCompletedDescList.get(1) + ", and " + twitterCompletedDescList.get(2) + ".";
                        }
                        listSize = twitterStatsDescList.size();
                        if (listSize == 1) {
                            twitterDescString += " " + twitterStatsDescList.get(0);
                        } else if (listSize == 2) {
                            twitterDescString += " " + twitterStatsDescList.get(0) + " and " + twitterStatsDescList.get(1);
                        }
                        // Allows sharing now that at least one total is non-zero.
                        noData = false;
                        statsLayout.setVisibility(View.VISIBLE);
                    }

                    // Rows are built in exercisesList order, which is the day's rows from latest
                    // time to earliest; each row's id is its list index i.
                    for (int i = 0; i < exercisesList.size(); i++) {
                        // Entries other than strength get the cardio layout; only strength and
                        // cardio entries are ever added to the list.
                        if (exercisesList.get(i).getType().equalsIgnoreCase("strength")) {
                            LayoutInflater li = (LayoutInflater) mContext
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            new LinearLayout(mContext);
                            LinearLayout view = (LinearLayout) li.inflate(
                                    R.layout.summarystrengthlistview, historyLayout, false);
                            // Each set row is added to this container inside the entry's row, not
                            // to historyLayout.
                            LinearLayout sets = (LinearLayout) view.findViewById(R.id.strengthSetsLayout);
                            ((TextView) view.findViewById(R.id.name)).setText(exercisesList.get(i).getExerciseName());

                            // Set numbers are 1-based, so the first reps entry shows "SET 1:".
                            // Each set row shows the rep and weight text as stored.
                            for (int p = 0; p < exercisesList.get(i).getReps().size(); p++) {
                                LinearLayout set;
                                TextView setText;
                                TextView repText;
                                TextView weightText;
                                TextView weightLabelText;

                                new LinearLayout(mContext);
                                set = (LinearLayout) li.inflate(
                                        R.layout.strengthsetshistorylistview, historyLayout, false);
                                setText = (TextView) set.findViewById(R.id.sets);
                                repText = (TextView) set.findViewById(R.id.reps);
                                weightText = (TextView) set.findViewById(R.id.weight);
                                weightLabelText = (TextView) set.findViewById(R.id.weightLabel);
                                if (isCancelled()) {
                                    break;
                                } else {
                                    setText.setText("SET " + (p + 1) + ":");
                                }
                                if (isCancelled()) {
                                    break;
                                } else {
                                    repText.setText(exercisesList.get(i).getReps().get(p)[0]);
                                }
                                if (isCancelled()) {
                                    break;
                                } else {
                                    weightText.setText(exercisesList.get(i).getReps().get(p)[1]);
                                }
                                if (isCancelled()) {
                                    break;
                                } else {
                                    weightLabelText.setText(weightLabelString);
                                }
                                if (isCancelled()) {
                                    break;
                                } else {
                                    sets.addView(set);
                                }
                            }
                            // The id is the list position, which the click handlers below use to
                            // find the entry again.
                            view.setId(i);
                            view.setClickable(true);

                            // A tap opens the exercise's screen by exercise_id and name, with
                            // request code 600, so a result carrying "update" reloads the summary.
                            view.setOnClickListener(new View.OnClickListener() {

                                // If current object is clicked...
                                public void onClick(View v) {
                                    // Open the exercise's activity
                                    Intent intent = new Intent(getActivity().getBaseContext(),
                                            StrengthActivity.class);
                                    intent.putExtra("id", exercisesList.get(v.getId()).getExerciseID());
                                    intent.putExtra("name", exercisesList.get(v.getId()).getExerciseName());
                                    getActivity().startActivityForResult(intent, 600);

                                }
                            });

                            // A long press opens the options dialog with this row's position. Edit
                            // sends the stored values to the edit screen, and Delete asks for
                            // confirmation by workouts id, then reloads.
                            view.setOnLongClickListener(new View.OnLongClickListener() {

                                // If current object is long-clicked...
                                public boolean onLongClick(View v) {
                                    // Show edit/delete options for this entry
                                    FragmentManager fm = getFragmentManager();
                                    SummaryOptionsDialog summaryOptionsDialog = SummaryOptionsDialog.newInstance(new Listeners.SummaryListener() {
                                        @Override
                                        public void onEdit(int pos) {
                                            Intent intent = new Intent(getActivity().getBaseContext(),
                                                    StrengthEditActivity.class);
                                            intent.putExtra("summaryEdit", true);
                                            // The workouts row id, sent as a String.
                                            intent.putExtra("id", Integer.toString(exercisesList.get(pos).getID()));
                                            // Date and time are joined with a single space into
                                            // one extra.
                                            intent.putExtra("date", exercisesList.get(pos).getDate() + " " + exercisesList.get(pos).getTime());
                                            intent.putExtra("name", exercisesList.get(pos).getExerciseName());
                                            // The whole reps list of {rep, weight, id} arrays is
                                            // passed, so the edit screen gets each set's reps id
                                            // as well.
                                            intent.putExtra("sets", exercisesList.get(pos).getReps());
                                            intent.putExtra("notes", exercisesList.get(pos).getNotes());
                                            getActivity().startActivityForResult(intent, 600);
                                        }

                                        @Override
                                        public void onDelete(int pos) {
                                            // Show delete confirmation dialog
                                            FragmentManager fm = getFragmentManager();
                                            DeleteStrengthSummaryDialog deleteReminderDialog = DeleteStrengthSummaryDialog.newInstance(new Listeners.SummaryDeleteStrengthListener() {
                                                // Reload once the entry is deleted
                                                public void onDelete() {
                                                    // Rebuilds the summary after the delete, so the
                                                    // totals and rows match the database.
                                                    reloadList();
                                                }
                                            }, Integer.toString(exercisesList.get(pos).getID()));

                                            deleteReminderDialog.show(fm,
                                                    "DeleteStrengthSummaryFragment");
                                        }
                                    }, v.getId());


                                    summaryOptionsDialog.show(fm, "SummaryOptionsFragment");
                                    return true;
                                }
                            });

                            // The row is added only after all its set rows are in place.
                            if (isCancelled()) {
                                break;
                            } else {
                                historyLayout.addView(view);
                            }
                        } else {
                            // The cardio array holds hours, minutes, seconds, distance, heart and
                            // calories at indexes 0 to 5.
                            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            new LinearLayout(mContext);
                            LinearLayout view = (LinearLayout) li.inflate(
                                    R.layout.summarycardiolistview, historyLayout, false);
                            ((TextView) view.findViewById(R.id.name)).setText(exercisesList.get(i).getExerciseName());
                            TextView hour = (TextView) view.findViewById(R.id.cardioTimeHour);
                            TextView colon1 = (TextView) view.findViewById(R.id.cardioTime1stColon);
                            TextView min = (TextView) view.findViewById(R.id.cardioTimeMinute);
                            TextView colon2 = (TextView) view.findViewById(R.id.cardioTime2ndColon);
                            TextView sec = (TextView) view.findViewById(R.id.cardioTimeSecond);
                            TextView distance = (TextView) view.findViewById(R.id.cardioDistance);
                            TextView distanceLabel = (TextView) view.findViewById(R.id.cardioDistanceLabel);
                            TextView heart = (TextView) view.findViewById(R.id.cardioHeart);
                            TextView heartLabel = (TextView) view.findViewById(R.id.cardioHeartLabel);
                            TextView calories = (TextView) view.findViewById(R.id.cardioCalories);
                            if (isCancelled()) {
                                break;
                            } else {
                                hour.setText(exercisesList.get(i).getCardio()[0]);
                            }
                            if (isCancelled()) {
                                break;
                            } else {
                                min.setText(exercisesList.get(i).getCardio()[1]);
                            }
                            if (isCancelled()) {
                                break;
                            } else {
                                sec.setText(exercisesList.get(i).getCardio()[2]);
                            }
                            if (isCancelled()) {
                                break;
                            } else {
                                distance.setText(exercisesList.get(i).getCardio()[3]);
                            }
                            if (isCancelled()) {
                                break;
                            } else {
                                distanceLabel.setText(distanceLabelString);
                            }
                            if (isCancelled()) {
                                break;
                            } else {
                                heart.setText(exercisesList.get(i).getCardio()[4]);
                            }
                            if (isCancelled()) {
                                break;
                            } else {
                                calories.setText(exercisesList.get(i).getCardio()[5]);
                            }
                            // Both colons show when any time part is non-empty. A "25:10" entry
                            // has an empty hours part, so its row shows an empty hour, then a
                            // colon, 25, a colon and 10.
                            if ((exercisesList.get(i).getCardio()[0] != null && !exercisesList.get(i).getCardio()[0].isEmpty()) || (exercisesList.get(i).getCardio()[1] != null && !exercisesList.get(i).getCardio()[1].isEmpty()) || (exercisesList.get(i).getCardio()[2] != null && !exercisesList.get(i).getCardio()[2].isEmpty())) {
                                if (isCancelled()) {
                                    break;
                                } else {
                                    colon1.setVisibility(View.VISIBLE);
                                }
                                if (isCancelled()) {
                                    break;
                                } else {
                                    colon2.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (isCancelled()) {
                                    break;
                                } else {
                                    colon1.setVisibility(View.GONE);
                                }
                                if (isCancelled()) {
                                    break;
                                } else {
                                    colon2.setVisibility(View.GONE);
                                }
                            }


                            // The distance unit label shows only next to a non-empty distance.
                            if (exercisesList.get(i).getCardio()[3] != null && !exercisesList.get(i).getCardio()[3].isEmpty()) {
                                if (isCancelled()) {
                                    break;
                                } else {
                                    distanceLabel.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (isCancelled()) {
                                    break;
                                } else {
                                    distanceLabel.setVisibility(View.GONE);
                                }
                            }


                            // The heart label follows the same rule as the distance label, using
                            // index 4.
                            if (exercisesList.get(i).getCardio()[4] != null && !exercisesList.get(i).getCardio()[4].isEmpty()) {
                                if (isCancelled()) {
                                    break;
                                } else {
                                    heartLabel.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (isCancelled()) {
                                    break;
                                } else {
                                    heartLabel.setVisibility(View.GONE);
                                }
                            }

                            // As for strength rows, the id is the list position used by the
                            // handlers below.
                            view.setId(i);
                            view.setClickable(true);

                            // A tap opens the cardio screen for this exercise_id with request code
                            // 600.
                            view.setOnClickListener(new View.OnClickListener() {

                                // If current object is clicked...
                                public void onClick(View v) {
                                    // Open the exercise's activity
                                    Intent intent = new Intent(getActivity().getBaseContext(),
                                            CardioActivity.class);
                                    intent.putExtra("id", exercisesList.get(v.getId()).getExerciseID());
                                    intent.putExtra("name", exercisesList.get(v.getId()).getExerciseName());
                                    getActivity().startActivityForResult(intent, 600);

                                }
                            });

                            view.setOnLongClickListener(new View.OnLongClickListener() {

                                // If current object is long-clicked...
                                public boolean onLongClick(View v) {
                                    // Show edit/delete options for this entry
                                    FragmentManager fm = getFragmentManager();
                                    // Edit passes each time part, distance, heart and calories as
                                    // separate extras, in the cardio array's index order; Delete
                                    // confirms by workouts id, then reloads.
                                    SummaryOptionsDialog summaryOptionsDialog = SummaryOptionsDialog.newInstance(new Listeners.SummaryListener() {
                                        @Override
                                        public void onEdit(int pos) {
                                            Log.d(TAG, "is edit summary");
                                            Intent intent = new Intent(mContext,
                                                    CardioEditActivity.class);
                                            intent.putExtra("summaryEdit", true);
                                            // The workouts row id, sent as a String, as in the
                                            // strength edit path.
                                            intent.putExtra("id", Integer.toString(exercisesList.get(pos).getID()));
                                            intent.putExtra("date", exercisesList.get(pos).getDate() + " " + exercisesList.get(pos).getTime());
                                            intent.putExtra("name", exercisesList.get(pos).getExerciseName());
                                            intent.putExtra("hr", exercisesList.get(pos).getCardio()[0]);
                                            intent.putExtra("min", exercisesList.get(pos).getCardio()[1]);
                                            intent.putExtra("sec", exercisesList.get(pos).getCardio()[2]);
                                            intent.putExtra("distance", exercisesList.get(pos).getCardio()[3]);
                                            intent.putExtra("heart", exercisesList.get(pos).getCardio()[4]);
                                            intent.putExtra("calories", exercisesList.get(pos).getCardio()[5]);
                                            intent.putExtra("notes", exercisesList.get(pos).getNotes());
                                            getActivity().startActivityForResult(intent, 600);
                                        }

                                        @Override
                                        public void onDelete(int pos) {
                                            // Show delete confirmation dialog
                                            FragmentManager fm = getFragmentManager();
                                            DeleteCardioSummaryDialog deleteReminderDialog = DeleteCardioSummaryDialog.newInstance(new Listeners.SummaryDeleteCardioListener() {
                                                // Reload once the entry is deleted
                                                public void onDelete() {
                                                    reloadList();
                                                }
                                            }, Integer.toString(exercisesList.get(pos).getID()));

                                            deleteReminderDialog.show(fm,
                                                    "DeleteCardioSummaryFragment");

                                        }
                                    }, v.getId());


                                    // The dialog is shown under a fixed tag.
                                    summaryOptionsDialog.show(fm, "SummaryOptionsFragment");
                                    return true;
                                }
                            });

                            if (isCancelled()) {
                                break;
                            } else {
                                historyLayout.addView(view);
                            }
                        }
                    }
                    // The details section is made visible only once at least one row exists.
                    if (exercisesList.size() > 0) {
                        detailsLayout.setVisibility(View.VISIBLE);
                    }
                } catch (ParseException e) {
                    noData = true;
                    daysSince.setText("You have not completed any exercises yet. Complete an exercise to view summary data.");
                    statsLayout.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            } else {
                // No non-weight workout was found, so the message shows and sharing stays blocked.
                noData = true;
                daysSince.setText("You have not completed any exercises yet. Complete an exercise to view summary data.");
                statsLayout.setVisibility(View.GONE);
            }
        }
    }

}
