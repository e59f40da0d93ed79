/*
 * Drives routines through the Routine tab (tab 3) of MainActivity, RoutineActivity, its editor
 * RoutineEditActivity and the exercise pickers, checking the screens and the exercisetoroutine
 * table. Each test starts with four exercises, ids 1 to 4 in seed() order, one of them of type
 * weight, which the pickers leave out. The helpers chain the screens as a user would: routineOf
 * writes a routine straight to the tables and returns the intent that shows it, editor opens that
 * screen and then its editor through the Edit menu, pick adds exercises through the picker, and
 * drag moves a row with touch events on its handle. Editor changes reach the table only when
 * saved.
 */
package com.melsavik.workoutlog;

import static com.melsavik.workoutlog.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoutineTest {

    @Before
    public void seed() {
        // Runs AsyncTask work inline so loads and writes finish before each assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        exec("INSERT INTO exercises (exercise, type) VALUES ('Bench press', 'strength'), ('Rowing', 'cardio'), "
                + "('Squat', 'strength'), ('Body weight', 'weight')");
    }

    @Test
    public void createFillReorderTrimSaveReopenRenameDelete() {
        MainActivity main = main(3);
        View tab = tab(main, 3);
        tab.findViewById(R.id.addFAB).performClick();
        AlertDialog add = appDialog(main, "addRoutineDialog");
        type(add, R.id.name, "Push day");
        save(add);
        ListView routines = tab.findViewById(R.id.listview);
        assertEquals(Arrays.asList("Push day"), rows(routines));

        clickRow(routines, 0);
        Intent show = shadowOf(main).getNextStartedActivityForResult().intent;
        RoutineEditActivity edit = editor(show);
        // The picker leaves out Body weight, so rows 0 to 2 are Bench press, Rowing and Squat.
        pick(edit, 0, 1, 2);
        RecyclerView list = edit.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Bench press", "Rowing", "Squat"), names(list));

        // Dragging Squat from position 2 to 0 puts it on top, which makes the long-clicked row 1
        // Bench press; option 0 then removes it from the routine.
        drag(list, 2, 0);
        assertEquals(Arrays.asList("Squat", "Bench press", "Rowing"), names(list));
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        option(xDialog(edit, "routineActivityOptionsDialog"), 0);
        save(xDialog(edit, "deleteExerciseFromRoutineDialog"));
        edit.findViewById(R.id.saveFAB).performClick();
        settle();
        assertTrue(edit.isFinishing());
        // Once saved, the editor finishes and order_id runs from 0 over the remaining rows in
        // their shown order.
        assertEquals(Arrays.asList("Squat|0", "Rowing|1"),
                query("SELECT exercise, order_id FROM exercisetoroutine ORDER BY order_id"));

        // Reopening with the same intent shows the saved order.
        RoutineActivity reopened = open(RoutineActivity.class, show);
        assertEquals(Arrays.asList("Squat", "Rowing"), rows(reopened.findViewById(R.id.listview)));

        longClickRow(routines, 0);
        option(appDialog(main, "routineOptionsDialog"), 0);
        AlertDialog rename = appDialog(main, "editRoutineNameDialog");
        type(rename, R.id.name, "Pull day");
        save(rename);
        assertEquals(Arrays.asList("Pull day"), rows(routines));

        longClickRow(routines, 0);
        option(appDialog(main, "routineOptionsDialog"), 1);
        save(appDialog(main, "deleteRoutineDialog"));
        assertEquals(Collections.emptyList(), rows(routines));
        // Deleting the routine removes its link rows but leaves all four exercises.
        assertEquals(Collections.emptyList(), query("SELECT id FROM exercisetoroutine"));
        assertEquals("4", query("SELECT COUNT(*) FROM exercises").get(0));
    }

    @Test
    public void routineNameMustBeGivenAndNew() {
        MainActivity main = main(3);
        tab(main, 3).findViewById(R.id.addFAB).performClick();
        AlertDialog add = appDialog(main, "addRoutineDialog");
        save(add);
        assertEquals("Enter a name", error(add));
        type(add, R.id.name, "Legs");
        save(add);
        tab(main, 3).findViewById(R.id.addFAB).performClick();
        add = appDialog(main, "addRoutineDialog");
        // " LEGS " clashes with Legs once case and spaces are ignored, so the dialog stays open
        // and only the first routine is stored.
        type(add, R.id.name, " LEGS ");
        save(add);
        assertTrue(add.isShowing());
        assertEquals("Routine already exists", error(add));
        assertEquals(Arrays.asList("Legs"), query("SELECT routine FROM routines"));
    }

    @Test
    public void leavingWithUnsavedChangesAsksThenDropsOrSaves() {
        // routineOf gives Bench press order 0 and Squat order 1; each round drags Squat to the top
        // and then presses back.
        Intent show = routineOf("Bench press", "Squat");
        RoutineEditActivity edit = editor(show);
        drag(edit.findViewById(R.id.recycler_view), 1, 0);
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // The negative button of the save prompt drops the change and closes the editor, so the
        // table keeps the first order.
        press(xDialog(edit, "routineSaveDialog"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(edit.isFinishing());
        assertEquals(Arrays.asList("Bench press|0", "Squat|1"),
                query("SELECT exercise, order_id FROM exercisetoroutine ORDER BY order_id"));

        edit = editor(show);
        drag(edit.findViewById(R.id.recycler_view), 1, 0);
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Saving from the prompt writes the dragged order, with Squat 0 and Bench press 1.
        save(xDialog(edit, "routineSaveDialog"));
        assertEquals(Arrays.asList("Squat|0", "Bench press|1"),
                query("SELECT exercise, order_id FROM exercisetoroutine ORDER BY order_id"));

        // With nothing changed, back closes the editor without any prompt.
        edit = editor(show);
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        settle();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void linkedStrengthRowsAreSavedAndRemovingOneUnlinksTheOther() {
        RoutineEditActivity edit = editor(routineOf("Bench press", "Squat", "Rowing"));
        RecyclerView list = edit.findViewById(R.id.recycler_view);
        settle();
        // Row 2 is Rowing, a cardio exercise, and shows neither link control.
        View cardio = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.GONE, cardio.findViewById(R.id.notlinked).getVisibility());
        assertEquals(View.GONE, cardio.findViewById(R.id.linked).getVisibility());
        // Row 0's link button joins Bench press with Squat. On save, Bench press is stored at
        // bottom and Squat at top, both linked, while Rowing stays unlinked with position none.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.notlinkedButton).performClick();
        edit.findViewById(R.id.saveFAB).performClick();
        settle();
        assertEquals(Arrays.asList("Bench press|true|bottom", "Squat|true|top", "Rowing|false|none"),
                query("SELECT exercise, linked, position FROM exercisetoroutine ORDER BY order_id"));

        // The routine is reopened by its id. Removing Bench press leaves Squat unlinked with
        // position none, and order_id is renumbered to 0 and 1.
        edit = editor(routineOfId("1"));
        list = edit.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        option(xDialog(edit, "routineActivityOptionsDialog"), 0);
        save(xDialog(edit, "deleteExerciseFromRoutineDialog"));
        edit.findViewById(R.id.saveFAB).performClick();
        settle();
        assertEquals(Arrays.asList("Squat|false|none|0", "Rowing|false|none|1"),
                query("SELECT exercise, linked, position, order_id FROM exercisetoroutine ORDER BY order_id"));
    }

    @Test
    public void pickerHidesWeightRefusesEmptyChoiceAndFiltersByCategory() {
        // Opened without extras, the picker lists every exercise except the weight type; saving
        // with nothing ticked keeps it open with an error.
        RoutineExerciseActivity all = open(RoutineExerciseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RoutineExerciseActivity.class));
        assertEquals(Arrays.asList("Bench press", "Rowing", "Squat"), rows(all.findViewById(R.id.listview)));
        all.findViewById(R.id.saveFAB).performClick();
        assertFalse(all.isFinishing());
        assertEquals("Must select at least one exercise", error(all));

        // Squat (id 3) is the only exercise linked to Legs, so choosing that category opens a
        // picker listing Squat alone.
        exec("INSERT INTO categories (category) VALUES ('Legs')");
        exec("INSERT INTO exercisetocategory (category_id, exercise, exercise_id, type) VALUES (1, 'Squat', 3, 'strength')");
        RoutineCategoryActivity categories = open(RoutineCategoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RoutineCategoryActivity.class));
        clickRow(categories.findViewById(R.id.listview), 0);
        Intent byCategory = shadowOf(categories).getNextStartedActivityForResult().intent;
        RoutineExerciseActivity legs = open(RoutineExerciseActivity.class, byCategory);
        assertEquals(Arrays.asList("Squat"), rows(legs.findViewById(R.id.listview)));
        clickRow(legs.findViewById(R.id.listview), 0);
        legs.findViewById(R.id.saveFAB).performClick();
        // Robolectric does not pass a finished activity's result to its caller, so the picker's
        // result is handed back by hand. The category screen then finishes, passing on the chosen
        // names under "name" and their ids as strings under "iD".
        shadowOf(categories).receiveResult(byCategory, Activity.RESULT_OK, shadowOf(legs).getResultIntent());
        assertTrue(categories.isFinishing());
        assertEquals(Arrays.asList("Squat"), shadowOf(categories).getResultIntent().getStringArrayListExtra("name"));
        assertEquals(Arrays.asList("3"), shadowOf(categories).getResultIntent().getStringArrayListExtra("iD"));
    }

    /** A saved routine holding the named exercises in that order; the intent that shows it. */
    private static Intent routineOf(String... exercises) {
        // No other routine is seeded, so this one gets id 1, the id routineOfId puts in the
        // intent.
        exec("INSERT INTO routines (routine) VALUES ('Mixed')");
        for (int i = 0; i < exercises.length; i++) {
            // Each exercise is looked up by name, and its index i is bound as order_id, with
            // linked 'false' and position 'none'.
            exec("INSERT INTO exercisetoroutine (routine_id, order_id, exercise, exercise_id, linked, position, type) "
                    + "SELECT 1, ?, exercise, id, 'false', 'none', type FROM exercises WHERE exercise = ?", i, exercises[i]);
        }
        return routineOfId("1");
    }

    private static Intent routineOfId(String id) {
        // The routine's id travels as the string extra "routine", with Mixed as the name shown.
        return new Intent(RuntimeEnvironment.getApplication(), RoutineActivity.class)
                .putExtra("name", "Mixed").putExtra("routine", id);
    }

    /** Opens the routine as a user does, then its editor through the Edit menu item. */
    private static RoutineEditActivity editor(Intent show) {
        RoutineActivity routine = open(RoutineActivity.class, show);
        shadowOf(routine).clickMenuItem(R.id.action_edit);
        return open(RoutineEditActivity.class, shadowOf(routine).getNextStartedActivityForResult().intent);
    }

    /** Add, Choose from Exercises, tick the rows, save the choice back into the editor. */
    private static void pick(RoutineEditActivity edit, int... rows) {
        shadowOf(edit).clickMenuItem(R.id.action_add);
        // Option 0 is Choose from Exercises, which starts the picker for a result.
        option(xDialog(edit, "routineAddExerciseOptionsDialog"), 0);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        RoutineExerciseActivity picker = open(RoutineExerciseActivity.class, pick);
        for (int row : rows) clickRow(picker.findViewById(R.id.listview), row);
        picker.findViewById(R.id.saveFAB).performClick();
        // The picker's result intent is delivered to the editor by hand, the way the caller would
        // receive it after the picker finishes.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        settle();
    }

    private static List<String> names(RecyclerView list) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so layout
        // is settled first and every row must fit on screen.
        settle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    /**
     * Presses a row's drag handle, moves the finger row by row to another row's place, nudges it
     * past that row's edge and lifts it at once (so no auto-scroll is left running).
     */
    private static void drag(RecyclerView list, int from, int to) {
        settle();
        View row = list.findViewHolderForAdapterPosition(from).itemView;
        View handle = row.findViewById(R.id.drag_handle);
        // The press lands on the centre of the row's drag handle, in the list's coordinates.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // way is -1 moving up and +1 moving down. Each step moves a quarter row, so going from 2
        // to 0 takes 8 upward steps of height/4, two rows in all.
        int way = Integer.signum(to - from);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < Math.abs(to - from) * 4; i++) {
            y += way * row.getHeight() / 4f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
            settle();
        }
        // The extra 2 pixels push the row past the target row's edge, so the swap happens before
        // the finger lifts.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + way * 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + way * 2, 0));
        // Repeated settling lets the drop and the adapter's reorder finish before rows are read.
        for (int i = 0; i < 10; i++) settle();
    }
}
