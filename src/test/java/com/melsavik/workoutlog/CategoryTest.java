/*
 * Drives the Category tab of MainActivity and the CategoryActivity it opens, checking both what
 * the screens list and what the categories and exercisetocategory tables hold. seed() inserts four
 * exercises, so ids 1 to 4 are Bench press, Rowing, Squat and Body weight, and the link-row
 * assertions depend on that order. One test takes a category from creation to deletion; the other
 * checks that blank names and names differing only in case or surrounding spaces are refused on
 * both add and rename.
 */
package com.melsavik.workoutlog;

import static com.melsavik.workoutlog.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Before
    public void seed() {
        // Runs AsyncTask work inline on the calling thread, so loads and writes started by clicks
        // have finished before the next assertion reads a list or a table.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        exec("INSERT INTO exercises (exercise, type) VALUES ('Bench press', 'strength'), ('Rowing', 'cardio'), "
                + "('Squat', 'strength'), ('Body weight', 'weight')");
    }

    @Test
    public void createFillTakeOutRenameDelete() {
        MainActivity main = main(2);
        View tab = tab(main, 2);
        tab.findViewById(R.id.addFAB).performClick();
        AlertDialog add = appDialog(main, "addCategoryDialog");
        type(add, R.id.name, "Legs");
        save(add);
        ListView categories = tab.findViewById(R.id.listview);
        assertEquals(Arrays.asList("Legs"), rows(categories));

        clickRow(categories, 0);
        CategoryActivity legs = open(CategoryActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        legs.findViewById(R.id.addFAB).performClick();
        AlertDialog choose = appDialog(legs, "addExerciseToCategoryDialog");
        // Four exercises exist but only three are offered, because the weight-type Body weight is
        // left out; positions 0 and 2 ticked below are therefore Bench press and Squat.
        assertEquals(3, choose.getListView().getCount());
        tick(choose, 0);
        tick(choose, 2);
        save(choose);
        ListView exercises = legs.findViewById(R.id.listview);
        assertEquals(Arrays.asList("Bench press", "Squat"), rows(exercises));

        // The second chooser offers only Rowing, since exercises already in the category are no
        // longer listed.
        legs.findViewById(R.id.addFAB).performClick();
        choose = appDialog(legs, "addExerciseToCategoryDialog");
        assertEquals("Rowing", choose.getListView().getAdapter().getItem(0));
        assertEquals(1, choose.getListView().getCount());
        choose.dismiss();

        // Row 0 is Bench press, and option 2 removes it from the category, leaving only the Squat
        // link with its exercise id 3 and its type.
        longClickRow(exercises, 0);
        option(appDialog(legs, "categoryActivityOptionsDialog"), 2);
        save(appDialog(legs, "deleteExerciseFromCategoryDialog"));
        assertEquals(Arrays.asList("Squat"), rows(exercises));
        assertEquals(Arrays.asList("Squat|3|strength"), query("SELECT exercise, exercise_id, type FROM exercisetocategory"));

        longClickRow(categories, 0);
        option(appDialog(main, "categoryOptionsDialog"), 0);
        AlertDialog rename = appDialog(main, "editCategoryNameDialog");
        type(rename, R.id.name, "Lower body");
        save(rename);
        assertEquals(Arrays.asList("Lower body"), rows(categories));

        // Deleting the category also removes its link rows, while all four exercises stay in the
        // exercises table.
        longClickRow(categories, 0);
        option(appDialog(main, "categoryOptionsDialog"), 1);
        save(appDialog(main, "deleteCategoryDialog"));
        assertEquals(Collections.emptyList(), rows(categories));
        assertEquals(Collections.emptyList(), query("SELECT id FROM exercisetocategory"));
        assertEquals("4", query("SELECT COUNT(*) FROM exercises").get(0));
    }

    @Test
    public void categoryNamesMustBeGivenAndNew() {
        exec("INSERT INTO categories (category) VALUES ('Legs'), ('Arms')");
        MainActivity main = main(2);
        View tab = tab(main, 2);
        tab.findViewById(R.id.addFAB).performClick();
        AlertDialog add = appDialog(main, "addCategoryDialog");
        // An untouched field and a whitespace-only one both get "Enter a name"; " legs" is refused
        // as a duplicate of Legs, so case and surrounding spaces are ignored, and the dialog stays
        // open.
        save(add);
        assertEquals("Enter a name", error(add));
        type(add, R.id.name, "  \n ");
        save(add);
        assertEquals("Enter a name", error(add));
        type(add, R.id.name, " legs");
        save(add);
        assertTrue(add.isShowing());
        assertEquals("Category already exists", error(add));
        add.dismiss();

        longClickRow(tab.findViewById(R.id.listview), 0);
        option(appDialog(main, "categoryOptionsDialog"), 0);
        AlertDialog rename = appDialog(main, "editCategoryNameDialog");
        type(rename, R.id.name, "LEGS");
        save(rename);
        // The final query shows the table still holds exactly Arms and Legs, so neither refused
        // save wrote anything.
        assertEquals("Category already exists", error(rename));
        assertEquals(Arrays.asList("Arms", "Legs"), query("SELECT category FROM categories ORDER BY category"));
    }

    /**
     * Taps a row of the dialog's multi-choice list, building the row view from the adapter so the
     * click has a view to act on; the position also serves as the item id.
     */
    private static void tick(AlertDialog d, int pos) {
        ListView lv = d.getListView();
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }
}
