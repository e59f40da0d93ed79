/*
 * Drives the cloud account screens end to end under Robolectric, with the ApiStandIn on port 8089
 * answering the account calls. Each test opens Settings, follows the intents each screen starts
 * through next, fills fields with type, and presses buttons with click. back then hands each
 * finished screen's result to the screen that started it. Every click calls Screens.settle before
 * the test reads the outcome, because AsyncTask results wait on the main looper. The settings
 * field is set only by login and is reused by logOutAndIn, signUp and the tests, so login must run
 * first in any test that uses it.
 */
package com.melsavik.workoutlog;

import static com.melsavik.workoutlog.Screens.error;
import static com.melsavik.workoutlog.Screens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import standin.ApiStandIn;

/** The cloud account screens as Settings opens them, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Built on the same application context the screens use, so the login state and username the
     * screens store can be read back here.
     */
    private final Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
    /**
     * Replaced in every setUp. serverDownFailsEveryAccountCall stops it early and sets it to null,
     * which is why tearDown checks for null.
     */
    private ApiStandIn api;
    /**
     * Assigned only in login(); logOutAndIn, signUp and several tests read it, so they need login
     * to have run earlier in the same test.
     */
    private Settings settings;

    @Before
    public void setUp() {
        // Each test starts its own instance on port 8089 and tearDown stops it, so the port is
        // free for the next test.
        api = ApiStandIn.start(8089);
        // The screens' AsyncTasks run at once; their onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (api != null) api.stop();
    }

    /** The screen that `from` started last, opened with the intent it used. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Consumes the started-for-result intent Robolectric recorded for from, fails unless it
        // targets screen, then opens screen with that same intent so its extras carry over.
        Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return Screens.open(screen, i);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void back(Activity to, Activity done) {
        // Fails the test if done never called finish, since only a finishing screen's result would
        // reach its caller.
        assertTrue(done.isFinishing());
        // receiveResult matches the original request intent to the request code it was started
        // with, then delivers the code and data that done set.
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        settle();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // performClick runs the listener at once; settle follows so that results the click posts
        // to the main looper are handled before the caller asserts.
        a.findViewById(id).performClick();
        settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of whatever dialog opened last, so call it right after the step
     * that shows the expected dialog, or a later dialog gets answered instead.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Settings -> cloud account row -> Login (the row logs out instead while logged in). */
    private Login login() {
        // A new Settings each time; while logged out, clicking the account row starts Login for a
        // result.
        settings = Screens.open(Settings.class, new Intent());
        click(settings, R.id.cloudAccountLayout);
        return next(settings, Login.class);
    }

    /** Logged out again through the same row, then back on Login. */
    private Login logOutAndIn() {
        // The first click logs out and the second, now logged out, starts Login, so this only
        // works when the caller is logged in, as after signUp.
        click(settings, R.id.cloudAccountLayout);
        click(settings, R.id.cloudAccountLayout);
        return next(settings, Login.class);
    }

    private static void logIn(Login l, String name, String password) {
        type(l, R.id.username, name);
        type(l, R.id.password, password);
        // A failed attempt leaves Login open with its message, so the same screen can be retried,
        // as the password test does.
        click(l, R.id.loginLayout);
    }

    /** Login's + -> CreateAccount, filled in and sent. */
    private static CreateAccount create(Login l, String email, String repeat, String name, String password) {
        // The add button starts CreateAccount for a result, so back(l, c) can later return its
        // outcome to Login.
        click(l, R.id.addFAB);
        CreateAccount c = next(l, CreateAccount.class);
        type(c, R.id.email, email);
        type(c, R.id.emailRepeat, repeat);
        type(c, R.id.username, name);
        type(c, R.id.password, password);
        ((CheckBox) c.findViewById(R.id.keeplogged)).setChecked(true);
        // Local field checks run before any server call; either way a refused form leaves the
        // screen open with the text that error reads.
        click(c, R.id.createLayout);
        return c;
    }

    /** Creates the account from Settings and comes back logged in, staying logged in. */
    private void signUp(String name, String password) {
        Login l = login();
        CreateAccount c = create(l, name + "@mail.org", name + "@mail.org", name, password);
        // Order matters: CreateAccount's result goes to Login first, and Login then finishes and
        // passes the login on to Settings. The other way round, back would fail on an unfinished
        // Login.
        back(l, c);
        back(settings, l);
    }

    @Test
    public void createdAccountIsLoggedInStaysSoOverARestartAndItsNameIsThenTaken() {
        signUp("Alice", "secret1");
        // Usernames are stored in lower case: the account created with a capital is found as
        // alice, both on the server and in Preferences.
        assertTrue(api.hasUser("alice"));
        assertEquals("alice", prefs.getUser());
        assertTrue(prefs.getLoggedIn());
        assertEquals("Cloud Account (logged in)", text(settings, R.id.cloudAccountTitle));
        // A new MainActivity plays an app restart; because keep logged in was ticked at creation,
        // the login survives it.
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertTrue(prefs.getLoggedIn());

        // Logs out, reopens Login and tries a second account under the taken name, with a
        // different email and password; the screen stays open with the server's refusal.
        CreateAccount again = create(logOutAndIn(), "b@mail.org", "b@mail.org", "alice", "other12");
        assertFalse(again.isFinishing());
        assertEquals("Username not available", error(again));
    }

    @Test
    public void loginTakesOnlyTheRightPasswordAndSettingsLogsOut() {
        signUp("bobby", "secret1");
        // While logged in, the row click logs out directly without opening a screen, and the
        // stored user becomes an empty string.
        click(settings, R.id.cloudAccountLayout);
        assertFalse(prefs.getLoggedIn());
        assertEquals("", prefs.getUser());
        assertEquals("Cloud Account (logged out)", text(settings, R.id.cloudAccountTitle));

        click(settings, R.id.cloudAccountLayout);
        Login l = next(settings, Login.class);
        // Capitalised name with a wrong password. Casing is not what fails, since the next attempt
        // with the same casing but the right password succeeds.
        logIn(l, "Bobby", "secret2");
        assertFalse(l.isFinishing());
        assertEquals("Invalid username or password", error(l));
        logIn(l, "Bobby", "secret1");
        back(settings, l);
        assertTrue(prefs.getLoggedIn());
        assertEquals("bobby", prefs.getUser());
        // A plain login never sets stay logged in, so the restart below ends the session, unlike
        // in the first test.
        assertFalse(prefs.getStayLoggedIn());
        assertEquals("Cloud Account (logged in)", text(settings, R.id.cloudAccountTitle));
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertFalse(prefs.getLoggedIn());
    }

    @Test
    public void passwordResetIsAskedOfTheServer() {
        signUp("carol", "secret1");
        Login l = logOutAndIn();
        // logOutAndIn leaves the test on a new Login, from which ResetPassword is started for a
        // result.
        click(l, R.id.resetLayout);
        ResetPassword r = next(l, ResetPassword.class);
        // Surrounding spaces and capitals are normalised before the request: " Carol " reaches the
        // server as carol, as resetRequests shows.
        type(r, R.id.username, " Carol ");
        click(r, R.id.resetLayout);
        assertEquals(List.of("carol"), api.resetRequests());
        // The outcome of the reset is shown in a dialog; the screen finishes only once its Ok is
        // pressed.
        ok();
        assertTrue(r.isFinishing());
    }

    @Test
    public void deletedAccountIsGoneOnlyWithItsPasswordAndCanNoLongerLogIn() {
        signUp("dave", "secret1");
        // While logged in, Settings offers account deletion directly, starting DeleteAccount for a
        // result.
        click(settings, R.id.deleteAccountLayout);
        DeleteAccount d = next(settings, DeleteAccount.class);
        type(d, R.id.username, "dave");
        type(d, R.id.password, "secret2");
        click(d, R.id.deleteLayout);
        // Local checks run before the confirmation dialog appears, as the empty-field test shows;
        // with the fields filled, the server is only asked after ok() confirms.
        ok();
        // A wrong password keeps the screen open with the server's message, and the account
        // remains on the server.
        assertEquals("Incorrect password", error(d));
        assertTrue(api.hasUser("dave"));

        // The same screen is reused, with only the password changed before retrying.
        type(d, R.id.password, "secret1");
        click(d, R.id.deleteLayout);
        ok();
        // On success the screen finishes, and once Settings gets its result it shows the user as
        // logged out.
        back(settings, d);
        assertFalse(api.hasUser("dave"));
        assertFalse(prefs.getLoggedIn());
        assertEquals("Cloud Account (logged out)", text(settings, R.id.cloudAccountTitle));

        click(settings, R.id.cloudAccountLayout);
        Login l = next(settings, Login.class);
        // The deletion also holds on the server: the old name and password no longer log in.
        logIn(l, "dave", "secret1");
        assertEquals("Invalid username or password", error(l));
    }

    @Test
    public void serverDownFailsEveryAccountCall() {
        Login l = login();
        // Stopped only after Login is open, so the screens are reached normally. Clearing api
        // stops tearDown from stopping it a second time.
        api.stop();
        api = null;
        logIn(l, "erin", "secret1");
        assertEquals("Connection failed", error(l));
        // All fields are valid, so the message can only come from the failed call, and the screen
        // create returned stays open.
        assertEquals("Connection failed", error(create(l, "e@mail.org", "e@mail.org", "erin", "secret1")));
        click(l, R.id.resetLayout);
        ResetPassword r = next(l, ResetPassword.class);
        type(r, R.id.username, "erin");
        click(r, R.id.resetLayout);
        assertEquals("Connection failed", error(r));
        // Opened directly, because with the server down no login, and so no Settings delete row,
        // is available.
        DeleteAccount d = Screens.open(DeleteAccount.class, new Intent());
        type(d, R.id.username, "erin");
        type(d, R.id.password, "secret1");
        click(d, R.id.deleteLayout);
        // The confirmation is still asked before the call, even though the call then fails.
        ok();
        assertEquals("Connection failed", error(d));
    }

    @Test
    public void emptyOrMalformedFieldsAreRefusedOnTheScreen() {
        Login l = login();
        // Username is checked before password, so an empty pair reports only the missing username.
        logIn(l, "", "");
        assertEquals("Enter a username", error(l));
        logIn(l, "frank", "");
        assertEquals("Enter a password", error(l));

        // Each case breaks one rule while the others pass, which shows the order of the checks:
        // email format, matching repeat, username present, length, no spaces, password present,
        // password length.
        assertEquals("Enter a valid email", error(create(l, "frank.mail.org", "frank.mail.org", "frank", "secret1")));
        assertEquals("Emails don't match", error(create(l, "f@mail.org", "g@mail.org", "frank", "secret1")));
        // A username of a single space counts as empty, not as containing a space, so it is
        // trimmed before the checks.
        assertEquals("Enter a username", error(create(l, "f@mail.org", "f@mail.org", " ", "secret1")));
        // fra has three characters, one short of the minimum four; secr1 below has five, one short
        // of six.
        assertEquals("Username must contain at least four characters", error(create(l, "f@mail.org", "f@mail.org", "fra", "secret1")));
        assertEquals("Username cannot contain spaces", error(create(l, "f@mail.org", "f@mail.org", "fr ank", "secret1")));
        assertEquals("Enter a password", error(create(l, "f@mail.org", "f@mail.org", "frank", "")));
        assertEquals("Password must contain at least six characters", error(create(l, "f@mail.org", "f@mail.org", "frank", "secr1")));
        // None of the refused forms reached the server.
        assertFalse(api.hasUser("frank"));

        click(l, R.id.resetLayout);
        ResetPassword r = next(l, ResetPassword.class);
        // With the username left empty, reset is refused on the screen before any request.
        click(r, R.id.resetLayout);
        assertEquals("Enter a username", error(r));
        DeleteAccount d = Screens.open(DeleteAccount.class, new Intent());
        click(d, R.id.deleteLayout);
        assertEquals("Enter a username", error(d));
        type(d, R.id.username, "frank");
        click(d, R.id.deleteLayout);
        assertEquals("Enter a password", error(d));
    }

    @Test
    public void unknownUserIsRefused() {
        Login l = login();
        logIn(l, "grace", "secret1");
        // The messages differ by screen: Login names username or password, while ResetPassword
        // below names only the username.
        assertEquals("Invalid username or password", error(l));
        click(l, R.id.resetLayout);
        ResetPassword r = next(l, ResetPassword.class);
        type(r, R.id.username, "grace");
        click(r, R.id.resetLayout);
        assertEquals("Invalid username", error(r));
        // A refused reset records no request on the server.
        assertTrue(api.resetRequests().isEmpty());
    }
}
