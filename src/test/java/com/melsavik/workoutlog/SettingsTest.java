/*
 * Robolectric tests that change Settings rows through their list dialogs and then check two
 * things: the value stored in Preferences, and what a screen opened later shows, such as theme
 * colours, the weight hint, the graph start date, the weight step and the calendar's first
 * weekday. The row helper clicks a row and finds the dialog it shows by tag, pick chooses an item,
 * and back sends the back key and returns the result intent Settings leaves for its caller. The
 * Monday test runs the full path from MainActivity's drawer to Settings and back, so that
 * MainActivity reloads the setting on return.
 */
package com.melsavik.workoutlog;

import static com.melsavik.workoutlog.Screens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Reads the same stored preferences the screens write, so asserts see what Settings saved.
     */
    private final Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());

    private static Settings open() {
        return Screens.open(Settings.class, new Intent());
    }

    /** Clicks a Settings row and returns the list dialog it shows under tag. */
    private static AlertDialog row(Settings s, int rowId, String tag) {
        // Clicks the row and fetches the dialog of the framework DialogFragment shown under tag.
        s.findViewById(rowId).performClick();
        return Screens.appDialog(s, tag);
    }

    private static void pick(AlertDialog d, int which) {
        // Clicks the dialog list's item directly, with no row view, using which as both position
        // and id.
        d.getListView().performItemClick(null, which, which);
        settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int textColour(Activity a) {
        // Resolves apptextColor in the activity's theme and returns its colour resource,
        // R.color.textLight or R.color.textDark, telling which theme was applied.
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.apptextColor, v, true);
        return v.resourceId;
    }

    private static Intent back(Settings s) {
        // Sends back to Settings and returns the result intent it set for its caller.
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return shadowOf(s).getResultIntent();
    }

    @Test
    public void lightThemeReachesLaterScreensAndDarkAgainUndoesTheChange() {
        // An intent of our own, which Robolectric keeps across recreate() as Android does.
        ActivityController<Settings> c = Robolectric.buildActivity(Settings.class,
                new Intent(RuntimeEnvironment.getApplication(), Settings.class)).setup();
        // Item 1 of the theme list is Light.
        pick(row(c.get(), R.id.themeLayout, "settingsThemeDialog"), 1);
        assertEquals("Light", prefs.getCurrentAppTheme());
        Settings light = c.get();
        assertEquals("Light", text(light, R.id.theme));
        // A WeightActivity opened after the change draws with the light text colour.
        assertEquals(R.color.textLight, textColour(Screens.open(WeightActivity.class, new Intent())));
        // Settings recreated itself in Light and will tell its caller to restyle.
        assertTrue(light.getIntent().getBooleanExtra("themeChange", false));

        // Item 2 switches to Dark.
        pick(row(light, R.id.themeLayout, "settingsThemeDialog"), 2);
        assertEquals(R.color.textDark, textColour(Screens.open(WeightActivity.class, new Intent())));
        // Back to the theme MainActivity started with: the caller need not restyle.
        assertFalse(back(c.get()).hasExtra("themeChange"));
    }

    @Test
    public void metricUnitsShowOnTheWeightScreenAndImperialReturns() {
        Settings s = open();
        // Item 1 of the units list is Metric; item 0 is Imperial.
        pick(row(s, R.id.unitsLayout, "settingUnitsDialog"), 1);
        assertEquals("Metric", text(s, R.id.unit));
        // The weight field's hint on a newly opened weight screen names kilograms.
        assertEquals("WEIGHT (KG)", ((TextInputLayout) Screens.open(WeightActivity.class, new Intent())
                .findViewById(R.id.weightTextInputLayout)).getHint().toString());

        pick(row(s, R.id.unitsLayout, "settingUnitsDialog"), 0);
        assertEquals("Imperial", text(s, R.id.unit));
        assertTrue(prefs.isStandard() && !prefs.isMetric());
    }

    @Test
    public void graphRangeSetsWhereTheWeightGraphStarts() {
        Settings s = open();
        // Item 0 of the graph range list is 7 days.
        pick(row(s, R.id.defaultGraphRangeLayout, "defaultGraphRangeDialog"), 0);
        assertEquals("7", text(s, R.id.defaultGraphRange));

        // AsyncTask work runs inline so the graph page loads its data before it is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WeightActivity w = Screens.open(WeightActivity.class, new Intent());
        // Page 2 of the weight pager holds the graph; its from field should show today minus 7
        // days in the locale's short date format.
        w.mViewPager.setCurrentItem(2);
        settle();
        java.util.Calendar from = java.util.Calendar.getInstance();
        from.add(java.util.Calendar.DATE, -7);
        assertEquals(android.text.format.DateFormat.getDateFormat(w).format(from.getTime()),
                ((TextView) w.mSectionsPagerAdapter.getFragment(2).getView().findViewById(R.id.from)).getText().toString());
    }

    @Test
    public void tenthsIncrementStepsTheSetEditorsWeightByTenths() {
        Settings s = open();
        // Item 0 of the increment list steps weight by tenths.
        pick(row(s, R.id.weightIncrementLayout, "settingsWeightIncrementDialog"), 0);
        assertEquals("Increment weight by tenths", text(s, R.id.weightIncrement));

        // The smallest intent StrengthEditActivity needs: an id, date, name, empty set list and
        // empty notes.
        Intent edit = new Intent().putExtra("id", "1").putExtra("date", "2024-01-01 10:00")
                .putExtra("name", "Bench").putExtra("sets", new ArrayList<String[]>()).putExtra("notes", "");
        StrengthEditActivity e = Screens.open(StrengthEditActivity.class, edit);
        View plus = e.findViewById(R.id.addWeight);
        // A press held 10 ms and then released counts as one step, taking the empty weight field
        // to 0.1.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("0.1", ((EditText) e.findViewById(R.id.repsWeight)).getText().toString());
    }

    @Test
    public void timerRepeatIsStoredForTheTimer() {
        Settings s = open();
        // Item 2 of the repeat list is 3 rings, stored as a repeat count of 3.
        pick(row(s, R.id.repeatLoyout, "settingsRepeatDialog"), 2);
        assertEquals("3 Rings", text(s, R.id.repeat));
        assertEquals(3, prefs.getNotificationRepeat());
    }

    @Test
    public void prefillTakesTheLastSet() {
        Settings s = open();
        // Clicking the enable row switches prefill on, as the later getPrefillStrength() check
        // expects.
        s.findViewById(R.id.strengthPrefillEnableLayout).performClick();
        // Item 1 picks the last set from the last completed workout, which is stored as
        // getPrefillStrengthPos() false.
        pick(row(s, R.id.strengthPrefillPosLayout, "settingsPrefillDialog"), 1);
        assertEquals("Use last set from last completed workout", text(s, R.id.strengthPrefillPos));
        assertTrue(prefs.getPrefillStrength());
        assertFalse(prefs.getPrefillStrengthPos());
    }

    @Test
    public void mondayStartsTheCalendarWeekAndItsHeaderOnReturn() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get(); // the first run stores the locale's first day
        settle();
        // Tab 4 holds the calendar whose first weekday is checked later.
        m.tabLayout.getTabAt(4).select();
        DrawerLayout drawer = m.findViewById(R.id.drawer_layout);
        // The drawer opens and closes without animation so the settings entry can be clicked at
        // once.
        drawer.openDrawer(GravityCompat.START, false);
        m.findViewById(R.id.settings).performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        Intent shown = shadowOf(m).getNextStartedActivityForResult().intent;
        // MainActivity is paused and stopped as when Settings covers it, and restarted after the
        // result, so it rereads the setting on return.
        c.pause().stop();
        Settings s = Screens.open(Settings.class, shown);
        pick(row(s, R.id.startDayOfWeekLayout, "startDayOfWeekDialog"), 1);
        assertEquals("Monday", text(s, R.id.startDayOfWeek));
        // Back from Settings yields the result intent MainActivity receives for its request.
        shadowOf(m).receiveResult(shown, Activity.RESULT_OK, back(s));
        c.restart().start().resume();
        settle();

        View tools = Screens.tab(m, 4);
        // The first weekday header now reads Mon.
        assertEquals("Mon", ((TextView) ((LinearLayout) tools.findViewById(R.id.weekdays)).getChildAt(0)).getText().toString());
        GridView grid = tools.findViewById(R.id.calendar);
        // Each calendar cell's day view is tagged with its date as yyyy-MM-dd; the first cell must
        // fall on a Monday.
        String firstCell = grid.getAdapter().getView(0, null, grid).findViewById(R.id.day).getTag().toString();
        Calendar day = Calendar.getInstance();
        day.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(firstCell));
        assertEquals(Calendar.MONDAY, day.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void cancelLeavesTheSettingAsItWas() {
        Settings s = open();
        AlertDialog d = row(s, R.id.unitsLayout, "settingUnitsDialog");
        // The negative button closes the dialog without storing a choice, so units stay Imperial.
        Screens.press(d, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(d.isShowing());
        assertEquals("Imperial", text(s, R.id.unit));
        assertTrue(prefs.isStandard());
    }
}
