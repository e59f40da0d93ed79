/*
 * Tests backup and restore through MainActivity's Import/Export option on the Tools tab. setUp
 * seeds one Bench exercise with a workout and two sets, and each test starts MainActivity, picks
 * nested options with choose, confirms dialogs with confirm and answers document pickers with
 * pick. bench is the check throughout: Bench|2 means the exercise and both sets are present, and
 * an empty list means they are gone. Local jobs read and write content URIs registered on the
 * shadow content resolver. Cloud jobs go through the ApiStandIn on port 8089 as the user set by
 * login.
 */
package com.melsavik.workoutlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ApiStandIn api;
    /**
     * Set by start(); every helper that reads it needs start to have run first.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        api = ApiStandIn.start(8089);
        // AsyncTasks run at once; their onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Fixed ids tie the rows together: workout 1 points to exercise 7 and both reps point to
        // workout 1, so bench counts two sets.
        Screens.exec("insert into exercises(id, exercise, type) values (7, 'Bench', 'strength')");
        Screens.exec("insert into workouts(id, date, time, exercise_id, exercise, type) values (1, '2024-03-05', '08:00', 7, 'Bench', 'strength')");
        // The weights 100.5 and 110 let the CSV test check number formatting: one keeps its
        // decimal and the other is written without one.
        Screens.exec("insert into reps(date_id, weight, rep) values (1, 100.5, 5), (1, 110, 3)");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private void start() {
        // setup takes the activity through create, start and resume, so startup work such as the
        // upgrade backup in the last test happens here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle();
    }

    /** The Bench exercise with its number of logged sets, if it is there. */
    private static List<String> bench() {
        // Inner joins drop the exercise once it has no sets, so a deleted exercise gives an empty
        // list rather than Bench|0. As the assertions show, each row comes back as its columns
        // joined by |.
        return Screens.query("select e.exercise, count(r.id) from exercises e join workouts w on w.exercise_id = e.id"
                + " join reps r on r.date_id = w.id where e.exercise = 'Bench' group by e.id");
    }

    private void deleteBench() {
        // The dialog asks for confirmation. The check afterwards makes sure the history is really
        // gone before any restore is tried.
        DeleteExerciseDialog.newInstance("Bench").show(activity.getFragmentManager(), "delete");
        confirm();
        assertEquals(List.of(), bench());
    }

    private void login(String user) {
        // Sets the user and marks them logged in directly, skipping the account screens, so cloud
        // jobs run as that user.
        Preferences prefs = new Preferences(activity);
        prefs.setUser(user);
        prefs.login();
    }

    /** Opens Import/Export from the Tools tab and picks the given rows of the nested option lists. */
    private void choose(int... rows) {
        // Index 4 is the Tools tab. Selecting it and settling lets its fragment exist before its
        // importExport view is looked up.
        activity.tabLayout.getTabAt(4).select();
        Screens.settle();
        Screens.tab(activity, 4).findViewById(R.id.importExport).performClick();
        Screens.settle();
        // The first row picks the job and the second the place, as the tests use them: 0 import, 1
        // export, 2 CSV, then 0 a document and 1 the cloud. So choose(1, 0) is a local export.
        for (int row : rows) Screens.option(ShadowDialog.getLatestDialog(), row);
    }

    private static void confirm() {
        Screens.settle();
        // Settling first lets any dialog shown by work still queued on the looper become the
        // latest before its button is pressed.
        Screens.save((AlertDialog) ShadowDialog.getLatestDialog());
    }

    /** Answers the document picker the app opened, expecting the given action and request. */
    private void pick(String action, int request, Uri uri) {
        // The action and request code tell which job asked, as the tests expect them: 1100 with
        // ACTION_CREATE_DOCUMENT for a local backup, 1200 with ACTION_OPEN_DOCUMENT for a restore,
        // 1300 for CSV.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        assertEquals(request, asked.requestCode);
        // The chosen document comes back as the result's data URI, the form in which a picker
        // returns it.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Screens.settle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void localBackupRestoresADeletedExerciseAndItsHistory() {
        start();
        Uri doc = Uri.parse("content://docs/workoutlog.bak");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The export writes into saved when the app opens doc, so the same bytes can be fed back
        // for the restore.
        shadowOf(ctx.getContentResolver()).registerOutputStream(doc, saved);
        choose(1, 0);
        pick(Intent.ACTION_CREATE_DOCUMENT, 1100, doc);
        assertEquals("Export successful.", toast());

        deleteBench();
        // After the deletion, those bytes become what opening doc reads, which completes the round
        // trip.
        shadowOf(ctx.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(saved.toByteArray()));
        choose(0, 0);
        // A restore asks for confirmation before the picker opens, so confirm comes before pick
        // here.
        confirm();
        pick(Intent.ACTION_OPEN_DOCUMENT, 1200, doc);
        assertEquals("Import successful.", toast());
        assertEquals(List.of("Bench|2"), bench());
    }

    @Test
    public void restoringAFileThatIsNotADatabaseIsRefusedAndKeepsTheData() {
        start();
        Uri doc = Uri.parse("content://docs/notes.bak");
        // Plain text where a database is expected; the import must fail and leave the seeded data
        // as it was.
        shadowOf(ctx.getContentResolver()).registerInputStream(doc,
                new ByteArrayInputStream("these are not the droids".getBytes(StandardCharsets.UTF_8)));
        choose(0, 0);
        confirm();
        pick(Intent.ACTION_OPEN_DOCUMENT, 1200, doc);
        // Passing the toast as the assertion message shows the actual text if the prefix check
        // fails.
        assertTrue(toast(), toast().startsWith("Import failed."));
        assertEquals(List.of("Bench|2"), bench());
    }

    @Test
    public void cloudBackupRestoresTheUsersDatabase() {
        start();
        login("ann");
        choose(1, 1);
        confirm();
        assertEquals("Export successful.", toast());
        // The upload is the raw database file, which begins with the SQLite header text.
        // ISO-8859-1 maps each byte to one char, so the header survives decoding.
        assertTrue(new String(api.backupFor("ann"), StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));

        deleteBench();
        choose(0, 1);
        confirm();
        assertEquals("Import successful.", toast());
        assertEquals(List.of("Bench|2"), bench());
    }

    @Test
    public void cloudRestoreWithoutABackupOrServerFailsAndKeepsTheData() {
        start();
        login("bob");
        // User bob has no backup on the server, so the cloud restore fails and the seeded data
        // stays.
        choose(0, 1);
        confirm();
        assertEquals("Import failed. Please try again.", toast());
        assertEquals(List.of("Bench|2"), bench());

        // With the server stopped, cloud export and CSV both fail. The CSV job needs no confirm,
        // as its missing confirm() call shows.
        api.stop();
        choose(1, 1);
        confirm();
        assertEquals("Export failed. Please try again.", toast());
        choose(2, 1);
        assertEquals("Export failed. Please try again.", toast());
    }

    @Test
    public void cloudJobsAskForALoginFirst() {
        start();
        choose(0, 1);
        // While logged out, each cloud job starts a login screen for a result with its own code:
        // 400 for restore, 300 for backup, 500 for CSV.
        assertEquals(400, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        choose(1, 1);
        assertEquals(300, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        choose(2, 1);
        assertEquals(500, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void csvExportsToADocumentAndToTheCloud() throws Exception {
        start();
        // A file URI under the cache dir lets the app write the CSV and the test read it back with
        // Files.
        File csv = new File(ctx.getCacheDir(), "workoutlog.csv");
        choose(2, 0);
        pick(Intent.ACTION_CREATE_DOCUMENT, 1300, Uri.fromFile(csv));
        assertEquals("File exported.", toast());
        String local = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        // Values are quoted and rows end in a newline; 100.5 keeps its decimal, while 110 is
        // written without one.
        assertTrue(local, local.contains("\"Bench\",\"5\",\"100.5\",\"\"\n"));
        assertTrue(local, local.contains("\"Bench\",\"3\",\"110\"\n"));

        login("ann");
        choose(2, 1);
        assertEquals("File exported.", toast());
        // The cloud copy must be exactly the same text as the local file.
        assertEquals(local, new String(api.csvFor("ann"), StandardCharsets.UTF_8));
    }

    @Test
    public void updateBacksUpFirstAndTheFileChooserRestoresThatBackup() {
        Preferences prefs = new Preferences(ctx);
        // The new flag plus a stored older app version make startup treat this run as an upgrade,
        // which the test expects to write a backup first.
        prefs.setNew();
        prefs.setAppVersion(3.3f);
        start();
        // The upgrade backup lands in the app's external files dir under
        // workoutlog/workoutlog.bak.
        File bak = new File(ctx.getExternalFilesDir(null), "workoutlog/workoutlog.bak");
        assertTrue(bak.exists());

        deleteBench();
        // Answers permission request 20 as granted by hand; the activity then starts FileChooser
        // for a result.
        activity.onRequestPermissionsResult(20, new String[]{"storage"}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, asked.intent).setup().get();
        // The chooser's list is the first child of its content view. Clicking row 1 is expected to
        // finish it with a file as its result.
        Screens.clickRow((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0), 1);
        assertTrue(chooser.isFinishing());
        // Passes the chooser's result back to MainActivity, which then asks to confirm the
        // restore.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        confirm();
        assertEquals("Import successful.", toast());
        assertEquals(List.of("Bench|2"), bench());
    }
}
