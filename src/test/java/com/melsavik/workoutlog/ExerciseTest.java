/*
 * Drives the Exercise tab (tab 1) of MainActivity and checks its list, its dialogs and the tables
 * they write. add() fills the add dialog with a name, an optional spinner position and an optional
 * new category, then returns the dialog so a test can read its error or see whether it is still
 * open. seedHistory() builds two exercises that each have a logged workout, a set or cardio row, a
 * category link and a routine link. The rename and delete tests use that data to see how far a
 * change reaches.
 */
package com.melsavik.workoutlog;

import static com.melsavik.workoutlog.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {

    /**
     * Positions in the add dialog's type spinner; add() takes -1 to leave the spinner untouched.
     */
    private static final int STRENGTH = 0, CARDIO = 1;

    @Before
    public void syncTasks() {
        // Runs AsyncTask work inline so list loads and writes finish before each assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void addThreeThenSearchAndOpenTheOneTapped() {
        MainActivity main = main(1);
        // Squat is added second, so it gets id 2 and is the only exercise linked to the new
        // category Legs; the list comes back sorted by name rather than in insertion order.
        add(main, "Bench press", STRENGTH, null);
        add(main, "Squat", STRENGTH, "Legs");
        add(main, "Rowing", CARDIO, null);
        ListView list = tab(main, 1).findViewById(R.id.listview);
        assertEquals(Arrays.asList("Bench press", "Rowing", "Squat"), rows(list));
        assertEquals(Arrays.asList("Squat|2|strength|Legs"), query("SELECT e.exercise, e.exercise_id, e.type, c.category "
                + "FROM exercisetocategory e JOIN categories c ON c.id = e.category_id"));

        ((EditText) tab(main, 1).findViewById(R.id.searchFor)).setText("squ");
        // Searching "squ" narrows the list to Squat, and tapping it opens StrengthActivity, picked
        // by the exercise's type, with the name and the id as the string "2".
        settle();
        assertEquals(Arrays.asList("Squat"), rows(list));
        clickRow(list, 0);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(StrengthActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Squat", opened.getStringExtra("name"));
        assertEquals("2", opened.getStringExtra("id"));

        ((EditText) tab(main, 1).findViewById(R.id.searchFor)).setText("ROW");
        // "ROW" still matches Rowing, so the search ignores case, and a cardio exercise opens
        // CardioActivity instead.
        settle();
        clickRow(list, 0);
        assertEquals(CardioActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void renameReachesItsHistoryAndEveryLink() {
        seedHistory();
        MainActivity main = main(1);
        ListView list = tab(main, 1).findViewById(R.id.listview);
        // Row 0 is Bench press (id 1). The trailing space typed into the new name is trimmed on
        // save, and the copies of the name in workouts, exercisetocategory and exercisetoroutine
        // are rewritten as well.
        longClickRow(list, 0);
        option(appDialog(main, "exerciseOptionsDialog"), 0);
        AlertDialog rename = appDialog(main, "editExerciseDialog");
        type(rename, R.id.name, "Incline press ");
        save(rename);
        assertEquals(Arrays.asList("Incline press", "Rowing"), rows(list));
        assertEquals(Arrays.asList("Incline press|1"), query("SELECT exercise, exercise_id FROM workouts WHERE exercise_id = 1"));
        assertEquals(Arrays.asList("Incline press"), query("SELECT exercise FROM exercisetocategory WHERE exercise_id = 1"));
        assertEquals(Arrays.asList("Incline press"), query("SELECT exercise FROM exercisetoroutine WHERE exercise_id = 1"));
    }

    @Test
    public void emptyNameIsRefused() {
        MainActivity main = main(1);
        AlertDialog d = add(main, "", STRENGTH, null);
        assertTrue(d.isShowing());
        assertEquals("Enter a name", error(d));
        assertEquals(Collections.emptyList(), query("SELECT id FROM exercises"));
    }

    @Test
    public void duplicateNamesAndMissingTypeAreRefused() {
        exec("INSERT INTO exercises (exercise, type) VALUES ('Squat', 'strength')");
        exec("INSERT INTO categories (category) VALUES ('Legs')");
        MainActivity main = main(1);
        // " squat" clashes with Squat once case and spaces are ignored, and a new category typed
        // as LEGS clashes with Legs; each refused add leaves no Lunge row behind.
        assertEquals("Exercise already exists", error(add(main, " squat", STRENGTH, null)));
        assertEquals("Select a type", error(add(main, "Lunge", -1, null)));
        assertEquals("Category already exists", error(add(main, "Lunge", STRENGTH, "LEGS")));

        longClickRow(tab(main, 1).findViewById(R.id.listview), 0);
        option(appDialog(main, "exerciseOptionsDialog"), 0);
        AlertDialog rename = appDialog(main, "editExerciseDialog");
        // Saving the rename dialog unchanged gives "Same name". Lunge is then inserted straight
        // into the table while the dialog is open, and LUNGE is refused, so the duplicate check
        // reads the table at save time.
        save(rename);
        assertEquals("Same name", error(rename));
        exec("INSERT INTO exercises (exercise, type) VALUES ('Lunge', 'strength')");
        type(rename, R.id.name, "LUNGE");
        save(rename);
        assertEquals("Exercise already exists", error(rename));
        // Ordered by id, the table holds only Squat and the directly inserted Lunge, so no refused
        // add or rename wrote a row.
        assertEquals(Arrays.asList("Squat", "Lunge"), query("SELECT exercise FROM exercises ORDER BY id"));
    }

    @Test
    public void deleteTakesItsWorkoutsSetsAndLinksOnly() {
        seedHistory();
        // Squat becomes id 3 with its own workout (id 3) and set, and has no category or routine
        // link.
        exec("INSERT INTO exercises (exercise, type) VALUES ('Squat', 'strength')");
        exec("INSERT INTO workouts (date, time, exercise_id, exercise, type) VALUES ('2024-01-02', '10:00', 3, 'Squat', 'strength')");
        exec("INSERT INTO reps (date_id, weight, rep) VALUES (3, 100, 5)");
        MainActivity main = main(1);
        ListView list = tab(main, 1).findViewById(R.id.listview);
        // The list is sorted by name, so deleting row 0 twice removes Bench press first and then
        // Rowing.
        for (int row : new int[]{0, 0}) {
            longClickRow(list, row);
            option(appDialog(main, "exerciseOptionsDialog"), 1);
            save(appDialog(main, "deleteExerciseDialog"));
        }
        assertEquals(Arrays.asList("Squat"), rows(list));
        // Only Squat's workout and set survive; Rowing's cardio row and every link row are gone.
        assertEquals(Arrays.asList("3"), query("SELECT exercise_id FROM workouts"));
        assertEquals(Arrays.asList("3"), query("SELECT date_id FROM reps"));
        assertEquals(Collections.emptyList(), query("SELECT id FROM cardio"));
        assertEquals(Collections.emptyList(), query("SELECT id FROM exercisetocategory UNION ALL SELECT id FROM exercisetoroutine"));
    }

    /** Bench press (strength, id 1) and Rowing (cardio, id 2), each with a logged workout, a category and a routine link. */
    private static void seedHistory() {
        exec("INSERT INTO exercises (exercise, type) VALUES ('Bench press', 'strength'), ('Rowing', 'cardio')");
        exec("INSERT INTO workouts (date, time, exercise_id, exercise, type) VALUES "
                + "('2024-01-01', '10:00', 1, 'Bench press', 'strength'), ('2024-01-01', '10:30', 2, 'Rowing', 'cardio')");
        exec("INSERT INTO reps (date_id, weight, rep) VALUES (1, 60, 8)");
        exec("INSERT INTO cardio (date_id, time, distance) VALUES (2, '00:20:00', 5)");
        exec("INSERT INTO categories (category) VALUES ('Gym')");
        exec("INSERT INTO routines (routine) VALUES ('Monday')");
        for (String id : new String[]{"1", "2"}) {
            // The ? is bound to each id in turn, which copies that exercise's name and type into
            // the link rows; the routine link also takes the id as its order_id.
            exec("INSERT INTO exercisetocategory (category_id, exercise, exercise_id, type) SELECT 1, exercise, id, type FROM exercises WHERE id = ?", id);
            exec("INSERT INTO exercisetoroutine (routine_id, order_id, exercise, exercise_id, linked, position, type) "
                    + "SELECT 1, id, exercise, id, 'false', 'none', type FROM exercises WHERE id = ?", id);
        }
    }

    /** The add button of the Exercise tab, filled in and saved; type -1 leaves it unpicked. */
    private static AlertDialog add(MainActivity main, String name, int type, String newCategory) {
        tab(main, 1).findViewById(R.id.addFAB).performClick();
        AlertDialog d = appDialog(main, "addExerciseDialog");
        type(d, R.id.name, name);
        // With -1, setSelection is skipped and the spinner stays as the dialog opened it, which is
        // what produces "Select a type" in the duplicate test.
        if (type >= 0) ((Spinner) d.findViewById(R.id.type)).setSelection(type);
        if (newCategory != null) {
            // The add button is pressed before the category name is typed, so the new category
            // goes in with the same save.
            d.findViewById(R.id.add).performClick();
            type(d, R.id.categoryName, newCategory);
        }
        save(d);
        return d;
    }
}
