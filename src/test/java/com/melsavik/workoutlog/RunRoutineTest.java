/*
 * Robolectric tests that seed a three-exercise routine, open it from its routine screen and drive
 * RunRoutine through logging sets, jumping between exercises, a superset, rotation and quitting.
 * Each test then checks what landed in the workouts, reps and cardio tables. Every test enters
 * through start(), which clicks the real run button and builds RunRoutine from the intent the
 * routine screen fired; this leaves the routine and run fields set so later steps can recreate the
 * run or pass its result back. The Screens helpers settle the loopers after each action.
 */
package com.melsavik.workoutlog;

import static com.melsavik.workoutlog.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RunRoutineTest {

    /**
     * Controller of the current run, kept so a test can recreate the activity or reuse the intent
     * that launched it.
     */
    private ActivityController<RunRoutine> run;
    /**
     * The routine screen that launched the run; the completion test hands RunRoutine's result back
     * to it.
     */
    private RoutineActivity routine;

    @Before
    public void seed() {
        // AsyncTask work runs inline on the calling thread, so database loads are done before any
        // assertion reads the screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // These become exercises 1 to 3 in insert order, which the exercise_id values in the rows
        // below refer to.
        exec("INSERT INTO exercises (exercise, type) VALUES ('Bench press', 'strength'), ('Squat', 'strength'), ('Rowing', 'cardio')");
        exec("INSERT INTO routines (routine) VALUES ('Leg day')");
        // Rows as RoutineEditActivity saves them: routine_id, order_id, exercise_id, exercise, linked, position, type.
        String[][] rows = {{"1", "Bench press", "strength"}, {"2", "Squat", "strength"}, {"3", "Rowing", "cardio"}};
        // order_id takes i, so 0, 1, 2 give the drawer order Bench press, Squat, Rowing; every row
        // starts unlinked with position 'none'.
        for (int i = 0; i < rows.length; i++)
            exec("INSERT INTO exercisetoroutine (routine_id, order_id, exercise_id, exercise, linked, position, type) "
                    + "VALUES (?, ?, ?, ?, 'false', 'none', ?)", "1", i, rows[i][0], rows[i][1], rows[i][2]);
    }

    /** RunRoutine started from the routine's screen with the Intent its run button builds. */
    private RunRoutine start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), RoutineActivity.class)
                .putExtra("name", "Leg day").putExtra("routine", "1"));
    }

    /**
     * Opens RoutineActivity with the given intent, taps its run button and builds RunRoutine from
     * the intent actually started for result, so the run gets exactly the extras the app builds.
     */
    private RunRoutine start(Intent show) {
        routine = open(RoutineActivity.class, show);
        routine.findViewById(R.id.runFAB).performClick();
        Intent intent = shadowOf(routine).getNextStartedActivityForResult().intent;
        assertEquals(RunRoutine.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        run = Robolectric.buildActivity(RunRoutine.class, intent).setup();
        settle();
        return run.get();
    }

    /**
     * Fills reps and weight and taps add, logging one set on the current strength exercise.
     */
    private static void set(Activity a, String reps, String weight) {
        ((EditText) a.findViewById(R.id.repsNumberOf)).setText(reps);
        ((EditText) a.findViewById(R.id.repsWeight)).setText(weight);
        a.findViewById(R.id.add).performClick();
        settle();
    }

    /**
     * Settles first so a dialog that was only just requested is showing before it is fetched.
     */
    private static AlertDialog latest() {
        settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void menu(Activity a, int item) {
        shadowOf(a).clickMenuItem(item);
        settle();
    }

    @Test
    public void logSetsAndSaveMovesOn() {
        RunRoutine a = start();
        assertEquals("Bench press", a.getTitle().toString());
        set(a, "10", "100");
        set(a, "8", "100");
        // Saving writes one workouts row with both sets under it, and the run moves on to the next
        // exercise.
        a.findViewById(R.id.saveFAB).performClick();
        settle();
        // Ordering by reps.id checks the sets kept their logged order: 10 reps, then 8.
        assertEquals(Arrays.asList("Bench press|strength|1|100|10", "Bench press|strength|1|100|8"),
                query("SELECT exercise, type, routine_id, weight, rep FROM workouts JOIN reps ON reps.date_id = workouts.id ORDER BY reps.id"));
        assertEquals("Squat", a.getTitle().toString());
        ListView drawer = a.findViewById(R.id.exerciselist);
        TextView done = drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.title);
        // The first drawer row, the exercise just saved, is drawn struck through.
        assertTrue((done.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void drawerAndNextStepThroughAndSaveOnTheWay() {
        RunRoutine a = start();
        ListView drawer = a.findViewById(R.id.exerciselist);
        assertEquals(Arrays.asList("Bench press", "Squat", "Rowing"), rows(drawer));
        // Jumping straight to row 1 skips Bench press, so no workout is saved for it.
        clickRow(drawer, 1);
        assertEquals("Squat", a.getTitle().toString());
        set(a, "5", "140");
        a.findViewById(R.id.forwardLayout).performClick();
        // Moving forward with a logged but unsaved set brings up RoutineFragmentDialog; its
        // positive button saves Squat and then advances.
        save(appDialog(a, "RoutineFragmentDialog"));
        assertEquals("Rowing", a.getTitle().toString());
        ((EditText) a.findViewById(R.id.cardioTimeMinute)).setText("20");
        ((EditText) a.findViewById(R.id.cardioDistance)).setText("5");
        a.findViewById(R.id.saveFAB).performClick();
        AlertDialog finished = latest();
        // Saving the last exercise shows a finish dialog, and its positive button closes the run.
        press(finished, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(Arrays.asList("Squat|1", "Rowing|1"), query("SELECT exercise, routine_id FROM workouts ORDER BY id"));
        assertEquals(Arrays.asList("140|5"), query("SELECT weight, rep FROM reps"));
        // The 20 minutes typed into the minute field are stored as 00:20:00.
        assertEquals(Arrays.asList("00:20:00|5"), query("SELECT time, distance FROM cardio"));
    }

    @Test
    public void aRunToItsEndShowsOnTheRoutineTabAsCompletedToday() {
        // Opens MainActivity on tab 3, the routine list, where the seeded routine has never been
        // completed.
        MainActivity main = main(3);
        ListView routines = tab(main, 3).findViewById(R.id.listview);
        assertEquals("Last Completed Never", lastCompleted(routines));
        // Clicking the routine starts RoutineActivity; its started intent is reused so start()
        // shows the routine as the app would.
        clickRow(routines, 0);
        Intent show = shadowOf(main).getNextStartedActivityForResult().intent;
        RunRoutine a = start(show);
        clickRow(a.findViewById(R.id.exerciselist), 2);
        ((EditText) a.findViewById(R.id.cardioTimeMinute)).setText("20");
        ((EditText) a.findViewById(R.id.cardioDistance)).setText("5");
        a.findViewById(R.id.saveFAB).performClick();
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        // Results are handed back by hand along the chain: RunRoutine to RoutineActivity here,
        // then RoutineActivity to MainActivity after back is pressed.
        shadowOf(routine).receiveResult(run.getIntent(), Activity.RESULT_OK, shadowOf(a).getResultIntent());
        routine.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(main).receiveResult(show, Activity.RESULT_OK, shadowOf(routine).getResultIntent());
        settle();
        assertEquals("Last Completed Today", lastCompleted(routines));
    }

    private static String lastCompleted(ListView routines) {
        View row = routines.getAdapter().getView(0, null, routines);
        return ((TextView) row.findViewById(R.id.lastCompleted)).getText().toString();
    }

    @Test
    public void supersetKeepsBothExercisesAndSavesThemTogether() {
        // Order 0 becomes the bottom and order 1 the top of a linked pair, making Bench press and
        // Squat one superset.
        exec("UPDATE exercisetoroutine SET linked = 'true', position = 'bottom' WHERE order_id = 0");
        exec("UPDATE exercisetoroutine SET linked = 'true', position = 'top' WHERE order_id = 1");
        RunRoutine a = start();
        // Starting a superset shows a dialog that holds an again view.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.again) != null));
        set(a, "10", "60");
        menu(a, R.id.action_next_item);
        assertEquals("Squat", a.getTitle().toString());
        set(a, "6", "120");
        // Recreating as on rotation must keep Squat as the current exercise and keep both logged
        // sets.
        a = run.recreate().get();
        settle();
        assertEquals("Squat", a.getTitle().toString());
        menu(a, R.id.action_previous_item);
        assertEquals("Bench press", a.getTitle().toString());
        // Going forward from the pair with unsaved sets asks first; saving stores both exercises
        // and moves on to Rowing.
        a.findViewById(R.id.forwardLayout).performClick();
        save(latest());
        assertEquals("Rowing", a.getTitle().toString());
        assertEquals(Arrays.asList("Bench press|60|10|1", "Squat|120|6|1"),
                query("SELECT exercise, weight, rep, routine_id FROM workouts JOIN reps ON reps.date_id = workouts.id ORDER BY reps.id"));
        // A single distinct date and time pair across the workouts shows both exercises were saved
        // as one.
        assertEquals(1, query("SELECT DISTINCT date, time FROM workouts").size());
    }

    @Test
    public void backAsksAndQuitsWithoutSaving() {
        RunRoutine a = start();
        set(a, "10", "100");
        // Back shows RoutineQuitFragmentDialog; confirming finishes with RESULT_OK and discards
        // the set logged above.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(appDialog(a, "RoutineQuitFragmentDialog"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(0, query("SELECT id FROM workouts").size());
    }
}
