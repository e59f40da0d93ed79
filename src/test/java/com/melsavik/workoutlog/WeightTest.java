/*
 * Runs the body-weight screens under Robolectric, reusing CardioTest's helpers for dates,
 * settling, history menus, layout and database rows. Each logged entry opens a fresh
 * WeightActivity, types a weight, picks a date and saves. The checks then read the joined workouts
 * and weight tables, and the history and graph pages reached through the activity's pager fields.
 */
package com.melsavik.workoutlog;

import static com.melsavik.workoutlog.CardioTest.chooseOption;
import static com.melsavik.workoutlog.CardioTest.daysAgo;
import static com.melsavik.workoutlog.CardioTest.idle;
import static com.melsavik.workoutlog.CardioTest.pickDate;
import static com.melsavik.workoutlog.CardioTest.relayout;
import static com.melsavik.workoutlog.CardioTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeightTest {

    @Before
    public void setUp() {
        // AsyncTasks run inline, so saves and loads finish before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opened from the Tools tab with no extras. */
    private static WeightActivity open() {
        WeightActivity a = Robolectric.buildActivity(WeightActivity.class).setup().get();
        idle();
        return a;
    }

    private static View page(WeightActivity a, int position) {
        // Reads the page through the activity's own pager adapter: 0 is the form, 1 the history, 2
        // the graph.
        return a.mSectionsPagerAdapter.getFragment(position).getView();
    }

    /**
     * Returns the finishing activity so callers can check its result.
     */
    private static WeightActivity log(int days, String weight) {
        WeightActivity a = open();
        ((EditText) page(a, 0).findViewById(R.id.weight)).setText(weight);
        pickDate(page(a, 0).findViewById(R.id.dateLayout), days);
        a.findViewById(R.id.saveFAB).performClick();
        idle();
        return a;
    }

    private static List<String> weightRows() {
        // Oldest first. The weight reads back as a real, so "81" comes out as "81.0", and an empty
        // comment leaves a trailing "|".
        return rows("SELECT a.date, b.weight, a.comment FROM workouts a JOIN weight b ON a.id = b.date_id ORDER BY a.date");
    }

    private static RecyclerView history(WeightActivity a) {
        a.mViewPager.setCurrentItem(1);
        idle();
        // Laid out so the RecyclerView creates its rows before getChildAt is used.
        return relayout(page(a, 1).findViewById(R.id.listview));
    }

    @Test
    public void logsBodyWeightOnThreeDays() {
        WeightActivity first = log(5, "80.5");
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        log(3, "81");
        log(1, "79.2");

        // The entries are stored under the picked dates, not under today.
        assertEquals(List.of(daysAgo(5) + "|80.5|", daysAgo(3) + "|81.0|", daysAgo(1) + "|79.2|"), weightRows());
    }

    @Test
    public void editsOneEntryAndDeletesAnother() {
        log(5, "80.5");
        log(3, "81");
        log(1, "79.2");
        WeightActivity a = open();
        RecyclerView list = history(a);
        assertEquals(3, list.getAdapter().getItemCount());

        // Newest first: row 0 is yesterday's entry.
        chooseOption(list.getChildAt(0), 0);
        // In this menu Edit is option 0 and Delete is option 1; the editor is built from the
        // recorded intent, since Robolectric does not launch it.
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        WeightEditActivity editor = Robolectric.buildActivity(WeightEditActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.weight)).setText("78.9");
        ((EditText) editor.findViewById(R.id.notes)).setText("after run");
        editor.findViewById(R.id.saveFAB).performClick();
        idle();
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();
        relayout(list);
        assertEquals("78.9", ((TextView) list.getChildAt(0).findViewById(R.id.weight)).getText().toString());
        assertEquals("after run", ((TextView) list.getChildAt(0).findViewById(R.id.notes)).getText().toString());

        // Row 2 is the oldest entry, five days back; the confirmation's positive button deletes
        // it.
        chooseOption(list.getChildAt(2), 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(List.of(daysAgo(3) + "|81.0|", daysAgo(1) + "|78.9|after run"), weightRows());
    }

    @Test
    public void graphShowsTheWeights() {
        log(5, "80.5");
        log(1, "79.2");
        WeightActivity a = open();
        a.mViewPager.setCurrentItem(2);
        idle();

        assertTrue(((LinearLayout) page(a, 2).findViewById(R.id.graph1)).getChildAt(0) instanceof GraphView);
        // Set up before the share click; the stream it returns is checked afterwards for image
        // bytes.
        java.io.ByteArrayOutputStream image = CardioTest.shareTarget(a);
        shadowOf(a).clickMenuItem(R.id.action_share);
        assertTrue(shadowOf(a).getNextStartedActivity().hasExtra(android.content.Intent.EXTRA_INTENT));
        assertTrue(image.size() > 0);
    }

    @Test
    public void emptyDotOrZeroWeightIsRefused() {
        WeightActivity a = open();
        // Empty text, a lone dot and zero are each refused with the same error, and nothing is
        // stored.
        for (String weight : new String[]{"", ".", "0"}) {
            ((EditText) page(a, 0).findViewById(R.id.weight)).setText(weight);
            a.findViewById(R.id.saveFAB).performClick();
            idle();
            assertFalse(a.isFinishing());
            assertEquals("Enter your weight", ((TextView) page(a, 0).findViewById(R.id.errorText)).getText().toString());
        }
        assertEquals(List.of(), weightRows());
    }

    @Test
    public void plusButtonStepsByTenthsWhenSettingsSayTenths() {
        // Increment setting 0 means steps of a tenth.
        new Preferences(RuntimeEnvironment.getApplication()).setWeightIncrements(0);
        WeightActivity a = open();
        View plus = page(a, 0).findViewById(R.id.addWeight);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        // One short press on an empty field gives 0.1.
        assertEquals("0.1", ((EditText) page(a, 0).findViewById(R.id.weight)).getText().toString());
    }
}
