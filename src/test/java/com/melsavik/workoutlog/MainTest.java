/*
 * Starts MainActivity from the package's launcher intent and checks what a user meets there: the
 * first-run welcome and exercise download, the Summary tab and sharing, the Tools tab's screens
 * and calendar, Analysis, news messages, and the upgrade and rating dialogs. start() tears down
 * any running instance before building a new one, so a test that calls it twice sees what a
 * relaunch sees. installed() writes the preferences of an app that has run before, and logToday()
 * seeds today's strength and cardio workouts. Tests call both before start(), so the data is in
 * place when the activity first loads.
 */
package com.melsavik.workoutlog;

import static com.melsavik.workoutlog.Screens.appDialog;
import static com.melsavik.workoutlog.Screens.exec;
import static com.melsavik.workoutlog.Screens.option;
import static com.melsavik.workoutlog.Screens.press;
import static com.melsavik.workoutlog.Screens.query;
import static com.melsavik.workoutlog.Screens.rows;
import static com.melsavik.workoutlog.Screens.settle;
import static com.melsavik.workoutlog.Screens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.ApiStandIn;

/** The main screen as the launcher starts it: first run, tabs, tools, analysis and startup dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Application context, used both to find the launcher intent and to read and write Preferences
     * between launches.
     */
    private final Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * Formatted like the date column in workouts, so rows seeded with it count as today's and
     * calendar cells can be matched against it.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    /**
     * Started before each test on port 8089 and stopped after it; the news test loads a message
     * into it for the app to fetch.
     */
    private ApiStandIn api;
    /**
     * Controller of the current MainActivity, kept so start() can shut it down and the rotation
     * checks can recreate it.
     */
    private ActivityController<MainActivity> running;
    private MainActivity main;

    @Before
    public void setUp() {
        api = ApiStandIn.start(8089);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** Starts (or restarts) the app through the manifest's launcher intent. */
    private void start() {
        // Tearing the old activity down first leaves only one MainActivity alive when the new one
        // is built.
        if (running != null) running.pause().stop().destroy();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // setup() takes the activity through create, start, resume and becoming visible before
        // settle() runs whatever it queued.
        running = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = running.get();
        settle();
    }

    /** Stored state of an app that has already run this version. */
    private void installed(float version) {
        // Without these stored values, start() shows the first-run welcome that the first test
        // presses through. A version older than the running one, as in the upgrade test, brings up
        // WhatsNewDialog instead.
        Preferences prefs = new Preferences(ctx);
        prefs.setNew();
        prefs.setAppVersion(version);
        prefs.setDBVersion(11);
    }

    private void logToday() {
        // Squat logs one set of 5 reps at 100, so the summary reads 500.0 lbs lifted (100 × 5), 1
        // set and 5 reps; Rowing adds 300 calories and makes it 2 exercises completed.
        exec("insert into exercises(id, exercise, type) values (1, 'Squat', 'strength'), (2, 'Rowing', 'cardio')");
        exec("insert into workouts(id, date, time, exercise_id, exercise, type) values (1, ?, '08:00', 1, 'Squat', 'strength'), (2, ?, '09:00', 2, 'Rowing', 'cardio')", today, today);
        exec("insert into reps(date_id, weight, rep) values (1, 100, 5)");
        exec("insert into cardio(date_id, time, distance, heart, calories) values (2, '0:20:00', 5, 120, 300)");
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent nextStarted(Activity a, Class<?> screen) {
        // Takes the next activity started for a result and fails unless it is the given screen;
        // the intent is returned so the test can open that screen.
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    @Test
    public void firstRunInstallsChosenExercisesIntoTheExerciseTab() {
        start();
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) welcome.findViewById(android.R.id.message)).getText().toString().startsWith("Thanks for choosing"));
        // Confirming the welcome leads to the download dialog. Items 1 to 3 are then ticked, and
        // offered.subList(1, 4) holds exactly those three, which must be installed in list order
        // and appear on the Exercise tab.
        press(welcome, AlertDialog.BUTTON_POSITIVE);

        AlertDialog pick = appDialog(main, "downloadExercisesDialog");
        List<String> offered = rows(pick.getListView());
        for (int i = 1; i <= 3; i++) shadowOf(pick.getListView()).performItemClick(i);
        press(pick, AlertDialog.BUTTON_POSITIVE);

        assertEquals(offered.subList(1, 4), query("select exercise from exercises order by id"));
        main.tabLayout.getTabAt(1).select();
        settle();
        assertTrue(rows(tab(main, 1).findViewById(R.id.listview)).containsAll(offered.subList(1, 4)));
    }

    @Test
    public void summaryShowsTodaysStrengthAndCardioAndSharesThem() {
        installed(3.9821f);
        logToday();
        start();
        View summary = tab(main, 0);
        // Both workouts are dated today, so the summary says TODAY and lists one history entry per
        // workout, 2 in all.
        assertEquals("YOU LAST WORKED OUT\nTODAY", text(summary, R.id.daysSince));
        assertEquals("2 exercises completed", text(summary, R.id.exercisesCompleted));
        assertEquals("500.0 lbs total lifted", text(summary, R.id.weightLifted));
        assertEquals(2, ((android.view.ViewGroup) summary.findViewById(R.id.historyLayout)).getChildCount());

        shadowOf(main).clickMenuItem(R.id.action_share);
        // Option 0 sends a chooser wrapping an ACTION_SEND intent; its text carries the day's
        // totals from logToday() and it also attaches a stream.
        option(appDialog(main, "shareOptionsDialog"), 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String sent = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(sent, sent.contains("2 exercises, 1 set, and 5 reps. 500.0 lbs total lifted and 300.0 calories burned."));
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM));

        // Rotated while open, the share and the entry options dialogs close: what their callers
        // set is gone.
        shadowOf(main).clickMenuItem(R.id.action_share);
        assertTrue(Screens.rotateClosesDialog(running, "shareOptionsDialog"));
        // Rotation recreates the activity, so main is fetched again before the summary's first
        // history entry is long-clicked.
        main = running.get();
        ((android.view.ViewGroup) tab(main, 0).findViewById(R.id.historyLayout)).getChildAt(0).performLongClick();
        assertTrue(Screens.rotateClosesDialog(running, "SummaryOptionsFragment"));
    }

    @Test
    public void anExerciseDeletedFromItsTabLeavesTheSummary() {
        installed(3.9821f);
        logToday();
        start();
        main.tabLayout.getTabAt(1).select();
        settle();
        ListView list = tab(main, 1).findViewById(R.id.listview);
        // Squat is found by name rather than by a fixed row; deleting it also drops its workout,
        // so the summary falls to one exercise.
        Screens.longClickRow(list, rows(list).indexOf("Squat"));
        option(appDialog(main, "exerciseOptionsDialog"), 1);
        Screens.save(appDialog(main, "deleteExerciseDialog"));
        assertEquals("1 exercise completed", text(tab(main, 0), R.id.exercisesCompleted));
    }

    @Test
    public void aCardioEntryWithoutItsValuesShowsOnTheSummaryAndInTheHistory() {
        installed(3.9821f);
        // Rowing is logged with no cardio row at all, yet the summary still counts it and the
        // history list still names it.
        exec("insert into exercises(id, exercise, type) values (2, 'Rowing', 'cardio')");
        exec("insert into workouts(id, date, time, exercise_id, exercise, type) values (2, ?, '09:00', 2, 'Rowing', 'cardio')", today);
        start();
        assertEquals("1 exercise completed", text(tab(main, 0), R.id.exercisesCompleted));

        main.tabLayout.getTabAt(4).select();
        settle();
        tab(main, 4).findViewById(R.id.history).performClick();
        HistoryActivity history = Screens.open(HistoryActivity.class, nextStarted(main, HistoryActivity.class));
        ListView list = history.findViewById(R.id.listview);
        assertEquals("Rowing", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp") // a phone screen tall enough to show the whole month
    public void toolsOpenHistoryWeightImportExportDownloadAndTheCalendar() {
        installed(3.9821f);
        logToday();
        start();
        main.tabLayout.getTabAt(4).select();
        settle();
        View tools = tab(main, 4);

        // The history list holds the two workouts from logToday(). Body weight opens
        // WeightActivity, and import/export and download each open a dialog, the download list
        // including Bench Press.
        tools.findViewById(R.id.history).performClick();
        HistoryActivity history = Screens.open(HistoryActivity.class, nextStarted(main, HistoryActivity.class));
        assertEquals(2, ((ListView) history.findViewById(R.id.listview)).getAdapter().getCount());
        tools.findViewById(R.id.bodyWeight).performClick();
        nextStarted(main, WeightActivity.class);
        tools.findViewById(R.id.importExport).performClick();
        settle();
        assertTrue(appDialog(main, "importExportDialog").isShowing());
        tools.findViewById(R.id.downloadExercises).performClick();
        assertTrue(rows(appDialog(main, "downloadExercisesDialog").getListView()).contains("Bench Press"));

        GridView grid = tools.findViewById(R.id.calendar);
        View todayCell = null, otherCell = null;
        // Each cell's day view carries its date as a tag in the same format as today; the loop
        // keeps today's cell and the last other cell it meets.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (today.equals(cell.findViewById(R.id.day).getTag())) todayCell = cell; else otherCell = cell;
        }
        // Today's cell opens CalendarDateActivity with both entries, while a day without workouts
        // shows the error text and starts nothing.
        todayCell.performClick();
        CalendarDateActivity day = Screens.open(CalendarDateActivity.class, nextStarted(main, CalendarDateActivity.class));
        assertEquals(2, ((android.view.ViewGroup) day.findViewById(R.id.historyLayout)).getChildCount());
        otherCell.performClick();
        assertEquals(View.VISIBLE, tools.findViewById(R.id.error).getVisibility());
        assertEquals("No entries for this date", text(tools, R.id.errorText));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void analysisOpensFromTheDrawerAndRefusesAStartAfterTheEnd() {
        installed(3.9821f);
        logToday();
        start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        main.findViewById(R.id.analysis).performClick();
        // Robolectric draws no frames, so the drawer's closing slide is finished here.
        drawer.closeDrawer(GravityCompat.START, false);
        AnalysisActivity analysis = Screens.open(AnalysisActivity.class, nextStarted(main, AnalysisActivity.class));
        assertTrue(((android.view.ViewGroup) analysis.findViewById(R.id.graph1)).getChildAt(0) instanceof GraphView);

        analysis.findViewById(R.id.fromLayout).performClick();
        settle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // A start date far in the future lies after the end date, so Analysis shows its error
        // view.
        picker.updateDate(2999, 0, 1);
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(View.VISIBLE, analysis.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void aNewsMessageWaitingOnTheServerIsShownOnce() {
        // The message is added only after this first launch; the loop then relaunches twice.
        start();
        api.addMessage("1", "05/01/2024", "Hello", "Body of the news");
        for (int run = 0; run < 2; run++) {
            start();
            // Robolectric records started services without running them, so each launch's
            // MessageService is built and its onHandleIntent called by hand, and settle() lets the
            // result reach the screen.
            Intent service = shadowOf((android.app.Application) ctx).getNextStartedService();
            Robolectric.buildService(MessageService.class, service).create().get().onHandleIntent(service);
            settle();
            // The first relaunch shows the news titled Hello; once it is confirmed, the second
            // relaunch finds no messagesDialog, so a message appears only once.
            if (run == 0) {
                AlertDialog news = appDialog(main, "messagesDialog");
                assertEquals("Hello", ((TextView) news.findViewById(R.id.title)).getText().toString());
                press(news, AlertDialog.BUTTON_POSITIVE);
            } else {
                assertNull(main.getFragmentManager().findFragmentByTag("messagesDialog"));
            }
        }
    }

    @Test
    public void anUpgradeShowsWhatsNewAndTheRatePromptComesAfterSevenLaunches() {
        // 3.96 is older than the 3.9821 stored after this start, so the launch shows
        // WhatsNewDialog and updates the stored version.
        installed(3.96f);
        start();
        assertTrue(appDialog(main, "WhatsNewDialog").isShowing());
        assertEquals(3.9821f, new Preferences(ctx).getAppVersion(), 0f);

        // With 6 launches stored, the next start is the seventh and brings RateDialog. Its
        // positive button leads to RateLoveitDialog, whose negative button sets the don't-show
        // flag.
        new Preferences(ctx).setLaunchCount(6);
        new Preferences(ctx).setDateLaunch(1);
        start();
        press(appDialog(main, "RateDialog"), AlertDialog.BUTTON_POSITIVE);
        press(appDialog(main, "RateLoveitDialog"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new Preferences(ctx).getDontShow());
    }
}
