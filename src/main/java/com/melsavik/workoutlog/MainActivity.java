/*
 * Runs the app's main screen: a five-page tab pager (summary, exercise, category, routine, tools)
 * with a side drawer that mirrors the tabs and opens settings, analysis, help and the pro store
 * page. onCreate applies the stored theme, checks whether the pro package is installed with a
 * matching signature to decide on ads, counts launches for a rate prompt, and picks at most one
 * startup action from a chain of stored-version checks. Schema migration happens in updateTask,
 * which restores also reuse: they set importDB and it validates and rebuilds the imported file,
 * reporting failure through badDB. Backup, restore, CSV export and exercise download each run as
 * an AsyncTask that shows a non-cancelable progress dialog, works in doInBackground and reports in
 * onPostExecute. The four destroyed flags, cleared through the setters and set again by the
 * adapter's destroyItem, gate every call into a pager fragment found by its FragmentPagerAdapter
 * tag.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.graphics.Color;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.multidex.MultiDex;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the NoticeDialogListener interface of ten add, edit, delete and install dialogs. The
 * public onUpdateExercise, onUpdateCategory and onUpdateRoutine methods further down reload the
 * matching pager fragments. Startup, menu, drawer, key handling and all result dispatch also live
 * here.
 */
public class MainActivity extends AppCompatActivity implements DeleteExerciseDialog.NoticeDialogListener,
        AddExerciseDialog.NoticeDialogListener, EditExerciseDialog.NoticeDialogListener,
        DeleteCategoryDialog.NoticeDialogListener, AddCategoryDialog.NoticeDialogListener,
        EditCategoryNameDialog.NoticeDialogListener, DeleteRoutineDialog.NoticeDialogListener,
        AddRoutineDialog.NoticeDialogListener, EditRoutineNameDialog.NoticeDialogListener,
        InstallExercisesDialog.NoticeDialogListener {

    /**
     * Preferences wrapper that nearly every method reads or writes: theme, paid state, launch
     * counters, stored app and database versions, login and message state. It is created before
     * super.onCreate because the theme has to be chosen before the layout inflates.
     */
    protected Preferences appPrefs;

    /**
     * True only when the pro package exists and checkSignatures reports SIGNATURE_MATCH against
     * this package. loadUI reads it to hide the Go Pro drawer entry, so it must be set before
     * loadUI runs.
     */
    protected boolean isMine = false;
    /**
     * Package info and manager used for the signature comparison. They are filled in onCreate and
     * again when the store page returns with request code 700.
     */
    protected PackageInfo pi;
    protected PackageManager pm;
    protected String myPackageName;

    /**
     * Helper that hands out the writable database. Its close() also closes the handle stored in
     * database, which is why every statement is preceded by checkDBForOpen.
     */
    protected MySQLiteHelper dbHelper;
    /**
     * Shared by updateTask, the restore tasks and both CSV exports. It can hold a closed handle
     * after close(), so it is never used directly without checkDBForOpen first.
     */
    protected SQLiteDatabase database;
    /**
     * Adapter and pager set up in loadUI; getActiveFragment on the adapter needs the pager's view
     * id to rebuild fragment tags.
     */
    protected SectionsPagerAdapter mSectionsPagerAdapter;
    protected ViewPager mViewPager;

    /**
     * Created only when the app is not marked paid. onConfigurationChanged reloads ads through it
     * under the same condition.
     */
    private Ads myAds;

    // Navigation drawer
    private DrawerLayout mDrawerLayout;
    /**
     * Wires the drawer to the action bar home button. Its onDrawerClosed callback runs whatever
     * drawer action the show flags queued.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Title shown while the drawer is open, taken from the activity title when loadUI runs.
     */
    private CharSequence mDrawerTitle;
    /**
     * Title of the current tab. setTitle stores it here so onDrawerClosed can put it back.
     */
    private CharSequence mTitle;
    private NavigationView mDrawer;
    /**
     * Tab names indexed by pager position 0 to 4. selectItem uses them as action bar titles, so
     * their order must match the adapter's getItem.
     */
    private String[] mTitles;

    /**
     * Pager position of the last selected tab. selectItem reads it as the entry to un-highlight,
     * and onPrepareOptionsMenu shows the share item only while it is 0.
     */
    protected int currentPosition = 0;

    /**
     * Each flag is true while its pager fragment is unavailable, so calls into fragments are
     * skipped until the setters clear them. destroyItem sets them back to true; the tools page at
     * position 4 has no flag.
     */
    protected boolean summaryFragmentDestroyed = true;
    protected boolean exerciseFragmentDestroyed = true;
    protected boolean categoryFragmentDestroyed = true;
    protected boolean routineFragmentDestroyed = true;

    /**
     * Tab strip bound to mViewPager. Programmatic navigation selects a tab here and sets the pager
     * item together so both stay in step.
     */
    TabLayout tabLayout;

    /**
     * Same object as this, kept as a Context for dialogs, toasts and intents created inside the
     * inner task and receiver classes.
     */
    protected  Context mContext;
    /**
     * The rate prompt needs both limits. With 7 launches counted and 14 days (1,209,600,000 ms)
     * passed since the stored date, the prompt shows and both counters restart.
     */
    protected static final int DAYS_UNTIL_PROMPT = 14; //Min number of days
    protected static final int LAUNCHES_UNTIL_PROMPT = 7; //Min number of launches

    /**
     * Set to true by localRestore and remoteRestore just before they start updateTask. It makes
     * every migration step run whatever database version is stored, switches the dialog text to
     * "Validating", and is reset to false when updateTask finishes.
     */
    protected boolean importDB = false;
    /**
     * Set when the imported or existing file fails a probe query or cannot be opened. Once it is
     * true, updateTask skips all migrations, and its onPostExecute restores the temp copy and
     * reports a failed import.
     */
    protected boolean badDB = false;

    protected WhatsNewDialog WhatsNewFrag;

    /**
     * Share action from the options menu. It is null until onCreateOptionsMenu runs, so every
     * visibility change checks for null first.
     */
    protected MenuItem shareItem;


    private final String TAG = "SWL.MainActivity";

    /**
     * Live database file "workoutlog.db" in the app's database directory. The .tmp sibling holds
     * the copy that restoreTempDb puts back when an import fails.
     */
    protected File DATA_DIRECTORY_DATABASE;
    protected File DATA_DIRECTORY_DATABASE_TMP;

    /**
     * Static so the static checkServer can read URL strings. It is assigned in onCreate, so
     * network helpers depend on onCreate having run first.
     */
    private static Resources res;

    /**
     * Holds the resolved R.attr.listview attribute. Its resourceId is the background given to
     * drawer entries that are not selected.
     */
    private TypedValue typedValue;

    private TextView summary;
    private TextView exercise;
    private TextView category;
    private TextView routine;
    private TextView tools;
    private TextView goPro;
    /**
     * Text colour for unselected drawer entries, resolved from R.attr.apptextColor after the theme
     * is applied.
     */
    private int menuColor;

    /**
     * Backup file path returned by FileChooser under request 200. The import dialog's button
     * lambda reads it later, after the user confirms.
     */
    private String path;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Installs multidex support into the base context before any other code in the activity
        // runs.
        MultiDex.install(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during startup is logged with its cause and then rethrown as a
        // RuntimeException, so a broken start crashes instead of leaving a half-built screen.
        try {
            appPrefs = new Preferences(this);
            // Writes the current theme back into preferences, then maps "System" to the day/night
            // theme, "Light" to the light theme and any other value to the dark theme. setTheme
            // must run before super.onCreate and setContentView for the views to inflate with it.
            appPrefs.setAppTheme(appPrefs.getCurrentAppTheme());
            if (appPrefs.getCurrentAppTheme().equals("System")) {
                setTheme(R.style.AppThemeDayNight);
            } else if (appPrefs.getCurrentAppTheme().equals("Light")) {
                setTheme(R.style.AppTheme);
            } else {
                setTheme(R.style.AppThemeDark);
            }
            // Resolved after setTheme so the colour comes from the chosen theme, not the manifest
            // default.
            menuColor = getAttributeColor(this, R.attr.apptextColor);

            super.onCreate(savedInstanceState);

            setContentView(R.layout.main);

            mContext = this;
            dbHelper = new MySQLiteHelper(this);
            res = getResources();
            DATA_DIRECTORY_DATABASE = new File(mContext.getApplicationContext().getDatabasePath("workoutlog.db").toString());
            DATA_DIRECTORY_DATABASE_TMP = new File(mContext.getApplicationContext().getDatabasePath("workoutlog.db").toString() + ".tmp");

            typedValue = new TypedValue();
            // Resolves the list background attribute once here. selectItem reuses
            // typedValue.resourceId every time an entry is un-highlighted.
            getTheme().resolveAttribute(R.attr.listview, typedValue, true);

            // Paid state is cleared on every launch and set again only when the signature check
            // below passes, so removing the pro package makes the app unpaid again on the next
            // start.
            appPrefs.setNotPaid();
            myPackageName = getApplicationContext().getPackageName();
            pm = mContext.getPackageManager();

            try {
                // getPackageInfo throws NameNotFoundException when the pro package is not
                // installed. The catch just logs, leaving isMine false and the app unpaid.
                pi = pm.getPackageInfo("com.melsavik.workoutlogpro", 0);
                isMine = pm.checkSignatures(myPackageName, pi.packageName)
                        == PackageManager.SIGNATURE_MATCH;
                if(isMine) {
                    appPrefs.setIsPaid();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Unpaid users get ads loaded into the container, sized with the default display. Paid
            // users have the whole ad layout removed with GONE.
            if(!appPrefs.isPaid()) {
                myAds = new Ads(this);
                myAds.loadAds((LinearLayout) findViewById(R.id.adViewContainer),
                        (TextView) findViewById(R.id.adViewText),
                        getWindowManager().getDefaultDisplay());
            } else {
                LinearLayout myAdsLayout = findViewById(R.id.adViewLayout);
                myAdsLayout.setVisibility(View.GONE);
            }

            // Without the stay-logged-in choice, each launch starts logged out.
            if(!appPrefs.getStayLoggedIn())
                appPrefs.logout();

            //check if we should show rate dialog
            long launch_count = appPrefs.getLaunchCount() + 1;
            // The incremented launch count is saved before the version chain runs, so every launch
            // counts even when a migration branch is taken.
            appPrefs.setLaunchCount(launch_count);
            Long date_firstLaunch = appPrefs.getDateLaunch();
            // A stored value of 0 means no first-launch date was ever saved, so the current time
            // becomes the start of the 14-day rate window.
            if(date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                appPrefs.setDateLaunch(date_firstLaunch);
            }

            //Check for database update
            if (appPrefs.getAppVersion() < 2.91f && !appPrefs.isNew()) {
                // The version checks form a single else-if chain, so at most one branch runs per
                // launch. For upgrades from below 2.91 this branch sets the launch count to 7 and
                // the date to 1 ms after the epoch. The next launch raises the count to 8, the
                // 14-day window has long passed, and the rate prompt becomes due once the
                // migration has set the current version.
                appPrefs.setLaunchCount(7L);
                appPrefs.setDateLaunch((long) 1);
                appPrefs.setDontShow(false);

                // Backs up the live database first. updateBackUp starts updateTask when it
                // finishes, so the migration never begins before the backup attempt ends.
                new updateBackUp().execute();
            } else if (appPrefs.getAppVersion() < 3.4f && !appPrefs.isNew()) {
                new updateBackUp().execute();
            } else if (appPrefs.isNew()) {
                appPrefs.setDontShow(false);
                appPrefs.setAppVersion(3.9821f);
                appPrefs.setDBVersion(11);
                appPrefs.setNew();
                // Calendar reports Sunday as 1 through Saturday as 7, so subtracting one stores 0
                // to 6. A locale whose week starts on Monday (2) stores 1.
                appPrefs.setCalendarStartDate(Calendar.getInstance(getResources().getConfiguration().locale).getFirstDayOfWeek() - 1); //get current local calendar first day of week and set calendar start date
                AlertDialog.Builder downloadExerciseBuilder = new AlertDialog.Builder(mContext);
                downloadExerciseBuilder.setTitle("Welcome!");
                downloadExerciseBuilder.setMessage("Thanks for choosing Simple Workout Log! To help you get started, would you like to download a list of exercises so you don't have to manually enter them? Don't worry, you can choose which ones to add! (This can be also be done at any time from the tools tab.)");
                // "Sure" starts downloadExercises, which later shows InstallExercisesDialog so the
                // user can pick entries from the list.
                downloadExerciseBuilder.setPositiveButton("Sure", (dialog, which) -> doDownloadExercises());
                downloadExerciseBuilder.setNegativeButton("No thanks", null);
                downloadExerciseBuilder.create().show();
            } else if (appPrefs.getAppVersion() < 3.8f) {

                // Stamping database version 9 before updateTask means steps 2 to 9 are skipped and
                // only the version-11 step runs. The exception is when importDB is set, which
                // forces every step.
                appPrefs.setAppVersion(3.8f);
                appPrefs.setDBVersion(9);
                appPrefs.setCalendarStartDate(Calendar.getInstance(getResources().getConfiguration().locale).getFirstDayOfWeek() - 1); //get current local calendar first day of week and set calendar start date

                new updateTask().execute();
            } else if (appPrefs.getAppVersion() < 3.81f) {
                appPrefs.setAppVersion(3.81f);
                appPrefs.setDBVersion(9);
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (notificationManager != null) {
                        notificationManager.deleteNotificationChannel("LED");
                    }
                }
                new updateTask().execute();
            } else if (appPrefs.getAppVersion() < 3.95f) {
                new updateTask().execute();
            } else if (appPrefs.getAppVersion() < 3.9821f) {
                appPrefs.setAppVersion(3.9821f);
                appPrefs.setDBVersion(11);
                FragmentManager fragmentManager = getFragmentManager();
                WhatsNewFrag = WhatsNewDialog.newInstance();
                WhatsNewFrag.show(fragmentManager, "WhatsNewDialog");
            } else if (!appPrefs.getDontShow() && launch_count >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L)) {
                Log.d(TAG, "Rate Dialog");
                appPrefs.setLaunchCount(0L);
                appPrefs.setDateLaunch(System.currentTimeMillis());
                FragmentManager fragmentManager = getFragmentManager();
                RateDialog.newInstance().show(fragmentManager, "RateDialog");
            } else {
                Log.d(TAG, "Get Messages: " + appPrefs.getMessageDownloaded());
                if(!appPrefs.getMessageDownloaded()) {
                    Intent messageService = new Intent(mContext, MessageService.class);
                    mContext.startService(messageService);
                } else {
                    FragmentManager fragmentManager = getFragmentManager();
                    MessagesDialog.newInstance(mContext, appPrefs.getMessages()).show(fragmentManager, "messagesDialog");
                    appPrefs.setMessageDownloaded(false);
                    appPrefs.setMessages("");
                }
            }
            // The UI is built after the dialogs above are queued; it must run for tabLayout and
            // mViewPager to exist before the tab selection below.
            loadUI();

            // Only a fresh start forces the summary tab. After recreation, the pager restores its
            // saved page.
            if(savedInstanceState == null) {
                Objects.requireNonNull(tabLayout.getTabAt(0)).select();
                mViewPager.setCurrentItem(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Startup failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Exports the live database with exportDbUpdate on a background thread, then hands over to
     * updateTask.
     */
    private class updateBackUp extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            // The progress dialog is non-cancelable, so the user cannot touch the database while
            // the export runs.
            dialog = new ProgressDialog(mContext);
            dialog.setTitle("Backing Up");
            dialog.setMessage("Backing up your database. Please wait...");
            dialog.setCancelable(false);
            IndeterminateCircularProgressDrawable progressDrawable = new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(progressDrawable);
            dialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return DBExportImport.exportDbUpdate(DATA_DIRECTORY_DATABASE, mContext);

        }

        protected void onPostExecute(Boolean result) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // The export result is not checked here; updateTask starts whether the backup returned
            // true or false.
            new updateTask().execute();
        }
    }

    /**
     * Validates and migrates the database on a background thread. Each numbered step runs when the
     * stored database version is below its number, or always when importDB is set. A step probes
     * for a table or column with a query, and its catch rebuilds the table when the probe throws.
     * The returned string is unused; the outcome travels in badDB and the preference stamps.
     */
    private class updateTask extends AsyncTask<Void, Void, String> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(mContext);
            // The same task serves imports and upgrades, and the dialog wording follows importDB.
            if(importDB) {
                dialog.setTitle("Validating");
                dialog.setMessage("Validating database, please wait...");
            } else {
                dialog.setTitle("Updating");
                dialog.setMessage("Updating database, please wait...");
            }
            dialog.setCancelable(false);
            IndeterminateCircularProgressDrawable progressDrawable = new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(progressDrawable);
            dialog.show();

        }

        @Override
        protected String doInBackground(Void... voids) {

            // Opens the database once up front. Later statements still call checkDBForOpen because
            // open() can leave database null or closed on corruption.
            open();

            // For imports, a failed probe of workouts marks the file bad, deletes it and, if the
            // temp copy exists, puts that copy back as the live database.
            if(importDB) {
                try {
                    checkDBForOpen();
                    Cursor cursor = database.rawQuery("SELECT * FROM workouts", null);
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {

                    badDB = true;

                    if (DATA_DIRECTORY_DATABASE.exists()) {
                        DATA_DIRECTORY_DATABASE.delete();
                        if(DATA_DIRECTORY_DATABASE_TMP.exists()) {
                            DBExportImport.restoreTempDb(DATA_DIRECTORY_DATABASE, DATA_DIRECTORY_DATABASE_TMP);
                        }
                    }
                } finally {
                    // The temp copy is deleted only when the import was bad, after restoreTempDb
                    // has already been attempted from it.
                    if (badDB) {
                        DATA_DIRECTORY_DATABASE_TMP.delete();
                    }
                }
            }

            // The exercises probe runs on every path not already marked bad, with the same
            // rollback.
            if(!badDB) {
                try {
                    checkDBForOpen();
                    Cursor cursor = database.rawQuery("SELECT * FROM exercises", null);
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {

                    badDB = true;

                    if (DATA_DIRECTORY_DATABASE.exists()) {
                        DATA_DIRECTORY_DATABASE.delete();
                        if(DATA_DIRECTORY_DATABASE_TMP.exists()) {
                            DBExportImport.restoreTempDb(DATA_DIRECTORY_DATABASE, DATA_DIRECTORY_DATABASE_TMP);
                        }
                    }
                } finally {
                    // The finally deletes the temp copy whether the probe passed or failed, so no
                    // .tmp file remains while the migration steps below run.
                    DATA_DIRECTORY_DATABASE_TMP.delete();
                }
            }

            if(!badDB) {

                // Version 2 step. The typeof() of the first reps row gives the storage class of
                // its weight value. If that is "integer", all rows are copied without their id,
                // the table is recreated with a double weight column, and the rows are reinserted
                // with fresh autoincrement ids. A non-integer value only records the version. No
                // rows at all means the table is simply dropped and recreated.
                if (appPrefs.getDBVersion() < 2 || importDB) {

                    //Upgrade to version 2
                    checkDBForOpen();
                    Cursor c = database.rawQuery("select typeof (weight) from reps", null);
                    c.moveToFirst();
                    if(c.isFirst()) {
                        String typeof = c.getString(0);
                        if(typeof.equals("integer")) {
                            ArrayList<ArrayList<String>> repCopy = new ArrayList<>();
                            checkDBForOpen();
                            Cursor cursor = database.rawQuery("SELECT * FROM reps", null);
                            if (cursor.moveToFirst()) {
                                while (!cursor.isAfterLast()) {
                                    ArrayList<String> currentRep = new ArrayList<>();
                                    currentRep.add(cursor.getString(1));
                                    currentRep.add(cursor.getString(2));
                                    currentRep.add(cursor.getString(3));

                                    repCopy.add(currentRep);

                                    cursor.moveToNext();
                                }
                                checkDBForOpen();
                                database.execSQL("DROP TABLE IF EXISTS reps");
                                checkDBForOpen();
                                database.execSQL("create table reps( id integer primary key autoincrement, date_id integer not null, weight double not null, rep integer not null);");

                                for (int i = 0; i < repCopy.size(); i++) {
                                    checkDBForOpen();
                                    // The copied values are strings; binding them into the double
                                    // and integer columns lets SQLite's column affinity convert
                                    // them back to numbers.
                                    database.execSQL("INSERT INTO reps (date_id, weight, rep) VALUES (?, ?, ?);", new Object[]{repCopy.get(i).get(0), repCopy.get(i).get(1), repCopy.get(i).get(2)});
                                }

                                appPrefs.setNew();
                                appPrefs.setDBVersion(2);
                                appPrefs.setAppVersion(2.1f);
                            }
                            cursor.close();
                        } else {
                            appPrefs.setNew();
                            appPrefs.setDBVersion(2);
                            appPrefs.setAppVersion(2.1f);
                        }
                    } else {
                        checkDBForOpen();
                        database.execSQL("DROP TABLE IF EXISTS reps");
                        checkDBForOpen();
                        database.execSQL("create table reps( id integer primary key autoincrement, date_id integer not null, weight double not null, rep integer not null);");

                        appPrefs.setNew();
                        appPrefs.setDBVersion(2);
                        appPrefs.setAppVersion(2.1f);
                    }

                    c.close();

                }

                // Version 3 step. If a cardio table already exists, the catch is skipped and only
                // the finally stamps the version. Otherwise workouts and exercises are copied,
                // recreated in their current full shape with type set to 'strength', and cardio is
                // created. The finally stamps version 3 on every path, including when the catch
                // itself throws.
                if (appPrefs.getDBVersion() < 3 || importDB) {

                    //Upgrade to version 3
                    Cursor cursor = null;
                    try {
                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT * FROM cardio", null);
                    } catch (Exception e) {
                        ArrayList<ArrayList<String>> workoutListCopy = new ArrayList<>();
                        ArrayList<ArrayList<String>> exerciseListCopy = new ArrayList<>();

                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT * FROM workouts", null);
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {

                                ArrayList<String> currentWorkout = new ArrayList<>();
                                currentWorkout.add(cursor.getString(0));
                                currentWorkout.add(cursor.getString(1));
                                currentWorkout.add(cursor.getString(2));
                                currentWorkout.add(cursor.getString(3));
                                currentWorkout.add(cursor.getString(4));

                                workoutListCopy.add(currentWorkout);

                                cursor.moveToNext();
                            }

                            checkDBForOpen();
                            database.execSQL("DROP TABLE IF EXISTS workouts");
                            checkDBForOpen();
                            // This creates the current layout of workouts, including comment and
                            // routine_id, so the later probes for those columns succeed and skip
                            // their rebuilds on this path.
                            database.execSQL("create table workouts( id integer primary key autoincrement, date text not null, time text not null, exercise_id integer not null, exercise text not null, type text not null, comment text, routine_id integer);");

                            for (int i = 0; i < workoutListCopy.size(); i++) {
                                checkDBForOpen();
                                // Workout ids are inserted explicitly because reps, cardio and
                                // weight rows point at them through date_id. Renumbering would
                                // break those links. Names are cleaned before storage; for example
                                // "  Bench Press\n" becomes "bench press".
                                database.execSQL("INSERT INTO workouts (id, date, time, exercise_id, exercise, type) VALUES (?, ?, ?, ?, ?, 'strength');", new Object[]{workoutListCopy.get(i).get(0), workoutListCopy.get(i).get(1), workoutListCopy.get(i).get(2), workoutListCopy.get(i).get(3), workoutListCopy.get(i).get(4).replaceAll("[\n\r]", "").trim().toLowerCase(Locale.getDefault())});
                            }

                            cursor.close();
                            checkDBForOpen();
                            cursor = database.rawQuery("SELECT * FROM exercises", null);
                            if (cursor.moveToFirst()) {
                                while (!cursor.isAfterLast()) {

                                    ArrayList<String> currentExercise = new ArrayList<>();
                                    currentExercise.add(cursor.getString(0));
                                    currentExercise.add(cursor.getString(1));

                                    exerciseListCopy.add(currentExercise);

                                    cursor.moveToNext();
                                }
                                checkDBForOpen();
                                database.execSQL("DROP TABLE IF EXISTS exercises");
                                checkDBForOpen();
                                database.execSQL("create table exercises( id integer primary key autoincrement, exercise text not null, type text not null, comment text);");

                                for (int i = 0; i < exerciseListCopy.size(); i++) {
                                    checkDBForOpen();
                                    database.execSQL("INSERT INTO exercises (id, exercise, type) VALUES (?, ?, 'strength');", new Object[]{exerciseListCopy.get(i).get(0), exerciseListCopy.get(i).get(1).replaceAll("[\n\r]", "").trim().toLowerCase(Locale.getDefault())});
                                }
                            } else {
                                checkDBForOpen();
                                database.execSQL("DROP TABLE IF EXISTS exercises");
                                checkDBForOpen();
                                database.execSQL("create table exercises( id integer primary key autoincrement, exercise text not null, type text not null, comment text);");
                            }
                        } else {
                            checkDBForOpen();
                            database.execSQL("DROP TABLE IF EXISTS workouts");
                            checkDBForOpen();
                            database.execSQL("create table workouts( id integer primary key autoincrement, date text not null, time text not null, exercise_id integer not null, exercise text not null, type text not null, comment text, routine_id integer);");

                            checkDBForOpen();
                            database.execSQL("DROP TABLE IF EXISTS exercises");
                            checkDBForOpen();
                            database.execSQL("create table exercises( id integer primary key autoincrement, exercise text not null, type text not null, comment text);");
                        }

                        checkDBForOpen();
                        database.execSQL("DROP TABLE IF EXISTS cardio");
                        checkDBForOpen();
                        database.execSQL("create table cardio( id integer primary key autoincrement, date_id integer not null, time text, distance double, heart integer, calories double);");

                        appPrefs.setNew();
                        appPrefs.setDBVersion(3);
                        appPrefs.setAppVersion(2.2f);

                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        appPrefs.setNew();
                        appPrefs.setDBVersion(3);
                        appPrefs.setAppVersion(2.2f);
                    }

                }

                // Version 4 step. It probes for the comment column. When that column is missing,
                // the six existing workout columns are copied, the table is rebuilt, and each row
                // is reinserted with an empty comment and the same id.
                if (appPrefs.getDBVersion() < 4 || importDB) {

                    //Upgrade to version 4
                    Cursor cursor = null;
                    try {
                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT comment FROM workouts", null);
                    } catch (Exception e) {
                        ArrayList<ArrayList<String>> workoutListCopy;

                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT * FROM workouts", null);

                        if (cursor.moveToFirst()) {

                            workoutListCopy = new ArrayList<>();

                            while (!cursor.isAfterLast()) {

                                ArrayList<String> currentWorkout = new ArrayList<>();
                                currentWorkout.add(cursor.getString(0));
                                currentWorkout.add(cursor.getString(1));
                                currentWorkout.add(cursor.getString(2));
                                currentWorkout.add(cursor.getString(3));
                                currentWorkout.add(cursor.getString(4));
                                currentWorkout.add(cursor.getString(5));

                                workoutListCopy.add(currentWorkout);

                                cursor.moveToNext();
                            }

                            checkDBForOpen();
                            database.execSQL("DROP TABLE IF EXISTS workouts");
                            checkDBForOpen();
                            database.execSQL("create table workouts( id integer primary key autoincrement, date text not null, time text not null, exercise_id integer not null, exercise text not null, type text not null, comment text, routine_id integer);");

                            for (int i = 0; i < workoutListCopy.size(); i++) {
                                checkDBForOpen();
                                database.execSQL("INSERT INTO workouts (id, date, time, exercise_id, exercise, type, comment) VALUES (?, ?, ?, ?, ?, ?, '');", new Object[]{workoutListCopy.get(i).get(0), workoutListCopy.get(i).get(1), workoutListCopy.get(i).get(2), workoutListCopy.get(i).get(3), workoutListCopy.get(i).get(4).replaceAll("[\n\r]", "").trim().toLowerCase(Locale.getDefault()), workoutListCopy.get(i).get(5)});
                            }
                        } else {
                            checkDBForOpen();
                            database.execSQL("DROP TABLE IF EXISTS workouts");
                            checkDBForOpen();
                            database.execSQL("create table workouts( id integer primary key autoincrement, date text not null, time text not null, exercise_id integer not null, exercise text not null, type text not null, comment text, routine_id integer);");
                        }
                    } finally {

                        if (cursor != null) {
                            cursor.close();
                        }
                        appPrefs.setNew();
                        appPrefs.setDBVersion(4);
                        appPrefs.setAppVersion(2.3f);
                    }

                }

                // Version 5 step. cardio is rebuilt when its calories column is missing, and each
                // row is reinserted with '' as calories. The weight, routines and
                // exercisetoroutine tables are then created, each only if its SELECT * probe
                // throws. The version is stamped only in the last finally.
                if (appPrefs.getDBVersion() < 5 || importDB) {

                    //Upgrade to version 5
                    Cursor cursor = null;
                    try {
                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT calories FROM cardio", null);
                    } catch (Exception e) {

                        ArrayList<ArrayList<String>> cardioListCopy;

                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT * FROM cardio", null);

                        if (cursor.moveToFirst()) {

                            cardioListCopy = new ArrayList<>();

                            while (!cursor.isAfterLast()) {

                                ArrayList<String> currentCardio = new ArrayList<>();
                                currentCardio.add(cursor.getString(0));
                                currentCardio.add(cursor.getString(1));
                                currentCardio.add(cursor.getString(2));
                                currentCardio.add(cursor.getString(3));
                                currentCardio.add(cursor.getString(4));

                                cardioListCopy.add(currentCardio);

                                cursor.moveToNext();
                            }

                            checkDBForOpen();
                            database.execSQL("DROP TABLE IF EXISTS cardio");
                            checkDBForOpen();
                            database.execSQL("create table cardio( id integer primary key autoincrement, date_id integer not null, time text, distance double, heart integer, calories double);");

                            for (int i = 0; i < cardioListCopy.size(); i++) {
                                checkDBForOpen();
                                database.execSQL("INSERT INTO cardio (id, date_id, time, distance, heart, calories) VALUES (?, ?, ?, ?, ?, '');", new Object[]{cardioListCopy.get(i).get(0), cardioListCopy.get(i).get(1), cardioListCopy.get(i).get(2), cardioListCopy.get(i).get(3), cardioListCopy.get(i).get(4)});

                            }
                        } else {
                            checkDBForOpen();
                            database.execSQL("DROP TABLE IF EXISTS cardio");
                            checkDBForOpen();
                            database.execSQL("create table cardio( id integer primary key autoincrement, date_id integer not null, time text, distance double, heart integer, calories double);");
                        }
                    } finally {

                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    try {
                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT * FROM weight", null);

                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception e) {

                        checkDBForOpen();
                        database.execSQL("DROP TABLE IF EXISTS weight");
                        checkDBForOpen();
                        database.execSQL("create table weight( id integer primary key autoincrement, date_id integer not null, weight text);");
                    } finally {

                        if (cursor != null) {
                            cursor.close();
                        }

                    }

                    try {
                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT * FROM routines", null);

                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception e) {

                        checkDBForOpen();
                        database.execSQL("DROP TABLE IF EXISTS routines");
                        checkDBForOpen();
                        database.execSQL("create table routines( id integer primary key autoincrement, routine text not null);");
                    } finally {

                        if (cursor != null) {
                            cursor.close();
                        }

                    }

                    try {
                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT * FROM exercisetoroutine", null);

                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception e) {

                        checkDBForOpen();
                        database.execSQL("DROP TABLE IF EXISTS exercisetoroutine");
                        checkDBForOpen();
                        database.execSQL("create table exercisetoroutine( id integer primary key autoincrement, routine_id integer not null, order_id integer not null, exercise text not null, exercise_id integer not null, linked boolean not null, position text not null, type text not null);");
                    } finally {
                        appPrefs.setNew();
                        appPrefs.setDBVersion(5);
                        appPrefs.setAppVersion(2.5f);

                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                }

                //Upgrade Version 6
                if (appPrefs.getDBVersion() < 6 || importDB) {
                    // Version 6 step. exercisetoroutine is rebuilt when its linked column is
                    // missing. Each copied row gets linked 'false', position 'none', and the type
                    // of the exercises row whose name equals the trimmed routine entry. 'strength'
                    // is used when no exercises row matches.
                    Cursor cursor = null;
                    try {
                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT linked FROM exercisetoroutine", null);
                    } catch (Exception e) {

                        Log.d(TAG, "Exercise to routine catch");

                        ArrayList<ArrayList<String>> exerciseToRoutineListCopy;

                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT * FROM exercisetoroutine", null);

                        if (cursor.moveToFirst()) {

                            exerciseToRoutineListCopy = new ArrayList<>();

                            while (!cursor.isAfterLast()) {

                                ArrayList<String> currentExerciseToRoutine = new ArrayList<>();
                                currentExerciseToRoutine.add(cursor.getString(0));
                                currentExerciseToRoutine.add(cursor.getString(1));
                                currentExerciseToRoutine.add(cursor.getString(2));
                                currentExerciseToRoutine.add(cursor.getString(3));
                                currentExerciseToRoutine.add(cursor.getString(4));

                                exerciseToRoutineListCopy.add(currentExerciseToRoutine);

                                cursor.moveToNext();
                            }

                            checkDBForOpen();
                            database.execSQL("DROP TABLE IF EXISTS exercisetoroutine");
                            checkDBForOpen();
                            database.execSQL("create table exercisetoroutine( id integer primary key autoincrement, routine_id integer not null, order_id integer not null, exercise text not null, exercise_id integer not null, linked boolean not null, position text not null, type text not null);");

                            for (int i = 0; i < exerciseToRoutineListCopy.size(); i++) {
                                // Closes the previous cursor before each lookup. On the first pass
                                // this is the cursor that read the copied rows, which is no longer
                                // needed.
                                cursor.close();
                                checkDBForOpen();
                                cursor = database.query(
                                        "exercises",
                                        new String[]{"type"},
                                        "exercise = ?", new String[]{exerciseToRoutineListCopy.get(i).get(3).replaceAll("[\n\r]", "").trim()}, null, null, null, null
                                );

                                if (cursor.moveToFirst()) {
                                    checkDBForOpen();
                                    database.execSQL("INSERT INTO exercisetoroutine (id, routine_id, order_id, exercise, exercise_id, linked, position, type) VALUES (?, ?, ?, ?, ?, 'false', 'none', ?);", new Object[]{exerciseToRoutineListCopy.get(i).get(0), exerciseToRoutineListCopy.get(i).get(1), exerciseToRoutineListCopy.get(i).get(2), exerciseToRoutineListCopy.get(i).get(3).replaceAll("[\n\r]", "").trim(), exerciseToRoutineListCopy.get(i).get(4), cursor.getString(0)});
                                } else {
                                    checkDBForOpen();
                                    database.execSQL("INSERT INTO exercisetoroutine (id, routine_id, order_id, exercise, exercise_id, linked, position, type) VALUES (?, ?, ?, ?, ?, 'false', 'none', 'strength');", new Object[]{exerciseToRoutineListCopy.get(i).get(0), exerciseToRoutineListCopy.get(i).get(1), exerciseToRoutineListCopy.get(i).get(2), exerciseToRoutineListCopy.get(i).get(3).replaceAll("[\n\r]", "").trim(), exerciseToRoutineListCopy.get(i).get(4)});
                                }
                            }
                            cursor.close();
                        } else {
                            checkDBForOpen();
                            database.execSQL("DROP TABLE IF EXISTS exercisetoroutine");
                            checkDBForOpen();
                            database.execSQL("create table exercisetoroutine( id integer primary key autoincrement, routine_id integer not null, order_id integer not null, exercise text not null, exercise_id integer not null, linked boolean not null, position text not null, type text not null);");
                        }

                    } finally {

                        appPrefs.setNew();
                        appPrefs.setDBVersion(6);
                        appPrefs.setAppVersion(2.61f);

                        if (cursor != null) {
                            cursor.close();
                        }

                    }

                }

                // Version 7 step: creates the prodate table only when selecting from it throws.
                if (appPrefs.getDBVersion() < 7 || importDB) {

                    //Upgrade to version 7
                    Cursor cursor = null;
                    try {
                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT * FROM prodate", null);

                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception e) {

                        Log.d(TAG, "Prodate catch");

                        checkDBForOpen();
                        database.execSQL("DROP TABLE IF EXISTS prodate");
                        checkDBForOpen();
                        database.execSQL("create table prodate( id integer primary key autoincrement, date text not null);");

                    } finally {

                        appPrefs.setNew();
                        appPrefs.setDBVersion(7);
                        appPrefs.setAppVersion(2.71f);

                        if (cursor != null) {
                            cursor.close();
                        }

                    }

                }

                // Version 8 step: creates categories and exercisetocategory, each only when its
                // own probe throws.
                if (appPrefs.getDBVersion() < 8 || importDB) {

                    //Upgrade to version 8
                    Cursor cursor = null;
                    try {
                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT * FROM categories", null);

                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception e) {

                        Log.d(TAG, "Categories catch");

                        checkDBForOpen();
                        database.execSQL("DROP TABLE IF EXISTS categories");
                        checkDBForOpen();
                        database.execSQL("create table categories( id integer primary key autoincrement, category text not null);");

                    } finally {

                        if (cursor != null) {
                            cursor.close();
                        }

                    }

                    try {
                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT * FROM exercisetocategory", null);

                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception e) {

                        Log.d(TAG, "Categories to exercise catch");

                        checkDBForOpen();
                        database.execSQL("DROP TABLE IF EXISTS exercisetocategory");
                        checkDBForOpen();
                        database.execSQL("create table exercisetocategory( id integer primary key autoincrement, category_id integer not null, exercise text not null, exercise_id integer not null, type text not null);");


                    } finally {

                        appPrefs.setNew();
                        appPrefs.setDBVersion(8);
                        appPrefs.setAppVersion(2.8f);

                        if (cursor != null) {
                            cursor.close();
                        }

                    }

                }

                // Version 9 step. When exercises lacks a comment column, its three columns are
                // copied and reinserted with the same ids. Names are trimmed of line breaks and
                // spaces but, unlike the version 3 step, not lowercased.
                if (appPrefs.getDBVersion() < 9 || importDB) {

                    //Upgrade to version 9
                    Cursor cursor = null;
                    try {
                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT comment FROM exercises", null);
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception e) {

                        Log.d(TAG, "Exercise comment catch");

                        ArrayList<ArrayList<String>> exerciseListCopy;

                        checkDBForOpen();
                        cursor = database.rawQuery("SELECT * FROM exercises", null);
                        if (cursor.moveToFirst()) {
                            exerciseListCopy = new ArrayList<ArrayList<String>>();
                            while (!cursor.isAfterLast()) {

                                ArrayList<String> currentExercise = new ArrayList<String>();
                                currentExercise.add(cursor.getString(0));
                                currentExercise.add(cursor.getString(1));
                                currentExercise.add(cursor.getString(2));

                                exerciseListCopy.add(currentExercise);

                                cursor.moveToNext();
                            }

                            checkDBForOpen();
                            database.execSQL("DROP TABLE IF EXISTS exercises");
                            checkDBForOpen();
                            database.execSQL("create table exercises( id integer primary key autoincrement, exercise text not null, type text not null, comment text);");

                            for (int i = 0; i < exerciseListCopy.size(); i++) {

                                checkDBForOpen();
                                database.execSQL("INSERT INTO exercises (id, exercise, type) VALUES (?, ?, ?);", new Object[]{exerciseListCopy.get(i).get(0), exerciseListCopy.get(i).get(1).replaceAll("[\n\r]", "").trim(), exerciseListCopy.get(i).get(2)});

                            }
                        } else {
                            checkDBForOpen();
                            database.execSQL("DROP TABLE IF EXISTS exercises");
                            checkDBForOpen();
                            database.execSQL("create table exercises( id integer primary key autoincrement, exercise text not null, type text not null, comment text);");
                        }
                    } finally {

                        if (cursor != null) {
                            cursor.close();
                        }
                        appPrefs.setNew();
                        appPrefs.setDBVersion(9);
                        appPrefs.setAppVersion(3.41f);

                    }

                }

                // Version 11 step; no step exists for 10. A missing routine_id column is added
                // with ALTER TABLE, which keeps the existing rows and leaves the new column null,
                // rather than rebuilding the table like the earlier steps.
                if (appPrefs.getDBVersion() < 11 || importDB) {

                    Log.d(TAG, "check for routine tracking");

                    //Upgrade to version 11
                    Cursor cursor = null;
                    try {
                        checkDBForOpen();
                        Log.d(TAG, "import/export update workouts table for routine tracking pre");
                        cursor = database.rawQuery("SELECT routine_id FROM workouts", null);
                        try {
                            Log.d(TAG, "import/export update workouts table for routine tracking");
                            if (cursor != null) {
                                cursor.close();
                            }
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                        database.execSQL("ALTER TABLE workouts ADD COLUMN routine_id integer;");
                        Log.d(TAG, "import/export update workouts table for routine tracking post");
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }

                        appPrefs.setDBVersion(11);
                        appPrefs.setAppVersion(3.93f);
                    }
                }


                // After all steps the app version is set to 3.9821, the same value a fresh install
                // gets. The next launch therefore falls through the startup chain.
                appPrefs.setAppVersion(3.9821f);
            }

            // Closes the helper so the restore tasks and other code start from a known state;
            // later users reopen through checkDBForOpen.
            close();

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // A bad database is rolled back from the temp copy. A good import gets a success toast
            // and a startup upgrade gets the What's New dialog. After an import, the tools tab is
            // selected and the routine list reloaded, and importDB is cleared for the next run.
            if (badDB) {

                DBExportImport.restoreTempDb(DATA_DIRECTORY_DATABASE, DATA_DIRECTORY_DATABASE_TMP);
                Toast.makeText(mContext, "Import failed. Please try again. Update DB", Toast.LENGTH_LONG).show();

            } else if (importDB) {

                Toast.makeText(mContext, "Import successful.", Toast.LENGTH_LONG).show();

            } else {

                FragmentManager fragmentManager = getFragmentManager();
                WhatsNewFrag = WhatsNewDialog.newInstance();
                WhatsNewFrag.show(fragmentManager, "WhatsNewDialog");

            }

            if (importDB) {

                Objects.requireNonNull(tabLayout.getTabAt(4)).select();
                mViewPager.setCurrentItem(4);
                onUpdateRoutine();

            }

            importDB = false;

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The receiver is registered in onStart and removed in onStop, so a message broadcast
            // is handled only while the activity is visible. On API 26 and later it is registered
            // as not exported.
            registerReceiver(messageReceiver,
                    new IntentFilter(MessageService.messageDownloaded), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver,
                    new IntentFilter(MessageService.messageDownloaded));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private final newMessage messageReceiver = new newMessage();

    /**
     * Shows the downloaded messages when MessageService broadcasts its action, then clears the
     * stored messages and the downloaded flag, matching the startup path for messages that are
     * already stored.
     */
    public class newMessage extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase(MessageService.messageDownloaded)) {
                FragmentManager fragmentManager = getFragmentManager();
                MessagesDialog.newInstance(mContext, appPrefs.getMessages()).show(fragmentManager, "messagesDialog");
                appPrefs.setMessageDownloaded(false);
                appPrefs.setMessages("");

            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        // After a rotation or size change the ads are reloaded for the new display, or the ad
        // layout stays hidden for paid users.
        if(!appPrefs.isPaid()) {
            myAds.reloadAds((LinearLayout) findViewById(R.id.adViewContainer),
                    (TextView) findViewById(R.id.adViewText),
                    getWindowManager().getDefaultDisplay());
        } else {
            LinearLayout myAdsLayout = findViewById(R.id.adViewLayout);
            myAdsLayout.setVisibility(View.GONE);
        }
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle extras;
        // Request 100: the "update" extra set to true reloads the summary and exercise lists, but
        // not categories, since onUpdateExercise gets false. Every open list fragment then gets
        // settingsUpdate, and a themeChange key recreates the activity so the new theme applies.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                extras = data.getExtras();
                if (data.hasExtra("update")) {
                    if (data.getBooleanExtra("update", false))
                        onUpdateExercise(false);

                    if (!exerciseFragmentDestroyed) {
                        ExerciseFragment exerciseFragment_ = (ExerciseFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, 1);
                        exerciseFragment_.settingsUpdate();
                    }
                }
                if (!categoryFragmentDestroyed) {
                    CategoryFragment categoryFragment_ = (CategoryFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, 2);
                    categoryFragment_.settingsUpdate();
                }
                if (!routineFragmentDestroyed) {
                    RoutineFragment routineFragment_ = (RoutineFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, 3);
                    routineFragment_.settingsUpdate();
                }

                if (extras != null) {
                    if (extras.containsKey("themeChange")) {
                        recreate();
                    }
                }
            }
        } else if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {

                // Request 200 returns a file path from FileChooser. The path is kept in a field
                // because it is only used after the user confirms the overwrite.
                path = data.getStringExtra("filePath");

                AlertDialog.Builder importBuilder = new AlertDialog.Builder(mContext);
                importBuilder.setTitle("Caution");
                importBuilder.setMessage("Importing a local backup will overwrite your working copy.");
                importBuilder.setPositiveButton("import", (dialog, which) -> {
                    // The extension check is case-insensitive, so "backup.BAK" yields "bak" and
                    // passes. A path with no dot gives lastIndexOf -1, so substring(0) returns the
                    // whole path and the check fails.
                    int dotIndex = path.lastIndexOf(".");
                    String fileExt = path.substring(dotIndex + 1);
                    if (!fileExt.toLowerCase(Locale.getDefault()).equals("bak")) {
                        new AlertDialog.Builder(mContext).setTitle("Database Import").setMessage("Database file extention must be .bak.").setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("OK", null).show();
                    } else {
                        // Wrapping the path with Uri.fromFile lets localRestore take the same Uri
                        // input as the document-picker route under request 1200.
                        new localRestore().execute(Uri.fromFile(new File(path)));
                    }
                });
                importBuilder.setNegativeButton("cancel", null);
                importBuilder.create().show();

            }
        } else if (requestCode == 300) {
            // Requests 300, 400 and 500 come back from Login. Each stores the stay-logged-in
            // choice and user name, marks the user logged in, then continues with the action that
            // needed the login: manual cloud backup, cloud restore or CSV upload.
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("username")) {
                    appPrefs.setStayLoggedIn(data.getBooleanExtra("keeplogged", false));
                    appPrefs.setUser(data.getStringExtra("username"));
                    appPrefs.login();
                    doRemoteBackup(false);
                }
            }
        } else if (requestCode == 400) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("username")) {
                    appPrefs.setStayLoggedIn(data.getBooleanExtra("keeplogged", false));
                    appPrefs.setUser(data.getStringExtra("username"));
                    appPrefs.login();
                    doRemoteRestore();
                }
            }
        } else if (requestCode == 500) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("username")) {
                    appPrefs.setStayLoggedIn(data.getBooleanExtra("keeplogged", false));
                    appPrefs.setUser(data.getStringExtra("username"));
                    appPrefs.login();
                    new exportCSV().execute();
                }
            }
        }  else if (requestCode == 600) {
            //dealing with settings
            if (resultCode == Activity.RESULT_OK) {
                // Request 600 works like 100, except the summary fragment receives the result
                // through its own onActivityResult instead of a list reload.
                extras = data.getExtras();
                if (data.hasExtra("update")) {
                    if(!summaryFragmentDestroyed) {
                        Fragment summaryFragment_ = mSectionsPagerAdapter.getActiveFragment(mViewPager, 0);
                        summaryFragment_.onActivityResult(requestCode, resultCode, data);
                    }
                    if (!exerciseFragmentDestroyed) {
                        ExerciseFragment exerciseFragment_ = (ExerciseFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, 1);
                        exerciseFragment_.settingsUpdate();
                    }
                }
                if (!categoryFragmentDestroyed) {
                    CategoryFragment categoryFragment_ = (CategoryFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, 2);
                    categoryFragment_.settingsUpdate();
                }
                if (!routineFragmentDestroyed) {
                    RoutineFragment routineFragment_ = (RoutineFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, 3);
                    routineFragment_.settingsUpdate();
                }

                if (extras != null) {
                    if (extras.containsKey("themeChange")) {
                        recreate();
                    }
                }
            }
        } else if (requestCode == 700) {
            // Request 700 returns from the store page opened by Go Pro and runs whatever the
            // result code. It repeats the signature check and hides Go Pro when the pro package
            // now matches; the ad layout is not changed here.
            appPrefs.setNotPaid();
            myPackageName = getApplicationContext().getPackageName();
            pm = getPackageManager();

            try {
                pi = pm.getPackageInfo("com.melsavik.workoutlogpro", 0);
                isMine = pm.checkSignatures(myPackageName, pi.packageName)
                        == PackageManager.SIGNATURE_MATCH;
                if(isMine) {
                    appPrefs.setIsPaid();
                    goPro.setVisibility(View.GONE);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 800) {
            //dealing with settings
            if (resultCode == Activity.RESULT_OK) {
                // Request 800 comes from Settings opened in the drawer. It repeats the share-item
                // rule from onPrepareOptionsMenu, refreshes the list fragments and recreates on a
                // theme change.
                extras = data.getExtras();
                if(currentPosition == 0 && appPrefs.getShowSocialMedia()) {
                    if(shareItem != null)
                        shareItem.setVisible(true);
                } else {
                    if(shareItem != null)
                        shareItem.setVisible(false);
                }
                if (!exerciseFragmentDestroyed) {
                    ExerciseFragment exerciseFragment_ = (ExerciseFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, 1);
                    exerciseFragment_.settingsUpdate();
                }
                if (!categoryFragmentDestroyed) {
                    CategoryFragment categoryFragment_ = (CategoryFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, 2);
                    categoryFragment_.settingsUpdate();
                }
                if (!routineFragmentDestroyed) {
                    RoutineFragment routineFragment_ = (RoutineFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, 3);
                    routineFragment_.settingsUpdate();
                }

                if (extras != null) {
                    if (extras.containsKey("themeChange")) {
                        recreate();
                    }
                }
            }
        } else if (requestCode == 900) {
            // Request 900 is the login started from the back-key auto backup. The backup that
            // follows runs with autoBackUp true, so success finishes the activity.
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("username")) {
                    appPrefs.setStayLoggedIn(data.getBooleanExtra("keeplogged", false));
                    appPrefs.setUser(data.getStringExtra("username"));
                    appPrefs.login();
                    new remoteBackUp(true).execute();
                }
            }
        } else if (requestCode == 1100) {
            // Requests 1100, 1200 and 1300 return document Uris from the system picker for local
            // backup, local restore and local CSV export. A failure to read the Uri or start the
            // task shows a toast instead of crashing.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri;
                try {
                    uri = data.getData();
                    new localBackUp().execute(uri);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "File could not be created.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 1200) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri;
                try {
                    uri = data.getData();
                    new localRestore().execute(uri);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "File could not be created.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 1300) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri;
                try {
                    uri = data.getData();
                    new exportCSVLocal().execute(uri);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "File could not be created.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 64207) {
            // This result is forwarded to the summary fragment only while social media sharing is
            // enabled.
            if(!summaryFragmentDestroyed && appPrefs.getShowSocialMedia()) {
                Fragment summaryFragment_ = mSectionsPagerAdapter.getActiveFragment(mViewPager, 0);
                        summaryFragment_.onActivityResult(requestCode, resultCode, data);
            }
        }
            // The superclass is called for every request code after the handling above.
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked; an empty array means the request was cancelled.
        // Codes 10 and 40 open the backup file picker, 20 opens FileChooser for a local restore,
        // and 30 opens the CSV export picker.
        if(requestCode == 10 || requestCode == 40) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createFile(null);
            } else {
                Toast.makeText(mContext, "Permission required for local backup", Toast.LENGTH_LONG).show();
            }
        } else if(requestCode == 20) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(mContext, FileChooser.class);
                startActivityForResult(intent, 200);
            } else {
                Toast.makeText(mContext, "Permission required for local restore", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 30) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doExportCSVLocal(null);
            } else {
                Toast.makeText(mContext, "Permission required for local cvs export", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so the share action's visibility can be changed later without the menu being passed
        // in.
        shareItem = menu.findItem(R.id.action_share);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The share action appears only on the summary tab with social media enabled. The drawer
        // callbacks call invalidateOptionsMenu to re-run this check.
        if(currentPosition == 0 && appPrefs.getShowSocialMedia()) {
            if(shareItem != null)
                shareItem.setVisible(true);
        } else {
            if(shareItem != null)
                shareItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Open and close the connection to the database
    private boolean open() throws SQLException {
        // Returns false when the file is corrupt instead of throwing; any other SQLException still
        // propagates. localRestore relies on this return value to detect a bad import.
        try {
            database = dbHelper.getWritableDatabase();
            return true;
        } catch(SQLiteDatabaseCorruptException e) {
            Log.d(TAG, "SQLiteDatabaseCorruptException error opening db");
            return false;
        }
    }

    /**
     * Reopens the shared handle when it is null or has been closed by close(). Every statement in
     * the migration and export code is preceded by this call.
     */
    private void checkDBForOpen() {
        if(database != null) {
            if(!database.isOpen()) {
                open();
            }
        } else {
            open();
        }
    }

    /**
     * Closing the helper also closes the handle in database. The restore tasks call this before
     * replacing the file on disk.
     */
    private void close() {
        dbHelper.close();
    }


    /**
     * Builds the pager, tabs and drawer. Every drawer tab entry goes through the tab layout, so
     * the tab listener alone keeps the title, highlight and currentPosition in step.
     */
    private void loadUI() {

        try {

            setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

            // Create the adapter that will return a fragment for each of the five
            // primary sections of the activity.
            mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

            // Set up the ViewPager with the sections adapter.
            mViewPager = findViewById(R.id.pager);
            // The adapter must be attached before setupWithViewPager so the tabs take their titles
            // from getPageTitle.
            mViewPager.setAdapter(mSectionsPagerAdapter);

            tabLayout = findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(mViewPager);
            // The superclass keeps the pager on the tapped tab. selectItem runs before
            // currentPosition is updated so it still receives the old position to un-highlight.
            tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
                @Override
                public void onTabSelected(final TabLayout.Tab tab) {
                    super.onTabSelected(tab);
                    selectItem(currentPosition, tab.getPosition());
                    currentPosition = tab.getPosition();
                }
            });

            mTitle = mDrawerTitle = getTitle();
            mTitles = new String[]{"Summary", "Exercise", "Category", "Routine", "Tools"};
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawer = findViewById(R.id.nav_view);

            summary = findViewById(R.id.summary);
            exercise = findViewById(R.id.exercise);
            category = findViewById(R.id.category);
            routine = findViewById(R.id.routine);
            tools = findViewById(R.id.tools);
            TextView settings = findViewById(R.id.settings);
            TextView analysis = findViewById(R.id.analysis);
            TextView faq = findViewById(R.id.faq);
            goPro = findViewById(R.id.goPro);

            // isMine comes from the check in onCreate; paid users never see the Go Pro entry.
            if(isMine) {
                goPro.setVisibility(View.GONE);
            }

            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            // selectItem, run from the tab listener, closes the drawer when the tab changes. The
            // explicit close covers the case where the tapped entry is already the current tab and
            // no listener fires.
            summary.setOnClickListener(v -> {
                Objects.requireNonNull(tabLayout.getTabAt(0)).select();
                mViewPager.setCurrentItem(0);
                if (currentPosition == 0)
                    mDrawerLayout.closeDrawer(mDrawer);
            });
            exercise.setOnClickListener(v -> {
                Objects.requireNonNull(tabLayout.getTabAt(1)).select();
                mViewPager.setCurrentItem(1);
                if (currentPosition == 1)
                    mDrawerLayout.closeDrawer(mDrawer);
            });
            category.setOnClickListener(v -> {
                Objects.requireNonNull(tabLayout.getTabAt(2)).select();
                mViewPager.setCurrentItem(2);
                if (currentPosition == 2)
                    mDrawerLayout.closeDrawer(mDrawer);
            });
            routine.setOnClickListener(v -> {
                Objects.requireNonNull(tabLayout.getTabAt(3)).select();
                mViewPager.setCurrentItem(3);
                if (currentPosition == 3)
                    mDrawerLayout.closeDrawer(mDrawer);
            });
            tools.setOnClickListener(v -> {
                Objects.requireNonNull(tabLayout.getTabAt(4)).select();
                mViewPager.setCurrentItem(4);
                if (currentPosition == 4)
                    mDrawerLayout.closeDrawer(mDrawer);
            });
            // The four non-tab entries only queue their action and close the drawer. The action
            // starts in onDrawerClosed, after the drawer has finished closing.
            settings.setOnClickListener(v -> {
                mDrawerLayout.closeDrawer(mDrawer);
                showSettings = true;
            });
            analysis.setOnClickListener(v -> {
                mDrawerLayout.closeDrawer(mDrawer);
                showAnalysis = true;
            });
            faq.setOnClickListener(v -> {
                mDrawerLayout.closeDrawer(mDrawer);
                showFAQ = true;
            });
            goPro.setOnClickListener(v -> {
                mDrawerLayout.closeDrawer(mDrawer);

                showGoPro = true;
            });

            // enable ActionBar app icon to behave as action to toggle nav drawer
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            // Together with the line above, this shows the home affordance the drawer toggle uses.
            getSupportActionBar().setHomeButtonEnabled(true);

            // ActionBarDrawerToggle ties together the the proper interactions
            // between the sliding drawer and the action bar app icon
            mDrawerToggle = new ActionBarDrawerToggle(
                    this,                  /* host Activity */
                    mDrawerLayout,         /* DrawerLayout object */
                    R.string.drawer_open,  /* "open drawer" description for accessibility */
                    R.string.drawer_close  /* "close drawer" description for accessibility */
            ) {
                // Puts back the tab title, refreshes the menu, then runs each queued action. Each
                // flag is cleared before its action so it runs once. Settings returns as 800,
                // analysis as 1000, and the store page as 700 for the pro recheck.
                public void onDrawerClosed(View view) {
                    Objects.requireNonNull(getSupportActionBar()).setTitle(mTitle);
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                    if(showSettings) {
                        showSettings = false;
                        Intent settingsIntent = new Intent(mContext, Settings.class);
                        startActivityForResult(settingsIntent, 800);
                    }
                    if(showAnalysis) {
                        showAnalysis = false;
                        Intent analysisIntent = new Intent(mContext, AnalysisActivity.class);
                        startActivityForResult(analysisIntent, 1000);
                    }
                    if(showFAQ) {
                        showFAQ = false;
                        // A missing browser raises ActivityNotFoundException, which is reported
                        // with a toast instead of crashing.
                        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.fitlog-help.example/faq"));
                        try {
                            startActivity(web);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(mContext, "No application can handle this request, Please install a webbrowser", Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                    }
                    if(showGoPro) {
                        showGoPro = false;
                        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melsavik.workoutlogpro"));
                        web.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        startActivityForResult(web, 700);
                    }
                }

                public void onDrawerOpened(View drawerView) {
                    Objects.requireNonNull(getSupportActionBar()).setTitle(mDrawerTitle);
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }
            };
            // syncState sets the toggle icon to match the drawer's current state.
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();

            // Passing the same position twice highlights the starting entry without
            // un-highlighting anything.
            selectItem(currentPosition, currentPosition);

        } catch (Exception e) {
            Log.e(TAG, "Loading the UI failed", e);
            throw new RuntimeException(e);
        }
    }
    /**
     * Set by the drawer clicks in loadUI and consumed in onDrawerClosed.
     */
    private boolean showSettings = false;
    private boolean showAnalysis = false;
    private boolean showFAQ = false;
    private boolean showGoPro = false;

    /**
     * Restores the old entry's theme background and text colour, then highlights the new entry in
     * primaryColorDark with white text. For example, moving from 2 to 0 resets the category entry
     * and highlights summary. When both positions are equal, only the highlight step runs.
     */
    private void selectItem(int prePos, int position) {
        setTitle(mTitles[position]);

        if(prePos != position && prePos == 0) {
            summary.setBackgroundResource(typedValue.resourceId);
            summary.setTextColor(menuColor);
        }
        if(prePos != position && prePos == 1) {
            exercise.setBackgroundResource(typedValue.resourceId);
            exercise.setTextColor(menuColor);
        }
        if(prePos != position && prePos == 2) {
            category.setBackgroundResource(typedValue.resourceId);
            category.setTextColor(menuColor);
        }
        if(prePos != position && prePos == 3){
            routine.setBackgroundResource(typedValue.resourceId);
            routine.setTextColor(menuColor);
        }
        if(prePos != position && prePos == 4){
            tools.setBackgroundResource(typedValue.resourceId);
            tools.setTextColor(menuColor);
        }

        if(position == 0) {
            summary.setBackgroundResource(R.color.primaryColorDark);
            summary.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        } else if(position == 1) {
            exercise.setBackgroundResource(R.color.primaryColorDark);
            exercise.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        } else if(position == 2) {
            category.setBackgroundResource(R.color.primaryColorDark);
            category.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        } else if(position == 3) {
            routine.setBackgroundResource(R.color.primaryColorDark);
            routine.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        } else if(position == 4) {
            tools.setBackgroundResource(R.color.primaryColorDark);
            tools.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        }

        // Close the drawer
        mDrawerLayout.closeDrawer(mDrawer);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Saves the title so onDrawerClosed can put it back after the drawer title was shown.
        mTitle = title;
        Objects.requireNonNull(getSupportActionBar()).setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(mDrawerToggle != null) {
            // The toggle is null only if loadUI never finished.
            mDrawerToggle.syncState();
        }

    }

    // Click listener for drawer list items
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Maps a drawer list position straight to the tab and pager position, so the list must use
         * the same 0 to 4 order as the adapter.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Objects.requireNonNull(tabLayout.getTabAt(position)).select();
            mViewPager.setCurrentItem(position);
        }
    }

    /**
     * The summary and the exercise list are always reloaded, as a deleted or renamed exercise
     * shows in both. The category list is reloaded only when update is true, because category
     * contents depend on exercise names.
     */
    public void onUpdateExercise(boolean update) {
        // Each reload is guarded by its destroyed flag because getActiveFragment returns null when
        // the fragment manager has no fragment under the pager's tag.
        if(!summaryFragmentDestroyed) {
            ((SummaryFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, 0)).reloadList();
        }
        if(!exerciseFragmentDestroyed) {
            ExerciseFragment currentFragment = (ExerciseFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, 1);
            currentFragment.reloadList();
        }
        if(!categoryFragmentDestroyed && update) {
            CategoryFragment currentFragment = (CategoryFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, 2);
            currentFragment.reloadList();
        }
    }

    /**
     * The exercise and type arguments are ignored; both overloads behave exactly like
     * onUpdateExercise(update).
     */
    public void onUpdateExercise(boolean update, String exercise, String type) {
        onUpdateExercise(update);
    }

    public void onUpdateExercise(boolean update, String exercise) {
        onUpdateExercise(update);
    }

    /**
     * Reloads the category list only when its fragment is marked present.
     */
    public void onUpdateCategory() {
        if(!categoryFragmentDestroyed) {
            CategoryFragment currentFragment = (CategoryFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, 2);
            currentFragment.reloadList();
        }
    }

    /**
     * Reloads the routine list when present; updateTask also calls this after an import.
     */
    public void onUpdateRoutine() {
        if(!routineFragmentDestroyed) {
            RoutineFragment currentFragment = (RoutineFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, 3);
            currentFragment.reloadList();
        }
    }

    /**
     * Five-page adapter. The fragment manager tags each page "android:switcher:<pager id>:<item
     * id>", and makeFragmentName rebuilds that tag, so getActiveFragment still finds pages
     * restored after recreation, when getItem is not called again. registeredFragments only holds
     * pages created through getItem in this adapter instance.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to get the fragment for the view pager position
            if(position == 1) {
                // Each page receives section_number equal to its position plus one, 1 to 5. Any
                // position other than 1 to 4 falls through to the summary page.
                Fragment fragment = new ExerciseFragment();
                Bundle args = new Bundle();
                args.putInt("section_number", position + 1);
                fragment.setArguments(args);
                registeredFragments.put(position, fragment);
                return fragment;
            } else if(position == 2) {
                Fragment fragment = new CategoryFragment();
                Bundle args = new Bundle();
                args.putInt("section_number", position + 1);
                fragment.setArguments(args);
                registeredFragments.put(position, fragment);
                return fragment;
            } else if(position == 3) {
                Fragment fragment = new RoutineFragment();
                Bundle args = new Bundle();
                args.putInt("section_number", position + 1);
                fragment.setArguments(args);
                registeredFragments.put(position, fragment);
                return fragment;
            } else if(position == 4) {
                Fragment fragment = new ToolsFragment();
                Bundle args = new Bundle();
                args.putInt("section_number", position + 1);
                fragment.setArguments(args);
                registeredFragments.put(position, fragment);
                return fragment;
            } else {
                Fragment fragment = new SummaryFragment();
                Bundle args = new Bundle();
                args.putInt("section_number", position + 1);
                fragment.setArguments(args);
                registeredFragments.put(position, fragment);
                return fragment;
            }
        }

        @Override
        public int getCount() {
            // Show 5 total pages.
            return 5;
        }

        /**
         * Upper-case tab labels for positions 0 to 4, and null for anything else.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SUMMARY";
                case 1:
                    return "EXERCISE";
                case 2:
                    return "CATEGORY";
                case 3:
                    return "ROUTINE";
                case 4:
                    return "TOOLS";
            }
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Forgets the page and marks its flag destroyed, so update calls skip it until the
            // flag is cleared again. Position 4 has no flag to set.
            registeredFragments.remove(position);
            if (position == 0) {
                summaryFragmentDestroyed = true;
            } else if (position == 1) {
                exerciseFragmentDestroyed = true;
            } else if (position == 2) {
                categoryFragmentDestroyed = true;
            } else if (position == 3) {
                routineFragmentDestroyed = true;
            }
        }

        /**
         * Returns null for a page not created by getItem or already destroyed.
         */
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        public Fragment getActiveFragment(ViewPager container, int position) {
            // getItemId defaults to the position, so for position 2 the lookup tag is
            // "android:switcher:" plus the pager id plus ":2". getFragmentManager here is the
            // activity's, the same manager the adapter was built with.
            String name = makeFragmentName(container.getId(), getItemId(position));
            return getFragmentManager().findFragmentByTag(name);
        }

        private String makeFragmentName(int viewId, long id) {
            return "android:switcher:" + viewId + ":" + id;
        }
    }

    /**
     * These setters change the flags that guard calls into pager fragments; destroyItem sets them
     * to true.
     */
    public void setSummaryFragmentDestroyed(boolean summaryFragmentDestroyed) {
        this.summaryFragmentDestroyed = summaryFragmentDestroyed;
    }

    public void setExerciseFragmentDestroyed(boolean exerciseFragmentDestroyed) {
        this.exerciseFragmentDestroyed = exerciseFragmentDestroyed;
    }

    public void setCategoryFragmentDestroyed(boolean categoryFragmentDestroyed) {
        this.categoryFragmentDestroyed = categoryFragmentDestroyed;
    }

    public void setRoutineFragmentDestroyed(boolean routineFragmentDestroyed) {
        this.routineFragmentDestroyed = routineFragmentDestroyed;
    }

    /**
     * Opens the system picker to create a document prefilled as "workoutlog.bak". The chosen Uri
     * returns as request 1100 and goes to localBackUp. The permission handler passes null for the
     * initial location.
     */
    public void createFile(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE,"workoutlog.bak");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        startActivityForResult(intent, 1100);
    }

    /**
     * Asks for confirmation first because a restore overwrites the working database. The picked
     * document returns as request 1200.
     */
    public void openFile(Uri pickerInitialUri) {
        AlertDialog.Builder importBuilder = new AlertDialog.Builder(mContext);
        importBuilder.setTitle("Caution");
        importBuilder.setMessage("Importing data will overwrite your working copy.");
        importBuilder.setPositiveButton("import", (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
            startActivityForResult(intent, 1200);

        });
        importBuilder.setNegativeButton("cancel", null);
        importBuilder.create().show();
    }

    public void doLoginExport(boolean autoBackUp) {
        // Auto-backup logins pass keeploggedin and return as 900, which backs up and then
        // finishes. Manual logins return as 300 and back up with a confirmation dialog.
        if(autoBackUp) {
            Intent intent = new Intent(mContext, Login.class);
            intent.putExtra("keeploggedin", true);
            startActivityForResult(intent, 900);
        } else {
            Intent intent = new Intent(mContext, Login.class);
            startActivityForResult(intent, 300);
        }
    }

    public void doRemoteBackup(boolean autoBackUp) {

        // Auto backups skip the overwrite warning because they run on the way out of the app, from
        // the back key or from a retry.
        if(autoBackUp) {
            new remoteBackUp(autoBackUp).execute();
        } else {
            AlertDialog.Builder exportBuilder = new AlertDialog.Builder(mContext);
            exportBuilder.setTitle("Caution");
            exportBuilder.setMessage("Exporting your working copy will overwrite your cloud data.");
            exportBuilder.setPositiveButton("export", (dialog, which) -> new remoteBackUp(autoBackUp).execute());
            exportBuilder.setNegativeButton("cancel", null);
            exportBuilder.create().show();
        }
    }

    public void doLoginImport() {
        Intent intent = new Intent(mContext, Login.class);
        startActivityForResult(intent, 400);
    }

    /**
     * Confirms the overwrite before remoteRestore replaces the working database with the cloud
     * copy.
     */
    public void doRemoteRestore() {
        AlertDialog.Builder importBuilder = new AlertDialog.Builder(mContext);
        importBuilder.setTitle("Caution");
        importBuilder.setMessage("Importing cloud data will overwrite your working copy.");
        importBuilder.setPositiveButton("import", (dialog, which) -> new remoteRestore().execute());
        importBuilder.setNegativeButton("cancel", null);
        importBuilder.create().show();
    }

    public void doLoginExportCSV() {
        Intent intent = new Intent(mContext, Login.class);
        startActivityForResult(intent, 500);
    }

    /**
     * Writes the CSV into the database directory and uploads it; the login for this comes through
     * request 500.
     */
    public void doExportCSV() {
        new exportCSV().execute();
    }

    public void doExportCSVLocal(Uri pickerInitialUri) {

        // Same picker flow as createFile, but prefilled "workoutlog.csv", returning as request
        // 1300 to exportCSVLocal.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE,"workoutlog.csv");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        startActivityForResult(intent, 1300);
    }

    public void doDownloadExercises() {
        new downloadExercises().execute();
    }

    /**
     * Copies the live database to the document the user picked. The result only decides which
     * toast appears.
     */
    private class localBackUp extends AsyncTask<Uri, Void, Boolean> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(mContext);
            dialog.setTitle("Backing Up");
            dialog.setMessage("Backing up your database. Please wait...");
            dialog.setCancelable(false);
            IndeterminateCircularProgressDrawable progressDrawable = new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(progressDrawable);
            dialog.show();

        }

        @Override
        protected Boolean doInBackground(Uri... uri) {

            return DBExportImport.exportDb(DATA_DIRECTORY_DATABASE, uri[0], mContext);

        }

        protected void onPostExecute(Boolean result) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (result) {
                Toast.makeText(getApplicationContext(), "Export successful.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, "Export failed. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Replaces the live database with the chosen backup, then tries to open it. A file that cannot
     * be opened is deleted and the temp copy restored. A file that opens is handed to updateTask
     * with importDB set for a full validation and rebuild.
     */
    private class localRestore extends AsyncTask<Uri, Void, Boolean> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(mContext);
            dialog.setTitle("Restoring");
            dialog.setMessage("Restoring your database. Please wait...");
            dialog.setCancelable(false);
            IndeterminateCircularProgressDrawable progressDrawable = new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(progressDrawable);
            dialog.show();

        }

        @Override
        protected Boolean doInBackground(Uri... uri) {

            // The helper is closed so no open handle points at the file restoreDb is about to
            // overwrite.
            close();

            boolean result = DBExportImport.restoreDb(uri[0], DATA_DIRECTORY_DATABASE, DATA_DIRECTORY_DATABASE_TMP, mContext);

            boolean opened;
            // open() reports corruption by returning false, and other failures throw. Both lead to
            // the rollback below.
            try {
                opened = open();
            } catch (Exception e) {

                opened = false;
                badDB = true;

                if (DATA_DIRECTORY_DATABASE.exists()) {
                    DATA_DIRECTORY_DATABASE.delete();
                    if(DATA_DIRECTORY_DATABASE_TMP.exists()) {
                        DBExportImport.restoreTempDb(DATA_DIRECTORY_DATABASE, DATA_DIRECTORY_DATABASE_TMP);
                    }
                }

            }

            // When opening failed, the rolled-back temp copy is reopened so the app keeps a usable
            // database. The task returns false whatever restoreDb returned.
            if (!opened) {

                badDB = true;

                if (DATA_DIRECTORY_DATABASE.exists()) {
                    DATA_DIRECTORY_DATABASE.delete();
                }
                if(DATA_DIRECTORY_DATABASE_TMP.exists()) {
                    DBExportImport.restoreTempDb(DATA_DIRECTORY_DATABASE, DATA_DIRECTORY_DATABASE_TMP);
                    open();
                }

                return false;
            }

            return result;

        }

        protected void onPostExecute(Boolean result) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // badDB is cleared before validation so an earlier failure does not skip the
            // migration. execute returns at once, so the second log line is written as soon as
            // updateTask is queued.
            if (result) {
                importDB = true;
                badDB = false;
                Log.d(TAG, "db has been copied, try update check");
                new updateTask().execute();
                Log.d(TAG, "update task completed");
            } else {
                Toast.makeText(mContext, "Import failed. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a three-section CSV of strength, cardio and weight entries, newest first by date and
     * time, in the database directory. It then uploads that file; the task's result is the upload
     * result.
     */
    private class exportCSV extends AsyncTask<String, Void, Boolean> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(mContext);
            dialog.setTitle("Exporting");
            dialog.setMessage("Exporting your database. Please wait...");
            dialog.setCancelable(false);
            IndeterminateCircularProgressDrawable progressDrawable = new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(progressDrawable);
            dialog.show();

        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                Cursor cursor;
                Calendar calendar = Calendar.getInstance();

                // The file goes into the app's database directory under a fixed name, the same
                // name doFileUpload reads back.
                File exportCSV = new File(mContext.getApplicationContext().getDatabasePath("workoutlog.csv").toString());
                FileWriter fw = new FileWriter(exportCSV);
                BufferedWriter bw = new BufferedWriter(fw);

                boolean first;

                bw.write("-----Strength-----\n");
                bw.write("Date,Time,Exercise,# of Reps,Weight,Notes\n");

                open();
                checkDBForOpen();
                // Workout columns by index: 0 id, 1 date, 2 time, 4 exercise name, 6 comment. The
                // linked reps, cardio and weight rows match on date_id equal to the workout id.
                cursor = database.query("workouts", null, "type = 'strength'", null, null, null, "date DESC, time DESC");

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        checkDBForOpen();
                        Cursor repCursor = database.query("reps", null, "date_id = ?", new String[]{cursor.getString(0)}, null, null, null);
                        if (repCursor.moveToFirst()) {
                            first = true;
                            while (!repCursor.isAfterLast()) {

                                //Date
                                calendar.set(Calendar.YEAR, Integer.parseInt(cursor.getString(1).substring(0, 4)));
                                // The stored date is read by position: characters 0 to 3 give the
                                // year, 5 to 6 the month and 8 to 9 the day. Calendar months start
                                // at 0, so a month field of 07 becomes 6.
                                calendar.set(Calendar.MONTH, Integer.parseInt(cursor.getString(1).substring(5, 7)) - 1);
                                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(cursor.getString(1).substring(8, 10)));

                                // A strength workout produces one line per rep row, and only the
                                // first line carries the notes column. Later lines for the same
                                // workout have five fields instead of six.
                                if (first) {
                                    String notes;
                                    if (cursor.getString(6) != null) {
                                        // Doubling embedded quotes keeps a quoted CSV field
                                        // intact; a comment of a"b is written as "a""b". Only the
                                        // exercise name and notes are escaped this way.
                                        notes = ",\"" + cursor.getString(6).replace("\"", "\"\"") + "\"";
                                    } else {
                                        notes = ",\"\"";
                                    }

                                    // From the reps row, column 3 is written as the rep count and
                                    // column 2 as the weight, matching the header order.
                                    bw.write("\"" + DateFormat.getDateFormat(mContext).format(calendar.getTime()) + "\",\"" + cursor.getString(2) + "\",\"" + cursor.getString(4).replace("\"", "\"\"") + "\",\"" + repCursor.getString(3) + "\",\"" + repCursor.getString(2) + "\"" + notes + "\n");
                                    first = false;

                                } else {
                                    bw.write("\"" + DateFormat.getDateFormat(mContext).format(calendar.getTime()) + "\",\"" + cursor.getString(2) + "\",\"" + cursor.getString(4).replace("\"", "\"\"") + "\",\"" + repCursor.getString(3) + "\",\"" + repCursor.getString(2) + "\"\n");
                                }
                                repCursor.moveToNext();
                            }
                        }
                        repCursor.close();
                        cursor.moveToNext();
                    }
                }

                cursor.close();

                bw.write("\n-----Cardio-----\n");
                bw.write("Date,Time,Exercise,Duration,Distance,Heart Rate,Calories,Notes\n");

                checkDBForOpen();
                cursor = database.query("workouts", null, "type = 'cardio'", null, null, null, "date DESC, time DESC");

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {

                        //Date
                        calendar.set(Calendar.YEAR, Integer.parseInt(cursor.getString(1).substring(0, 4)));
                        calendar.set(Calendar.MONTH, Integer.parseInt(cursor.getString(1).substring(5, 7)) - 1);
                        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(cursor.getString(1).substring(8, 10)));

                        checkDBForOpen();
                        // For cardio and weight only the first linked row is written, and a
                        // workout with no linked row produces no line.
                        Cursor cardioCursor = database.query("cardio", null, "date_id = ?", new String[]{cursor.getString(0)}, null, null, null);
                        if (cardioCursor.moveToFirst()) {
                            String notes;
                            if (cursor.getString(6) != null) {
                                notes = ",\"" + cursor.getString(6).replace("\"", "\"\"") + "\"";
                            } else {
                                notes = ",\"\"";
                            }

                            // Cardio columns 2 to 5 are written in header order: duration,
                            // distance, heart rate and calories.
                            bw.write("\"" + DateFormat.getDateFormat(mContext).format(calendar.getTime()) + "\",\"" + cursor.getString(2) + "\",\"" + cursor.getString(4).replace("\"", "\"\"") + "\",\"" + cardioCursor.getString(2) + "\",\"" + cardioCursor.getString(3) + "\",\"" + cardioCursor.getString(4) + "\",\"" + cardioCursor.getString(5) + "\"" + notes + "\n");
                        }
                        cardioCursor.close();
                        cursor.moveToNext();
                    }
                }

                cursor.close();

                bw.write("\n-----Weight-----\n");
                bw.write("Date,Time,Weight,Notes\n");

                checkDBForOpen();
                cursor = database.query("workouts", null, "type = 'weight'", null, null, null, "date DESC, time DESC");

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {

                        //Date
                        calendar.set(Calendar.YEAR, Integer.parseInt(cursor.getString(1).substring(0, 4)));
                        calendar.set(Calendar.MONTH, Integer.parseInt(cursor.getString(1).substring(5, 7)) - 1);
                        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(cursor.getString(1).substring(8, 10)));

                        checkDBForOpen();
                        Cursor weightCursor = database.query("weight", null, "date_id = ?", new String[]{cursor.getString(0)}, null, null, null);
                        if (weightCursor.moveToFirst()) {
                            String notes;
                            if (cursor.getString(6) != null) {
                                notes = ",\"" + cursor.getString(6).replace("\"", "\"\"") + "\"";
                            } else {
                                notes = ",\"\"";
                            }

                            // Only weight column 2 is written; the header's Time column comes from
                            // the workout row.
                            bw.write("\"" + DateFormat.getDateFormat(mContext).format(calendar.getTime()) + "\",\"" + cursor.getString(2) + "\",\"" + weightCursor.getString(2) + "\"" + notes + "\n");
                        }
                        weightCursor.close();
                        cursor.moveToNext();
                    }
                }

                cursor.close();

                close();
                // The writer is closed before uploading so all buffered text is on disk when
                // doFileUpload reads the file.
                bw.close();

                // upload the written file
                return doFileUpload();

            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e);
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {


            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (result) {
                Toast.makeText(getApplicationContext(), "File exported.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Export failed. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes the same three-section CSV layout as exportCSV, but to the document the user picked,
     * and without any upload.
     */
    private class exportCSVLocal extends AsyncTask<Uri, Void, Boolean> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(mContext);
            dialog.setTitle("Exporting");
            dialog.setMessage("Exporting your database. Please wait...");
            dialog.setCancelable(false);
            IndeterminateCircularProgressDrawable progressDrawable = new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(progressDrawable);
            dialog.show();

        }

        @Override
        protected Boolean doInBackground(Uri... uri) {

            boolean exported;
            try {
                Calendar calendar = Calendar.getInstance();

                // The app's external files folder is created if missing, and writing only proceeds
                // when that folder reports it is writable.
                File exportDir = new File(mContext.getExternalFilesDir(null), "workoutlog");
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }

                // The picked Uri is opened in write mode through a file descriptor.
                // Try-with-resources closes both the stream and the descriptor on every path.
                try (ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(uri[0], "w");
                     FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {

                    if (exportDir.canWrite()) {
                        Cursor cursor;
                        boolean first;

                        // getBytes() uses the platform's default charset for every line written
                        // here.
                        fileOutputStream.write("-----Strength-----\n".getBytes());
                        fileOutputStream.write("Date,Time,Exercise,# of Reps,Weight,Notes\n".getBytes());

                        open();
                        checkDBForOpen();
                        cursor = database.query("workouts", null, "type = 'strength'", null, null, null, "date DESC, time DESC");

                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                checkDBForOpen();
                                Cursor repCursor = database.query("reps", null, "date_id = ?", new String[]{cursor.getString(0)}, null, null, null);
                                if (repCursor.moveToFirst()) {
                                    first = true;
                                    while (!repCursor.isAfterLast()) {

                                        //Date
                                        calendar.set(Calendar.YEAR, Integer.parseInt(cursor.getString(1).substring(0, 4)));
                                        calendar.set(Calendar.MONTH, Integer.parseInt(cursor.getString(1).substring(5, 7)) - 1);
                                        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(cursor.getString(1).substring(8, 10)));

                                        if (first) {
                                            String notes;
                                            if (cursor.getString(6) != null) {
                                                notes = ",\"" + cursor.getString(6).replace("\"", "\"\"") + "\"";
                                            } else {
                                                notes = ",\"\"";
                                            }

                                            fileOutputStream.write(("\"" + DateFormat.getDateFormat(mContext).format(calendar.getTime()) + "\",\"" + cursor.getString(2) + "\",\"" + cursor.getString(4).replace("\"", "\"\"") + "\",\"" + repCursor.getString(3) + "\",\"" + repCursor.getString(2) + "\"" + notes + "\n").getBytes());
                                            first = false;

                                        } else {
                                            fileOutputStream.write(("\"" + DateFormat.getDateFormat(mContext).format(calendar.getTime()) + "\",\"" + cursor.getString(2) + "\",\"" + cursor.getString(4).replace("\"", "\"\"") + "\",\"" + repCursor.getString(3) + "\",\"" + repCursor.getString(2) + "\"\n").getBytes());
                                        }
                                        repCursor.moveToNext();
                                    }
                                }
                                repCursor.close();
                                cursor.moveToNext();
                            }
                        }

                        cursor.close();

                        fileOutputStream.write("\n-----Cardio-----\n".getBytes());
                        fileOutputStream.write("Date,Time,Exercise,Duration,Distance,Heart Rate,Calories,Notes\n".getBytes());

                        checkDBForOpen();
                        cursor = database.query("workouts", null, "type = 'cardio'", null, null, null, "date DESC, time DESC");

                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {

                                //Date
                                calendar.set(Calendar.YEAR, Integer.parseInt(cursor.getString(1).substring(0, 4)));
                                calendar.set(Calendar.MONTH, Integer.parseInt(cursor.getString(1).substring(5, 7)) - 1);
                                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(cursor.getString(1).substring(8, 10)));

                                checkDBForOpen();
                                Cursor cardioCursor = database.query("cardio", null, "date_id = ?", new String[]{cursor.getString(0)}, null, null, null);
                                if (cardioCursor.moveToFirst()) {
                                    String notes;
                                    if (cursor.getString(6) != null) {
                                        notes = ",\"" + cursor.getString(6).replace("\"", "\"\"") + "\"";
                                    } else {
                                        notes = ",\"\"";
                                    }

                                    fileOutputStream.write(("\"" + DateFormat.getDateFormat(mContext).format(calendar.getTime()) + "\",\"" + cursor.getString(2) + "\",\"" + cursor.getString(4).replace("\"", "\"\"") + "\",\"" + cardioCursor.getString(2) + "\",\"" + cardioCursor.getString(3) + "\",\"" + cardioCursor.getString(4) + "\",\"" + cardioCursor.getString(5) + "\"" + notes + "\n").getBytes());
                                }
                                cardioCursor.close();
                                cursor.moveToNext();
                            }
                        }

                        cursor.close();

                        fileOutputStream.write("\n-----Weight-----\n".getBytes());
                        fileOutputStream.write("Date,Time,Weight,Notes\n".getBytes());

                        checkDBForOpen();
                        cursor = database.query("workouts", null, "type = 'weight'", null, null, null, "date DESC, time DESC");

                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {

                                //Date
                                calendar.set(Calendar.YEAR, Integer.parseInt(cursor.getString(1).substring(0, 4)));
                                calendar.set(Calendar.MONTH, Integer.parseInt(cursor.getString(1).substring(5, 7)) - 1);
                                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(cursor.getString(1).substring(8, 10)));

                                checkDBForOpen();
                                Cursor weightCursor = database.query("weight", null, "date_id = ?", new String[]{cursor.getString(0)}, null, null, null);
                                if (weightCursor.moveToFirst()) {
                                    String notes;
                                    if (cursor.getString(6) != null) {
                                        notes = ",\"" + cursor.getString(6).replace("\"", "\"\"") + "\"";
                                    } else {
                                        notes = ",\"\"";
                                    }

                                    fileOutputStream.write(("\"" + DateFormat.getDateFormat(mContext).format(calendar.getTime()) + "\",\"" + cursor.getString(2) + "\",\"" + weightCursor.getString(2) + "\"" + notes + "\n").getBytes());
                                }
                                weightCursor.close();
                                cursor.moveToNext();
                            }
                        }

                        cursor.close();

                        close();

                        // Success means every section was written. A FileNotFoundException from
                        // opening the Uri gives false, and any other IOException returns false
                        // from the outer catch.
                        exported = true;
                    } else {
                        exported = false;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    exported = false;
                }
            } catch (IOException e) {
                Log.e("Debug", "IOException: " + e);
                return false;
            }
            return exported;
        }

        protected void onPostExecute(Boolean result) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (result) {
                Toast.makeText(getApplicationContext(), "File exported.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Export failed. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Downloads the exercise catalogue and turns it into two parallel lists, names and categories,
     * for the install dialog.
     */
    private class downloadExercises extends AsyncTask<String, Void, Boolean> {

        ProgressDialog dialog;
        ArrayList<String> names;
        ArrayList<String> categories;


        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(mContext);
            dialog.setTitle("Fetching exercises");
            dialog.setMessage("Downloading the list of available exercises. Please wait...");
            dialog.setCancelable(false);
            IndeterminateCircularProgressDrawable progressDrawable = new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(progressDrawable);
            dialog.show();

            // Fresh lists each run; onPostExecute sets them to null once handed to the dialog.
            names = new ArrayList<>();
            categories = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            JSONArray json = download();
            if(json != null) {
                // Index 0 is a "Select All" entry with an empty category, so names.get(i) and
                // categories.get(i) describe the same row for every i.
                names.add("Select All");
                categories.add("");
                try {
                    for (int ix = 0; ix < json.length(); ix++) {
                        // Each element is read as text and parsed as its own JSON array: item 0 is
                        // the name and item 1 the category.
                        JSONArray e = new JSONArray(json.getString(ix));
                        names.add(e.getString(0));
                        categories.add(e.getString(1));
                    }

                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // False when the download returned null or any element failed to parse. Partly filled
            // lists are discarded with the task.
            return false;
        }

        protected void onPostExecute(Boolean result) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (result) {
                FragmentManager fragmentManager = getFragmentManager();
                InstallExercisesDialog.newInstance(mContext, names, categories).show(fragmentManager, "downloadExercisesDialog");
                names = null;
                categories = null;
            } else {
                Toast.makeText(getApplicationContext(), "Failed to fetch exercises. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts an empty body to the exercises URL and parses the whole response as a JSON array. Any
     * non-200 status, parse failure or connection error gives null.
     */
    private JSONArray download() {

        try {
            URL url = new URL(res.getString(R.string.exercisesURL));

            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // Reads time out after 10 seconds and connecting after 15; either failure lands in the
            // outer catch and returns null.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The request body is written empty; opening and closing the output stream is what
            // sends the POST.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            InputStream in;
            in = conn.getInputStream();

            try {
                if (conn.getResponseCode() == 200) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 8);
                    StringBuilder result = new StringBuilder();
                    // The first line is appended unchecked, so an empty response body becomes the
                    // text "null", which fails JSON parsing and returns null.
                    result.append(r.readLine()).append("\n");
                    String line;
                    while ((line = r.readLine()) != null)
                        result.append(line).append("\n");
                    in.close();
                    try {
                        return new JSONArray(result.toString());
                    } catch (JSONException e) {
                        return null;
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                    }
                } else {
                    return null;
                }
            } catch (IOException e) {
                Log.e("Debug", "download");
                Log.e("Debug", "Error converting result "+e);
            } finally {
                in.close();
                conn.disconnect();
            }
            return null;
        } catch (Exception e) {
            Log.e("Debug", "download");
            Log.e("Debug", "Error in http connection: "+e);
            return null;
        }
    }

    /**
     * Uploads the CSV as multipart form data only after checkServer reports the server online. It
     * returns true only when the first response line is exactly "success".
     */
    private boolean doFileUpload() {

        if (checkServer()) {
            File database = new File(mContext.getApplicationContext().getDatabasePath("workoutlog.csv").toString());
            String url = res.getString(R.string.csvExportURL);

            HttpURLConnection conn;
            FileInputStream fileInputStream;
            DataOutputStream outputStream;
            try {

                String lineEnd = "\r\n";
                String twoHyphens = "--";
                String boundary = "*****";

                // Multipart pieces: each part opens with "--" plus the boundary, then its headers,
                // a blank line and the data. The body ends with the boundary followed by "--".
                fileInputStream = new FileInputStream(database);
                URL url_ = new URL(url);
                conn = (HttpURLConnection) url_.openConnection();

                // Allow Inputs & Outputs
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);

                // Enable POST method
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                outputStream = new DataOutputStream(conn.getOutputStream());
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                // The first part carries the logged-in user name, encoded as UTF-8.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"username\"" + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.write(appPrefs.getUser().getBytes(StandardCharsets.UTF_8));
                outputStream.writeBytes(lineEnd);

                // A second wrapper over the same connection stream continues the one request body
                // with the file part.
                outputStream = new DataOutputStream(conn.getOutputStream());
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"csvfile\";filename=\"workoutlog.csv\"" + lineEnd);
                outputStream.writeBytes(lineEnd);

                //Create a buffer of maximum size
                int bufferSize = Math.min(fileInputStream.available(), 1024);
                // The file is read in chunks sized by available(), up to 1024 bytes. For a
                // 2500-byte file that gives 1024, 1024 and 452, then available() is 0, read
                // returns 0 and the loop stops. An empty file sends an empty part.
                byte[] buffer = new byte[bufferSize];

                int length = fileInputStream.read(buffer, 0, bufferSize);

                // Read file
                while (length > 0) {
                    outputStream.write(buffer, 0, bufferSize);
                    bufferSize = Math.min(fileInputStream.available(), 1024);
                    length = fileInputStream.read(buffer, 0, bufferSize);
                }

                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                fileInputStream.close();
                outputStream.flush();
                outputStream.close();

            } catch (MalformedURLException mue) {
                Log.e("Debug", "MalformedURLException: " + mue);
                return false;
            } catch (IOException ioe) {
                Log.e("Debug", "IOException: " + ioe);
                return false;
            }

            // Reading the response finishes the request; any IOException here counts as a failed
            // upload.
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String input;
                input = br.readLine();
                br.close();
                return "success".equals(input);
            } catch (IOException ioe) {
                Log.e("Debug", "IOException: " + ioe);
            }
            return false;
        }
        return false;
    }

    /**
     * Posts "select=ping" to the API URL and returns true only when the first response line,
     * trimmed, equals "online". Any exception or a non-200 status returns false.
     */
    private static boolean checkServer() {
        try {
            // Reads the URL through the static res, so it needs onCreate to have assigned res.
            URL url = new URL(res.getString(R.string.apiURL));

            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("select", "ping");
            // The encoded query is "select=ping", written as the form body below.
            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            InputStream in;

            in = conn.getInputStream();

            try {
                if (conn.getResponseCode() == 200) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1), 8);
                    return r.readLine().trim().equals("online");
                } else {
                    return false;
                }
            } catch (IOException e) {
                Log.e("Debug", "checkServer");
                Log.e("Debug", "Error converting result "+e);
            } finally {
                in.close();
                conn.disconnect();
            }
            return false;
        } catch (Exception e) {
            Log.e("Debug", "checkServer");
            Log.e("Debug", "Error in http connection: "+e);
            return false;
        }

    }

    /**
     * Uploads the live database file for the logged-in user through DBExportImport.doFileUpload.
     */
    private class remoteBackUp extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog dialog;
        /**
         * True when started from the back key or its retry. Success then finishes the activity,
         * and failure offers Retry, Exit anyway or Cancel instead of a toast.
         */
        boolean autoBackUp;

        remoteBackUp(boolean autoBackUp) {
            this.autoBackUp = autoBackUp;
        }

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(mContext);
            dialog.setTitle("Backing Up");
            dialog.setMessage("Backing up your database to the cloud. Please wait...");
            dialog.setCancelable(false);
            IndeterminateCircularProgressDrawable progressDrawable = new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(progressDrawable);
            dialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return DBExportImport.doFileUpload(mContext, appPrefs.getUser(), DATA_DIRECTORY_DATABASE, res);
        }

        protected void onPostExecute(Boolean result) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (result) {
                if(autoBackUp) {
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Export successful.", Toast.LENGTH_LONG).show();
                }
            } else {
                if (!autoBackUp)
                    Toast.makeText(getApplicationContext(), "Export failed. Please try again.", Toast.LENGTH_SHORT).show();
                else {
                    AlertDialog.Builder autoBackupBuilder = new AlertDialog.Builder(mContext);
                    autoBackupBuilder.setTitle("Auto Backup");
                    autoBackupBuilder.setMessage("Auto backup failed. Please try again.");
                    autoBackupBuilder.setPositiveButton("Retry", (dialog, which) -> doRemoteBackup(true));
                    autoBackupBuilder.setNegativeButton("Exit anyway", (dialog, which) -> finish());
                    autoBackupBuilder.setNeutralButton("Cancel", null);
                    autoBackupBuilder.create().show();
                }
            }
        }
    }

    /**
     * Downloads the cloud copy over the live database, keeping the temp copy for rollback, then
     * validates it through updateTask.
     */
    private class remoteRestore extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(mContext);
            dialog.setTitle("Restoring");
            dialog.setMessage("Restoring your database from the cloud. Please wait...");
            dialog.setCancelable(false);
            IndeterminateCircularProgressDrawable progressDrawable = new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(progressDrawable);
            dialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The helper is closed so the download does not replace a file that still has an open
            // handle.
            close();

            return DBExportImport.doFileDownload(mContext, appPrefs.getUser(), DATA_DIRECTORY_DATABASE, DATA_DIRECTORY_DATABASE_TMP, res);
        }

        protected void onPostExecute(Boolean result) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Same handover as localRestore: importDB forces every migration step, and clearing
            // badDB stops an earlier failure from skipping them.
            if (result) {
                Log.d(TAG, "Copy Worked. Now try upateTask");
                importDB = true;
                badDB = false;
                new updateTask().execute();
            } else {
                Toast.makeText(getApplicationContext(), "Import failed. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key closes an open drawer before anything else happens.
        if (mDrawerLayout.isDrawerOpen(mDrawer)) {
            mDrawerLayout.closeDrawer(mDrawer);
            return true;
        }
        // Back on any tab other than summary returns to summary instead of leaving the app.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mViewPager.getCurrentItem() != 0) {
            Objects.requireNonNull(tabLayout.getTabAt(0)).select();
            mViewPager.setCurrentItem(0);
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && appPrefs.getAutoBackUp()) {
            // Back on summary with auto backup on starts a cloud backup, which finishes the
            // activity when it succeeds. A user who is not logged in is offered a login that leads
            // to the same backup. Returning true keeps the activity alive until one of these ends
            // it.
            if(appPrefs.getLoggedIn()) {
                doRemoteBackup(true);
            } else {
                AlertDialog.Builder autoBackupBuilder = new AlertDialog.Builder(mContext);
                autoBackupBuilder.setTitle("Auto Backup");
                autoBackupBuilder.setMessage("Auto backup will not run because you are not currently logged in. Would you like to login?");
                autoBackupBuilder.setPositiveButton("Login", (dialog, which) -> doLoginExport(true));
                autoBackupBuilder.setNegativeButton("Exit anyway", (dialog, which) -> finish());
                autoBackupBuilder.setNeutralButton("Cancel", null);
                autoBackupBuilder.create().show();
            }
            return true;
        } else {
            // Everything else gets default handling, so back without auto backup leaves normally.
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Resolves a theme attribute to a colour resource and loads it. When the attribute does not
     * point at a colour resource and the lookup throws NotFoundException, white is used instead.
     */
    public int getAttributeColor(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attrId, typedValue, true);
        @ColorInt int color;
        try {
            color = context.getResources().getColor(typedValue.resourceId);
        } catch (Resources.NotFoundException ignored) {
            Log.w(TAG, "Not found color resource by id: " + typedValue.resourceId);
            color = Color.WHITE;
        }
        return color;
    }

}
