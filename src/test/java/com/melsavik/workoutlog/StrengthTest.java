/*
 * Drives the strength-exercise screens end to end under Robolectric. Each test inserts a Bench
 * Press exercise row, opens StrengthActivity with that row's id and name, and acts through the New
 * form, the history and graph pages, their dialogs and the 1RM and plate tools. It then checks
 * both the views and the rows stored in the workouts and reps tables. Private helpers wrap the
 * repeated steps (open, switch tab, add a set, pick a date, long-press menus), and most end with
 * Screens.settle before the next step reads the screen. Timer tests create TimerService themselves
 * and move the main looper clock to drive its countdown.
 */
package com.melsavik.workoutlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StrengthTest {
    /**
     * The test application that every activity, service, preference and shadow below shares.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Row id of the Bench Press exercise inserted in setUp, kept as a String because it travels as
     * the "id" extra and as a query argument.
     */
    private String id;

    @Before
    public void setUp() {
        // AsyncTasks run inline on the calling thread, so the database work they do is finished
        // before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted so the timer's notifications can be posted and later read back from the
        // NotificationManager shadow.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ContentValues v = new ContentValues();
        v.put("exercise", "Bench Press");
        v.put("type", "strength");
        MySQLiteHelper helper = new MySQLiteHelper(app);
        // insert returns the new row id, or -1 if the insert fails.
        id = String.valueOf(helper.getWritableDatabase().insert("exercises", null, v));
        helper.close();
    }

    // ---- steps through the screens ----

    /** StrengthActivity as the exercise list opens it. */
    private StrengthActivity open() {
        // Same extras the exercise list sends; setup() runs create, start and resume before
        // Screens.settle.
        Intent intent = new Intent(app, StrengthActivity.class).putExtra("id", id).putExtra("name", "Bench Press");
        StrengthActivity a = Robolectric.buildActivity(StrengthActivity.class, intent).setup().get();
        Screens.settle();
        return a;
    }

    private static View page(Activity a, Class<? extends Fragment> type) {
        // Framework fragments (android.app.Fragment), hence getFragmentManager. Returns the view
        // of the first fragment of the given type, or null if none is attached; callers
        // dereference the result directly.
        for (Fragment f : a.getFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        return null;
    }

    /**
     * Pages as the tests use them: 0 is the New form, 1 the history, 2 the graph.
     */
    private static void tab(Activity a, int position) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(position);
        Screens.settle();
    }

    private static void addSet(View form, String reps, String weight) {
        type(form, R.id.repsNumberOf, reps);
        type(form, R.id.repsWeight, weight);
        // Both fields are typed before the click because add reads them together; with empty reps
        // it shows an error instead of adding a row.
        form.findViewById(R.id.add).performClick();
        Screens.settle();
    }

    private static void pickDate(View dateLayout, int daysAgo) {
        dateLayout.performClick();
        Screens.settle();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        // Clicking the date row must leave a DatePickerDialog as the latest dialog, or this cast
        // fails.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are 0-based, as DatePicker expects, and add() crosses month ends: two
        // days before March 1 is February 27 (28 in a leap year).
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
    }

    /** Logs one set on the day `daysAgo` through the New tab and saves. */
    private void log(int daysAgo, String reps, String weight) {
        // Each call opens its own activity, so sets from an earlier log never carry into this
        // form.
        StrengthActivity a = open();
        View form = page(a, StrengthFragment.class);
        addSet(form, reps, weight);
        pickDate(form.findViewById(R.id.dateLayout), daysAgo);
        a.findViewById(R.id.saveFAB).performClick();
        Screens.settle();
    }

    private static RecyclerView history(Activity a) {
        tab(a, 1);
        // RecyclerView creates its rows only during a layout pass, so one is forced before
        // getChildAt is used.
        return relayout(page(a, StrengthHistoryFragment.class).findViewById(R.id.listview));
    }

    private static RecyclerView relayout(RecyclerView list) {
        // Fixed 1000 x 2000 px bounds, enough for the few rows these tests create.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        Screens.settle();
        return list;
    }

    /** Long-presses a history row and picks Copy (0), Edit (1) or Delete (2). */
    private static void historyOption(Activity a, View row, int option) {
        row.performLongClick();
        // The menu is found by its fragment tag, and the index follows the list order in the
        // dialog.
        Screens.option(Screens.appDialog(a, "strengthOptionsDialog"), option);
    }

    /** Long-presses a set row of a form and picks Edit set (0) or Delete set (1). */
    private static void setOption(Activity a, View setRow, int option) {
        setRow.performLongClick();
        // The set menu's fragment tag is "DateDialogFragment", looked up as it stands.
        Screens.option(Screens.appDialog(a, "DateDialogFragment"), option);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void hold(View button, long ms) {
        // Holds a press: ACTION_DOWN at time 0, the looper clock moved on by ms so repeat
        // callbacks can fire, then ACTION_UP at time ms.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        button.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        // Uses yyyy-MM-dd in the default locale, the form sets() reads back from workouts.date.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
    }

    private static List<String> sets() {
        // Returns one string per stored set, oldest day first and in insertion order within a day.
        // The assertions show the columns joined by "|", so an empty comment leaves a trailing
        // "|".
        return Screens.query("SELECT w.date, w.exercise, r.rep, r.weight, w.comment FROM workouts w"
                + " JOIN reps r ON w.id = r.date_id ORDER BY w.date, r.id");
    }

    /** The rows of the 1RM table: "reps@weight". */
    private static List<String> oneRepMaxRows(AlertDialog d) {
        LinearLayout rows = d.findViewById(R.id.mainContainer);
        List<String> out = new ArrayList<>();
        // Each row is read as reps, then weight, for example "5@100".
        for (int i = 0; i < rows.getChildCount(); i++) out.add(text(rows.getChildAt(i), R.id.reps) + "@" + text(rows.getChildAt(i), R.id.weight));
        return out;
    }

    /** Opens a tool of the New tab (goalLayout: 1RM, plateCalcLayout: plates) and returns its dialog. */
    private static AlertDialog tool(Activity a, int button, String tag) {
        page(a, StrengthFragment.class).findViewById(button).performClick();
        // The dialog is found by the tag passed in: Strength1RMDialog or StrengthPlateCalcDialog.
        return Screens.appDialog(a, tag);
    }

    private static void calculate(AlertDialog plates, String target) {
        Screens.type(plates, R.id.weight, target);
        // The target is typed first so that calculate reads it.
        plates.findViewById(R.id.calculate).performClick();
        Screens.settle();
    }

    // ---- one test per job ----

    @Test
    public void logsThreeSetsChangesOneDeletesOne() {
        StrengthActivity a = open();
        View form = page(a, StrengthFragment.class);
        addSet(form, "5", "100");
        addSet(form, "5", "105");
        addSet(form, "5", "110");
        // completedSets holds another child between set rows, so the sets sit at children 0, 2 and
        // 4: child 2 is set 2 (5 x 105) and child 4 is set 3 (5 x 110).
        LinearLayout rows = form.findViewById(R.id.completedSets);

        // Edit set on set 2 changes its reps from 5 to 6.
        setOption(a, rows.getChildAt(2), 0);
        AlertDialog edit = Screens.appDialog(a, "editStrengthSetDialog");
        Screens.type(edit, R.id.repsNumberOf, "6");
        Screens.save(edit);
        // Delete set on set 3. Afterwards two set rows and the child between them remain, hence a
        // count of 3, and the next set shown is SET 3.
        setOption(a, rows.getChildAt(4), 1);
        Screens.save(Screens.appDialog(a, "deleteStrengthSetDialog"));
        assertEquals("6", text(rows.getChildAt(2), R.id.reps));
        assertEquals(3, rows.getChildCount());
        assertEquals("SET 3", text(form, R.id.strengthSetDisplay));

        a.findViewById(R.id.saveFAB).performClick();
        Screens.settle();
        assertTrue(a.isFinishing());
        // The finished screen returns update=true to its caller. Only the two remaining sets are
        // stored, dated today with no comment.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("update", false));
        assertEquals(List.of(daysAgo(0) + "|Bench Press|5|100|", daysAgo(0) + "|Bench Press|6|105|"), sets());
    }

    @Test
    public void historyShowsTheDayAndCopiesItToAnotherDay() {
        log(0, "5", "100");
        StrengthActivity a = open();
        View row = history(a).getChildAt(0);
        assertEquals(new SimpleDateFormat("EEEE, MMM dd yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime()),
                text(row, R.id.date));
        // The day heading uses the full weekday, short month, two-digit day and year.
        assertEquals("SET 1:|5|100", text(row, R.id.sets) + "|" + text(row, R.id.reps) + "|" + text(row, R.id.weight));

        // Copied after a set already in the form: the copied row is set 2, and long-pressing it
        // picks set 2.
        View form = page(a, StrengthFragment.class);
        addSet(form, "3", "50");
        // Copy (option 0) switches back to the New page and appends 5 x 100 after the 3 x 50
        // already there, so the counter moves on to SET 3.
        historyOption(a, row, 0);
        assertEquals(0, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("SET 3", text(form, R.id.strengthSetDisplay));
        // Child 2 is the second set row (the separating child sits at 1), and its edit dialog
        // opens with the copied 5 reps.
        setOption(a, ((LinearLayout) form.findViewById(R.id.completedSets)).getChildAt(2), 0);
        assertEquals("5", text(Screens.appDialog(a, "editStrengthSetDialog"), R.id.repsNumberOf));
        pickDate(form.findViewById(R.id.dateLayout), 2);
        a.findViewById(R.id.saveFAB).performClick();
        Screens.settle();
        // The copy is saved as a new day two days back, ordered before the original day-0 workout,
        // which is left as it was.
        assertEquals(List.of(daysAgo(2) + "|Bench Press|3|50|", daysAgo(2) + "|Bench Press|5|100|",
                daysAgo(0) + "|Bench Press|5|100|"), sets());
    }

    @Test
    public void historyLeavesOutADayWhoseDateDoesNotReadAndItsSets() {
        log(0, "5", "100");
        // Workout 99 has the date text 'unknown', which cannot be read as a date, and one 9 x 9
        // set stored under it.
        Screens.exec("insert into workouts(id, date, time, exercise_id, exercise, type) values (99, 'unknown', '', ?, 'Bench Press', 'strength')", id);
        Screens.exec("insert into reps(date_id, weight, rep) values (99, 9, 9)");
        RecyclerView list = history(open());
        // Only the day logged through the form is listed; neither day 99 nor its set appears.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("5|100", text(list.getChildAt(0), R.id.reps) + "|" + text(list.getChildAt(0), R.id.weight));
    }

    @Test
    public void editsADayInTheEditorAndDeletesAnother() {
        log(3, "5", "100");
        // Days three and one back give the history two cards.
        log(1, "8", "60");
        StrengthActivity a = open();
        RecyclerView list = history(a);
        assertEquals(2, list.getAdapter().getItemCount());

        // Newest first: row 0 is yesterday's. Add a set and a note in the editor.
        historyOption(a, list.getChildAt(0), 1);
        // Robolectric records the startActivityForResult call instead of launching it, so the
        // editor is built from the recorded intent.
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        StrengthEditActivity editor = Robolectric.buildActivity(StrengthEditActivity.class, edit.intent).setup().get();
        addSet(editor.findViewById(android.R.id.content), "10", "60");
        // The saved set edited to 0 reps is deleted on save.
        setOption(editor, ((LinearLayout) editor.findViewById(R.id.completedSets)).getChildAt(0), 0);
        // The edit dialog was opened on child 0, that day's stored 8 x 60 set.
        AlertDialog zero = Screens.appDialog(editor, "editStrengthSetDialog");
        Screens.type(zero, R.id.repsNumberOf, "0");
        Screens.save(zero);
        type(editor.findViewById(android.R.id.content), R.id.notes, "easy");
        editor.findViewById(R.id.saveFAB).performClick();
        Screens.settle();
        assertTrue(editor.isFinishing());
        // Hands the editor's result back as onActivityResult; history is then laid out again so
        // the changed card is rebound.
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        relayout(list);
        assertEquals("easy", text(list.getChildAt(0), R.id.notes));

        // Raised again from the card, the set that was cut to 0 is stored anew.
        historyOption(a, list.getChildAt(0), 1);
        editor = Robolectric.buildActivity(StrengthEditActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        setOption(editor, ((LinearLayout) editor.findViewById(R.id.completedSets)).getChildAt(0), 0);
        zero = Screens.appDialog(editor, "editStrengthSetDialog");
        Screens.type(zero, R.id.repsNumberOf, "8");
        Screens.save(zero);
        editor.findViewById(R.id.saveFAB).performClick();
        Screens.settle();

        // Row 1 is now the older day, three days back. Delete (option 2) and its confirmation
        // remove the day and its set.
        historyOption(a, list.getChildAt(1), 2);
        Screens.save(Screens.appDialog(a, "deleteStrengthDialog"));
        assertEquals(1, list.getAdapter().getItemCount());
        // Ordered by reps id, the re-stored 8 x 60 follows 10 x 60, which shows it was inserted as
        // a new row; both carry the note "easy".
        assertEquals(List.of(daysAgo(1) + "|Bench Press|10|60|easy", daysAgo(1) + "|Bench Press|8|60|easy"), sets());
    }

    @Test
    public void backWithUnsavedSetsAsksAndSaves() {
        StrengthActivity a = open();
        addSet(page(a, StrengthFragment.class), "5", "80");
        // Back with an unsaved set asks through QuitFragmentDialog instead of closing the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Screens.save(Screens.appDialog(a, "QuitFragmentDialog"));
        assertTrue(a.isFinishing());
        // Confirming stores the pending set for today and closes the screen.
        assertEquals(List.of(daysAgo(0) + "|Bench Press|5|80|"), sets());
    }

    @Test
    public void setAndQuitDialogsCloseWhenTheScreenIsRotated() {
        // Their listener is the old screen's, so a restored dialog closes rather than lose the edit.
        ActivityController<StrengthActivity> screen = Robolectric.buildActivity(StrengthActivity.class,
                new Intent(app, StrengthActivity.class).putExtra("id", id).putExtra("name", "Bench Press")).setup();
        View form = page(screen.get(), StrengthFragment.class);
        addSet(form, "5", "80");
        setOption(screen.get(), ((LinearLayout) form.findViewById(R.id.completedSets)).getChildAt(0), 0);
        assertTrue(Screens.rotateClosesDialog(screen, "editStrengthSetDialog"));

        // A second unsaved set makes Back ask again, this time through the quit dialog.
        addSet(page(screen.get(), StrengthFragment.class), "5", "80");
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Screens.rotateClosesDialog(screen, "QuitFragmentDialog"));
    }

    @Test
    public void incrementButtonsStepRepsAndWeight() {
        View form = page(open(), StrengthFragment.class);
        type(form, R.id.repsNumberOf, "5");
        type(form, R.id.repsWeight, "100");
        // A 10 ms hold is a single step: 5 reps become 6.
        hold(form.findViewById(R.id.addReps), 10);
        // Held on: a step at once, then every 300 ms.
        hold(form.findViewById(R.id.minusWeight), 700);
        // The 700 ms hold steps at 0, 300 and 600 ms: 100 - 3 x 1 = 97, shown as the decimal
        // "97.0".
        assertEquals("6", text(form, R.id.repsNumberOf));
        assertEquals("97.0", text(form, R.id.repsWeight));
    }

    @Test
    public void stickyNoteIsKeptAndMarked() {
        StrengthActivity a = open();
        View form = page(a, StrengthFragment.class);
        // The marker stays hidden until the exercise has a note.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.stickyNoteView).getVisibility());
        form.findViewById(R.id.stickyNoteLayout).performClick();
        AlertDialog d = Screens.appDialog(a, "StickyNoteDialog");
        Screens.type(d, R.id.stickyNote, "Grip wider");
        Screens.save(d);
        assertEquals(View.VISIBLE, form.findViewById(R.id.stickyNoteView).getVisibility());
        // The note is stored on the exercise row itself, in exercises.comment.
        assertEquals(List.of("Grip wider"), Screens.query("SELECT comment FROM exercises WHERE id = ?", id));
    }

    @Test
    public void graphShowsTheDaysAndSharesTheImage() {
        log(3, "5", "100");
        log(1, "5", "110");
        StrengthActivity a = open();
        tab(a, 2);
        LinearLayout graph = page(a, StrengthGraphFragment.class).findViewById(R.id.graph1);
        // With two logged days, the graph page holds a GraphView as its first child.
        assertTrue(graph.getChildAt(0) instanceof GraphView);

        shadowOf(a).clickMenuItem(R.id.action_share);
        // The started intent carries the actual send in its EXTRA_INTENT extra.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void oneRepMaxFrom100x5() {
        log(0, "5", "100");
        StrengthActivity a = open();
        AlertDialog d = tool(a, R.id.goalLayout, "Strength1RMDialog");
        // Epley: 100 x (1 + 5/30) = 116.7; lighter loads need more reps, heavier fewer.
        assertEquals("117", text(d, R.id.rmEpley));
        // Each row fits Epley solved for reps and rounded: 30 x (116.7 / 90 - 1) = 8.9 gives 9@90,
        // and 30 x (116.7 / 110 - 1) = 1.8 gives 2@110.
        assertEquals(List.of("9@90", "7@95", "5@100", "3@105", "2@110"), oneRepMaxRows(d));
    }

    @Test
    public void plateCalculatorLoads100kg() {
        new Preferences(app).setMetric();
        AlertDialog d = tool(open(), R.id.plateCalcLayout, "StrengthPlateCalcDialog");
        calculate(d, "100");
        assertEquals("20", text(d, R.id.barWeight));
        // An exact load: in metric the bar counts 20, a plate image is drawn first, and neither
        // the rounding notice nor the error shows.
        assertTrue(((LinearLayout) d.findViewById(R.id.mainContainer)).getChildAt(0) instanceof ImageView);
        assertEquals(View.GONE, d.findViewById(R.id.notify).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void restTimerOf60sCountsDownNotifiesAndResets() {
        // The service is created here and handed to bindService through the shadow, since
        // Robolectric does not bring services up by itself.
        TimerService service = Robolectric.buildService(TimerService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        ComponentName component = new ComponentName(app, TimerService.class);
        shadowApp.setComponentNameAndServiceForBindService(component, service.onBind(null));
        StrengthActivity a = open();

        a.findViewById(R.id.timerLayout).performClick();
        AlertDialog picker = Screens.appDialog(a, "TimerFragmentDialog");
        ((NumberPicker) picker.findViewById(R.id.numPickMin)).setValue(1);
        ((NumberPicker) picker.findViewById(R.id.numPickSec)).setValue(0);
        Screens.save(picker);
        TextView shown = a.findViewById(R.id.timerText);
        assertEquals("01:00", shown.getText().toString());

        a.findViewById(R.id.startstopTimer).performClick();
        Screens.settle();
        // The start click only records a startService intent, which is then delivered by hand to
        // the already bound instance.
        Intent start = shadowApp.getNextStartedService();
        assertEquals(component, start.getComponent());
        service.onStartCommand(start, 0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = component;
        // Lists TimerService among the running services, for code that asks ActivityManager
        // whether it is running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // 3.1 s into a 60 s countdown is three whole ticks: 60 - 3 = 57.
        assertEquals("00:57", shown.getText().toString());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification shows the exercise name followed by the remaining time.
        Notification n = shadowOf(nm).getNotification(1103222157);
        assertEquals("Bench Press 00:57", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // At 0:00 the screen goes back to the chosen length and the service is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertEquals("01:00", shown.getText().toString());
        assertEquals(component, shadowApp.getNextStoppedService().getComponent());

        // The notification reopens the exercise it was started for, though its intent has no extras.
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("Bench Press", Robolectric.buildActivity(StrengthActivity.class, back).setup().get().getTitle().toString());
    }

    // ---- the rules the jobs rest on, and their error paths ----

    @Test
    public void oneRepMaxTakesASingleRepAsItIsAndNeedsAWeightedSet() {
        // 8 reps with an empty weight are stored as 0, so no weighted set exists and the no-1RM
        // message shows instead of the figures.
        log(2, "8", "");
        StrengthActivity a = open();
        AlertDialog d = tool(a, R.id.goalLayout, "Strength1RMDialog");
        assertEquals(View.VISIBLE, d.findViewById(R.id.no1RM).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.rmLayout).getVisibility());

        log(1, "5", "100");
        log(0, "1", "120");
        a = open();
        d = tool(a, R.id.goalLayout, "Strength1RMDialog");
        // Epley on 1 x 120 would give 124. The single is taken as 120, which beats the 117 from 5
        // x 100.
        assertEquals("120", text(d, R.id.rmEpley));
    }

    @Test
    public void oneRepMaxRowsKeepAFractionalWeight() {
        log(0, "5", "102.5");
        AlertDialog d = tool(open(), R.id.goalLayout, "Strength1RMDialog");
        // The same rows as for 100, shifted by 2.5: the 5-unit steps around 102.5 keep the half.
        assertEquals(List.of("9@92.5", "7@97.5", "5@102.5", "3@107.5", "2@112.5"), oneRepMaxRows(d));
    }

    @Test
    public void plateCalculatorLoadsPairsRoundsDownAndRefusesBadInput() {
        Preferences prefs = new Preferences(app);
        prefs.setMetric();
        // Switching these sizes off leaves 20 kg as the only plate.
        prefs.setPlate25kg(false);
        prefs.setPlate15kg(false);
        prefs.setPlate10kg(false);
        prefs.setPlate5kg(false);
        prefs.setPlate2dot5kg(false);
        prefs.setPlate1dot25kg(false);
        AlertDialog d = tool(open(), R.id.plateCalcLayout, "StrengthPlateCalcDialog");
        // Only 20 kg plates, one per side at a time: 100 = 20 + 2 x 40; 90 rounds down to 60.
        calculate(d, "100");
        assertEquals(View.GONE, d.findViewById(R.id.notify).getVisibility());
        calculate(d, "90");
        assertEquals("Exact match can't be made. Rounded to 60.", text(d, R.id.notifyText));
        // The target field itself is rewritten to the rounded load.
        assertEquals("60", text(d, R.id.weight));

        calculate(d, "");
        // The errors checked, in order, are an empty target, a target below the 20 kg bar, and no
        // plate selected.
        assertEquals("Enter a valid target weight", Screens.error(d));
        calculate(d, "15");
        assertEquals("Target weight must equal bar weight or more", Screens.error(d));
        // The plate buttons toggle, so this click turns off the last plate left, 20 kg.
        d.findViewById(R.id.plate20kg).performClick();
        calculate(d, "100");
        assertEquals("Select some available weights", Screens.error(d));

        // With 25 and 20 kg plates, 100 is loaded exactly as two pairs of 20.
        d.findViewById(R.id.plate20kg).performClick();
        d.findViewById(R.id.plate25kg).performClick();
        calculate(d, "100");
        // A largest-first fill would stop at 20 + 2 x 25 = 70 with 30 left, yet 100 is reached
        // exactly.
        assertEquals("100", text(d, R.id.weight));
    }

    @Test
    public void emptyRepsAreRefusedAndAnEmptyWeightIsStoredAsZero() {
        StrengthActivity a = open();
        View form = page(a, StrengthFragment.class);
        a.findViewById(R.id.saveFAB).performClick();
        Screens.settle();
        // Saving with no sets is refused with an error, and the screen stays open.
        assertEquals("Complete at least one set", text(form, R.id.errorText));
        assertFalse(a.isFinishing());

        addSet(form, "", "100");
        assertEquals("Enter number of reps", text(form, R.id.errorText));
        LinearLayout rows = form.findViewById(R.id.completedSets);
        // No row is added for empty reps.
        assertEquals(0, rows.getChildCount());

        addSet(form, "8", "");
        // An empty weight shows as "-" in the set row.
        assertEquals("-", text(rows.getChildAt(0), R.id.weight));
        setOption(a, rows.getChildAt(0), 0);
        AlertDialog edit = Screens.appDialog(a, "editStrengthSetDialog");
        Screens.type(edit, R.id.repsNumberOf, "");
        Screens.save(edit);
        // Clearing the reps in the edit dialog keeps it open with an error, so the set keeps its 8
        // reps.
        assertTrue(edit.isShowing());
        assertEquals("Enter number of reps", Screens.error(edit));
        edit.dismiss();

        a.findViewById(R.id.saveFAB).performClick();
        Screens.settle();
        // The empty weight is stored as 0.
        assertEquals(List.of(daysAgo(0) + "|Bench Press|8|0|"), sets());
    }

    @Test
    public void finishedTimerWithNoScreenAlertsAndStopsItself() {
        // Started directly with an exercise name and a 2 s length, with no activity bound to it.
        Intent intent = new Intent(app, TimerService.class).putExtra("mName", "Squat").putExtra("seconds", 2);
        TimerService service = Robolectric.buildService(TimerService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After 2.1 s the countdown is over: a finished notification is posted and the service
        // stops itself.
        assertEquals("Timer finished", shadowOf(nm).getNotification(21220311).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
