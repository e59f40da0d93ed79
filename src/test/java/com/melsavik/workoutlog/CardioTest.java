/*
 * Drives CardioActivity, its edit screen, the stopwatch service and the cardio graph default in
 * Settings under Robolectric, checking the cardio rows written to the database. setUp inserts a
 * Running exercise of type cardio and keeps its row id, which open passes in the intent along with
 * the name. Tests enter data through the New tab with log, read the History tab through history
 * and relayout, and use the long-press menus through chooseOption. cardioRows joins workouts to
 * cardio by date_id and orders by date, so assertions list entries oldest first.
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
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CardioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Row id of the Running exercise as a string, set again in every setUp.
     */
    private String exerciseId;

    @Before
    public void setUp() {
        // AsyncTasks run their background part at once; their results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted up front so the stopwatch notification can be posted and then read back in
        // stopwatchRunsAndStops.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ContentValues v = new ContentValues();
        v.put("exercise", "Running");
        v.put("type", "cardio");
        // insert returns the new row id as a long. It is kept as a string because open puts it
        // into the intent as a string extra.
        exerciseId = String.valueOf(new MySQLiteHelper(app).getWritableDatabase().insert("exercises", null, v));
    }

    static void idle() {
        // Runs everything queued on the paused main looper that is due now, without moving the
        // clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first ListView found, or null when the tree holds none;
     * the options dialog nests its list inside layout views.
     */
    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over month and year boundaries, so going back 3 days from the 1st
        // lands in the previous month, just as pickDate does.
        c.add(Calendar.DATE, -days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
    }

    /** Clicks the date row of a form and picks the day `days` ago in the date picker dialog. */
    static void pickDate(View dateLayout, int days) {
        dateLayout.performClick();
        idle();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        // updateDate takes a zero-based month, which Calendar.MONTH already is, so no adjustment
        // is needed.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks an entry of the options menu that a long press on a history row opened. */
    static void chooseOption(View row, int option) {
        // The position doubles as the item id in performItemClick. In these tests, option 1 edits
        // the entry and option 2 deletes it.
        row.performLongClick();
        idle();
        ListView options = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        options.performItemClick(null, option, option);
        idle();
    }

    static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        // Opens a new helper on the same application database the activity writes to;
        // try-with-resources closes the cursor.
        try (Cursor c = new MySQLiteHelper(app).getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // From the second column on, a SQL NULL comes back from getString as null and
                // append writes it as the word null. A missing distance therefore shows as |null|,
                // while an empty comment stays an empty field.
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++) row.append('|').append(c.getString(i));
                out.add(row.toString());
            }
        }
        return out;
    }

    private List<String> cardioRows() {
        return rows("SELECT a.date, b.time, b.distance, a.comment FROM workouts a JOIN cardio b"
                + " ON a.id = b.date_id ORDER BY a.date");
    }

    private CardioActivity open() {
        // The id and name extras carry the exercise inserted by setUp.
        Intent intent = new Intent(app, CardioActivity.class).putExtra("id", exerciseId).putExtra("name", "Running");
        CardioActivity activity = Robolectric.buildActivity(CardioActivity.class, intent).setup().get();
        // idle runs the work that setup posted to the looper before any test looks at the pages.
        idle();
        return activity;
    }

    private static View page(CardioActivity a, int position) {
        // A page exists only once its fragment has a view, so tests switch the pager to a page and
        // idle before calling this.
        return a.mSectionsPagerAdapter.getFragment(position).getView();
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Logs one entry through the New tab, on the day picked `days` ago. */
    private CardioActivity log(int days, String hour, String min, String sec, String distance) {
        CardioActivity a = open();
        View form = page(a, 0);
        // Empty strings leave a field blank: log(1, "1", "", "7", "") gives time 01:00:07 and no
        // distance.
        type(form, R.id.cardioTimeHour, hour);
        type(form, R.id.cardioTimeMinute, min);
        type(form, R.id.cardioTimeSecond, sec);
        type(form, R.id.cardioDistance, distance);
        pickDate(form.findViewById(R.id.dateLayout), days);
        // Saving finishes the activity with RESULT_OK and the update extra, so each log opens a
        // new activity.
        a.findViewById(R.id.saveFAB).performClick();
        idle();
        return a;
    }

    private static RecyclerView history(CardioActivity a) {
        // Index 1 is the History page; switching to it first makes the pager create it.
        a.mViewPager.setCurrentItem(1);
        idle();
        return relayout(page(a, 1).findViewById(R.id.listview));
    }

    /** Lays the list out so that its rows exist as child views. */
    static RecyclerView relayout(RecyclerView list) {
        // EXACTLY specs give the list a fixed 1000 by 2000 size whatever its parent, which is room
        // for the few rows these tests make. Call it again after the data changes, as the edit
        // test does, to see rebound rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** The stream that the next image inserted into the media store is written to. */
    static ByteArrayOutputStream shareTarget(Activity a) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The test's first insert into the media store gets id 1.
        shadowOf(a.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), image);
        return image;
    }

    @Test
    public void logsTwoEntriesOnThePickedDays() {
        // Minutes and distance only, stored as 00:30:00 with distance 5 and an empty comment.
        CardioActivity first = log(3, "", "30", "", "5");
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertTrue(shadowOf(first).getResultIntent().getBooleanExtra("update", false));
        // Hours and seconds with minutes left blank are zero-padded to 01:00:07, and the blank
        // distance is stored as NULL.
        log(1, "1", "", "7", "");

        // ORDER BY a.date puts the entry from three days ago before yesterday's.
        assertEquals(List.of(daysAgo(3) + "|00:30:00|5|", daysAgo(1) + "|01:00:07|null|"), cardioRows());
    }

    @Test
    public void stopwatchRunsAndStops() {
        StopWatchService service = Robolectric.buildService(StopWatchService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        ComponentName component = new ComponentName(app, StopWatchService.class);
        // Registering the binder from service.onBind means the activity's bindService reaches this
        // same service instance.
        shadowApp.setComponentNameAndServiceForBindService(component, service.onBind(null));
        CardioActivity a = open();

        a.findViewById(R.id.startstopStopwatch).performClick();
        idle();
        // Robolectric only records startService, so onStartCommand is called by hand to actually
        // start the stopwatch.
        Intent start = shadowApp.getNextStartedService();
        assertEquals(component, start.getComponent());
        service.onStartCommand(start, 0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = component;
        // Makes ActivityManager list the service as running, the state a real started service
        // would be in.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // 3100 ms moves the paused clock past the three-second mark without reaching four, so the
        // display must read 00:00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));

        TextView shown = a.findViewById(R.id.stopwatchText);
        assertEquals("00:00:03", shown.getText().toString());
        // The notification names the exercise the stopwatch runs for.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Running 00:00:03", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        a.findViewById(R.id.startstopStopwatch).performClick();
        idle();
        // The stop is also only recorded; the test checks that it targeted the same component.
        assertEquals(component, shadowApp.getNextStoppedService().getComponent());
        // Two more seconds pass after the stop, and the shown time must not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("00:00:03", shown.getText().toString());
    }

    @Test
    public void editsOneEntryAndDeletesTheOther() {
        log(3, "", "30", "", "5");
        log(1, "", "20", "", "3");
        // A new activity, because each log call finished its own.
        CardioActivity a = open();
        RecyclerView list = history(a);
        assertEquals(2, list.getAdapter().getItemCount());

        // Newest first: row 0 is the entry of yesterday. Edit it.
        chooseOption(list.getChildAt(0), 1);
        // Edit starts CardioEditActivity for a result, and the editor is built from that intent so
        // it works on the chosen entry.
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        CardioEditActivity editor = Robolectric.buildActivity(CardioEditActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.cardioDistance)).setText("6.5");
        ((EditText) editor.findViewById(R.id.notes)).setText("windy");
        editor.findViewById(R.id.saveFAB).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // The result is handed back with the original request intent, so the request code matches.
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();
        // Laid out again so the rebound row shows the new distance.
        relayout(list);
        assertEquals("6.5", ((TextView) list.getChildAt(0).findViewById(R.id.cardioDistance)).getText().toString());

        // Row 1, the older entry, is deleted after confirming.
        chooseOption(list.getChildAt(1), 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Both the adapter and the table lose the older entry.
        assertEquals(1, list.getAdapter().getItemCount());
        // The kept entry carries the edit: distance 6.5 and comment windy, with its time
        // unchanged.
        assertEquals(List.of(daysAgo(1) + "|00:20:00|6.5|windy"), cardioRows());
    }

    @Test
    public void graphShowsTheEntriesAndSharesTheImage() {
        log(3, "", "30", "", "5");
        log(1, "", "20", "", "3");
        CardioActivity a = open();
        // Index 2 is the graph page.
        a.mViewPager.setCurrentItem(2);
        idle();

        LinearLayout graph = page(a, 2).findViewById(R.id.graph1);
        // The graph is added into the graph1 container as its first child.
        assertTrue(graph.getChildAt(0) instanceof GraphView);

        // Sharing needs plotted data; with none it shows an error banner instead.
        ByteArrayOutputStream image = shareTarget(a);
        shadowOf(a).clickMenuItem(R.id.action_share);
        // The ACTION_SEND intent travels inside the started intent's EXTRA_INTENT, so it is
        // unwrapped before checking.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is media store image 1, the URI shareTarget registered, so the graph
        // image bytes land in image.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(image.size() > 0);
    }

    @Test
    public void graphOpensOnTheDefaultChosenInSettings() {
        // Settings is built on its own. The choice it saves is what the graph page of a later
        // CardioActivity starts on.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.defaultCardioGraphLayout).performClick();
        idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) chooser.findViewById(R.id.graphType)).setSelection(1);
        idle();
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Distance", ((TextView) settings.findViewById(R.id.defaultCardioGraph)).getText().toString());

        CardioActivity a = open();
        a.mViewPager.setCurrentItem(2);
        idle();
        // A newly opened activity's graph page starts on the saved choice.
        assertEquals("Distance", ((Spinner) page(a, 2).findViewById(R.id.graphType)).getSelectedItem());
    }

    @Test
    public void formWithNothingUsableSavesNothing() {
        // Empty fields, and a distance or calories of only ".", count as no data.
        CardioActivity a = open();
        // A lone dot is not a number, and with nothing else filled the form is refused.
        type(page(a, 0), R.id.cardioDistance, ".");
        type(page(a, 0), R.id.cardioCalories, ".");
        a.findViewById(R.id.saveFAB).performClick();
        idle();

        assertFalse(a.isFinishing());
        assertEquals("Complete at least one field", ((TextView) page(a, 0).findViewById(R.id.errorText)).getText().toString());
        assertEquals(List.of(), cardioRows());

        // A heart rate too long to be a number is no data either.
        type(page(a, 0), R.id.cardioHeart, "99999999999");
        a.findViewById(R.id.saveFAB).performClick();
        idle();
        assertEquals("Complete at least one field", ((TextView) page(a, 0).findViewById(R.id.errorText)).getText().toString());
        assertEquals(List.of(), cardioRows());
        // Cleared again so the heart rate cannot count toward the next save.
        type(page(a, 0), R.id.cardioHeart, "");

        // With a time beside it, the lone "." distance is left out of the saved row.
        type(page(a, 0), R.id.cardioTimeSecond, "45");
        a.findViewById(R.id.saveFAB).performClick();
        idle();
        // No date was picked, so the entry lands on today, daysAgo(0), and 45 seconds alone gives
        // 00:00:45.
        assertEquals(List.of(daysAgo(0) + "|00:00:45|null|"), cardioRows());
    }

    @Test
    public void editClearedOfAllValuesIsRefusedAndEmptyValuesAreStoredBlank() {
        // Logged two days ago with 30 minutes and distance 5.
        log(2, "", "30", "", "5");
        CardioActivity a = open();
        chooseOption(history(a).getChildAt(0), 1);
        CardioEditActivity editor = Robolectric.buildActivity(CardioEditActivity.class,
                shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) editor.findViewById(R.id.cardioTimeMinute)).setText("");
        ((EditText) editor.findViewById(R.id.cardioDistance)).setText("");
        // The only two values were cleared, so the save is refused and the stored row stays as it
        // was.
        editor.findViewById(R.id.saveFAB).performClick();
        idle();
        assertFalse(editor.isFinishing());
        assertEquals("Complete at least one field", ((TextView) editor.findViewById(R.id.errorText)).getText().toString());
        assertEquals(List.of(daysAgo(2) + "|00:30:00|5|"), cardioRows());

        ((EditText) editor.findViewById(R.id.cardioTimeSecond)).setText("9");
        // Seconds alone make the edit valid. The cleared distance is then stored empty rather than
        // NULL, unlike a blank distance on a new entry.
        editor.findViewById(R.id.saveFAB).performClick();
        idle();
        assertEquals(List.of(daysAgo(2) + "|00:00:09||"), cardioRows());
    }

    @Test
    public void stopwatchBarFollowsTheStopwatchSettingOnReturnFromSettings() {
        CardioActivity a = open();
        // Settings is started for a result. The preferences are written directly, as if changed on
        // that screen, before the result is returned.
        shadowOf(a).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        Preferences prefs = new Preferences(app);
        prefs.setShowStopWatch(false);
        prefs.setShowTimer(true);
        // An empty result is enough. The bar is already hidden right after receiveResult, with no
        // idle, so the preference is applied at once on return.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, new Intent());
        assertEquals(View.GONE, a.findViewById(R.id.stopwatchContainer).getVisibility());
    }
}
