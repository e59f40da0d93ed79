/*
 * Static steps shared by the Robolectric screen tests: build an activity and let it load, find the
 * dialog a fragment shows, press dialog buttons and list rows, and read or write the app's SQLite
 * database through MySQLiteHelper. Almost every step ends with settle(), so any work the step
 * queued has run before the caller asserts.
 */
package com.melsavik.workoutlog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Steps shared by the exercise, category and routine tests: drive the screens, read the database. */
final class Screens {

    /** Lets filter threads and the main looper (with a little clock for layout frames) run out. */
    static void settle() {
        // Three passes, because work run on one looper can post more work to another, which a
        // single pass could leave pending.
        for (int i = 0; i < 3; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                try {
                    // Only the main looper's clock moves on, by 20 ms, so posts delayed to a later
                    // frame also run; the other loopers run just what is already due. Exceptions
                    // from idling one looper are swallowed so the rest still get their turn.
                    if (l == Looper.getMainLooper()) shadowOf(l).idleFor(Duration.ofMillis(20));
                    else shadowOf(l).idle();
                } catch (RuntimeException quit) { }
            }
        }
    }

    /** MainActivity as launched, on tab 1 (exercises), 2 (categories) or 3 (routines). */
    static MainActivity main(int tab) {
        // Settles before choosing the tab so the pager's fragments exist to select.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        m.tabLayout.getTabAt(tab).select();
        settle();
        return m;
    }

    static View tab(MainActivity m, int tab) {
        // Root view of the fragment the pager currently holds at that page.
        return m.mSectionsPagerAdapter.getActiveFragment(m.mViewPager, tab).getView();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return a;
    }

    /** The dialog of an android.app.DialogFragment shown under tag. */
    static AlertDialog appDialog(Activity a, String tag) {
        settle();
        // Looks the tag up in the framework fragment manager, not the androidx one; a tag that
        // isn't shown there gives null and fails the call.
        return (AlertDialog) ((android.app.DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Rebuilds the screen as a rotation does; true when the dialog shown under tag is gone. */
    static boolean rotateClosesDialog(ActivityController<? extends Activity> screen, String tag) {
        settle();
        // Fails fast when the dialog was never shown, so a missing dialog cannot pass as one
        // closed by rotation.
        if (screen.get().getFragmentManager().findFragmentByTag(tag) == null) throw new AssertionError(tag + " not shown");
        screen.recreate();
        settle();
        return screen.get().getFragmentManager().findFragmentByTag(tag) == null;
    }

    /** The dialog of an androidx DialogFragment shown under tag. */
    static AlertDialog xDialog(FragmentActivity a, String tag) {
        settle();
        // Same lookup as appDialog, but in the androidx support fragment manager.
        return (AlertDialog) ((androidx.fragment.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static String error(Dialog d) {
        return ((TextView) d.findViewById(R.id.errorText)).getText().toString();
    }

    static String error(Activity a) {
        return ((TextView) a.findViewById(R.id.errorText)).getText().toString();
    }

    /**
     * Clicks one dialog button, such as DialogInterface.BUTTON_POSITIVE, and settles.
     */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        settle();
    }

    static void save(AlertDialog d) {
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks row pos of an options dialog (a ListView set as the dialog's view). */
    static void option(Dialog d, int pos) {
        // The dialog's list is found by a depth-first search from the window's decor view.
        ListView lv = find(d.getWindow().getDecorView());
        // The row view is built fresh from the adapter, and pos is passed as both position and id.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        settle();
    }

    /**
     * Returns the first ListView met depth-first, or null when the tree holds none.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView lv = find(((ViewGroup) v).getChildAt(i));
                if (lv != null) return lv;
            }
        }
        return null;
    }

    static void clickRow(ListView lv, int pos) {
        // The shadow runs the list's item click listener for that position.
        shadowOf(lv).performItemClick(pos);
        settle();
    }

    static void longClickRow(ListView lv, int pos) {
        // getChildAt(pos) is a laid-out child, so it is row pos only when the list shows its rows
        // from row 0.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, pos);
        settle();
    }

    /** The names a list shows, in order. */
    static List<String> rows(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            // Array items show their first element; any other item shows its toString().
            names.add(item instanceof String[] ? ((String[]) item)[0] : item.toString());
        }
        return names;
    }

    /** Rows of a query on the app's database, columns joined with "|". */
    static List<String> query(String sql, String... args) {
        // Each call opens its own helper and closes it once the rows are read.
        MySQLiteHelper helper = new MySQLiteHelper(RuntimeEnvironment.getApplication());
        Cursor c = helper.getReadableDatabase().rawQuery(sql, args);
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            // Columns are joined with '|', so weight 100 and rep 10 read back as "100|10".
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) row.append('|').append(c.getString(i));
            out.add(row.toString());
        }
        c.close();
        helper.close();
        return out;
    }

    static void exec(String sql, Object... args) {
        MySQLiteHelper helper = new MySQLiteHelper(RuntimeEnvironment.getApplication());
        // args are bound in order to the ? placeholders of sql.
        helper.getWritableDatabase().execSQL(sql, args);
        helper.close();
    }
}
