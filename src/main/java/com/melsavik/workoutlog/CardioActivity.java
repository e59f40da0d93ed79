/*
 * Runs the screen for one cardio exercise. It has three swipeable pages: a new-entry form, a
 * history list and a graph. It also has a stopwatch strip driven by StopWatchService. The adapter
 * keeps a map of position to live fragment, and per-page destroyed flags guard every cross-page
 * call, so edits made in one page (saving, copying, deleting, editing a history row) reach the
 * others only while they exist. The stopwatch is started and stopped as a service and bound for
 * display updates. onResume binds and onPause unbinds, so the service keeps counting while the
 * screen is hidden and only pushes hours, minutes and seconds into updateStopwatch while it is
 * visible. The back key first returns to the form page. It can then ask through QuitDialog about
 * unsaved input before stopping the service and returning "update" and "themeChange" flags to the
 * caller.
 */
package com.melsavik.workoutlog;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

public class CardioActivity extends AppCompatActivity implements DeleteCardioDialog.NoticeDialogListener,
        Listeners.CardioFragmentListener {
    /**
     * Adapter that both builds the three pages and answers getFragment(position) lookups for the
     * cross-page calls below.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    TabLayout tabLayout;

    /**
     * stopwatchString keeps the last formatted HH:MM:SS text. id and name identify the exercise
     * and are handed to the pages and the service.
     */
    private String id, name, stopwatchString = "";
    private LinearLayout stopwatchContainer;
    private LinearLayout startstopStopwatch;
    private LinearLayout resetStopwatch;
    private ImageView startstopStopwatchImageView;
    private TextView stopwatchText;
    /**
     * Mirror of the time last shown. startStopwatch sends these to the service, so a stopped watch
     * resumes from here rather than from zero.
     */
    private int hoursStopwatch = 0, minutesStopwatch = 0, secondsStopwatch = 0;
    /**
     * The three destroyed flags are set true by destroyItem, and the public setters can change
     * them. historyUpdate records that a history row changed so the back-key result can report it.
     * mStopWatchBounded is true between onServiceConnected and an unbind.
     */
    private boolean cardioFragmentDestroyed = false, cardioHistoryFragmentDestroyed = false,
            cardioGraphFragmentDestroyed = false, historyUpdate = false, mStopWatchBounded = false;

    /**
     * Assigned in onServiceConnected and cleared in onServiceDisconnected. Code that dereferences
     * it checks mStopWatchBounded first.
     */
    public StopWatchService mStopWatchService = null;

    /**
     * Static, so it is shared by every instance of this activity; each onCreate replaces it before
     * anything reads it.
     */
    protected static Preferences appPrefs;
    private Context mContext;
    private FloatingActionButton saveFAB;
    private QuitDialog QuitFrag;
    /**
     * Only created in onCreate when the app is not paid, and onConfigurationChanged relies on the
     * same isPaid() answer before using it.
     */
    private Ads myAds;

    /**
     * Log tag for the activity's debug messages; the running-service check logs under its own tag.
     */
    private String TAG = "SWL.CardioActivity";
    /**
     * True once this screen has seen a theme change, either from its launch intent or from a
     * settings result. It is passed to the form when saving and echoed in the result on exit.
     */
    private boolean themeChange = false;

    /**
     * Registered as a field initializer because an activity result launcher must be registered
     * before the activity reaches STARTED. The grant result is read but not acted on, so the
     * stopwatch runs either way.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> isGranted.booleanValue());

    /**
     * Builds the screen in a fixed order: theme, layout, ads and window flags, exercise identity,
     * pager and tabs, stopwatch text and permission prompt, then click handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //load app theme
        appPrefs = new Preferences(this);
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views pick it up. Any stored value other than "System" or "Light" falls through to the
        // dark theme.
        if (appPrefs.getCurrentAppTheme().equals("System")) {
            setTheme(R.style.AppThemeDayNight);
        } else if (appPrefs.getCurrentAppTheme().equals("Light")) {
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardioactivity);

        // Kept so anonymous listeners below can reach the activity as a Context or cast it back to
        // Activity.
        mContext = this;

        //AD STUFF
        if (!appPrefs.isPaid()) {
            myAds = new Ads(this);
            LinearLayout adViewContainer = findViewById(R.id.adViewContainer);
            TextView adViewText = findViewById(R.id.adViewText);
            myAds.loadAds(adViewContainer, adViewText, getWindowManager().getDefaultDisplay());
        } else {
            LinearLayout adViewLayout = findViewById(R.id.adViewLayout);
            adViewLayout.setVisibility(View.GONE);
        }

        // These flags are only added here; the settings result for request 200 is where they can
        // also be cleared.
        if (appPrefs.getKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (appPrefs.getLockScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // Without extras, for example when the activity is restarted without them, the last
        // exercise stored in preferences is used. With extras, the id and name are written back to
        // preferences so that fallback stays current. themeChange is only overwritten when the key
        // is present.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.d(TAG, "No extras");
            id = appPrefs.getCurrentExerciseID();
            name = appPrefs.getCurrentExerciseName();
        } else {
            id = extras.getString("id");
            name = extras.getString("name");
            appPrefs.setCurrentExerciseID(id);
            appPrefs.setCurrentExerciseName(name);
            Log.d(TAG, "theme change: " + themeChange);
            if (extras.containsKey("themeChange")) {
                themeChange = extras.getBoolean("themeChange");
                Log.d(TAG, "bundle extras");
                Log.d(TAG, "theme change: " + themeChange);
            }
        }
        setTitle(name);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.pager);

        tabLayout = findViewById(R.id.tabs);
        stopwatchContainer = findViewById(R.id.stopwatchContainer);
        resetStopwatch = findViewById(R.id.resetStopwatch);
        stopwatchText = findViewById(R.id.stopwatchText);
        startstopStopwatch = findViewById(R.id.startstopStopwatch);
        startstopStopwatchImageView = findViewById(R.id.startstopStopwatchImageView);
        saveFAB = findViewById(R.id.saveFAB);

        setSupportActionBar(toolbar);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);

        // Extending ViewPagerOnTabSelectedListener and calling super keeps the pager moving with
        // the tabs. The save button is shown only on the form page, and the keyboard is hidden on
        // every switch.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if (tab.getPosition() == 0) {
                    saveFAB.setVisibility(View.VISIBLE);
                } else {
                    saveFAB.setVisibility(View.GONE);
                }

                hideKeyboardCardio((Activity) mContext);
            }
        });


        // All three fields are still zero here, so this produces "00:00:00". Padding is a single
        // leading zero below 10; an hour count of 100 or more would print in full, e.g.
        // "123:00:00".
        if (hoursStopwatch < 10) {
            stopwatchString = "0" + hoursStopwatch + ":";
        } else {
            stopwatchString = hoursStopwatch + ":";
        }

        if (minutesStopwatch < 10) {
            stopwatchString = stopwatchString + "0" + minutesStopwatch + ":";
        } else {
            stopwatchString = stopwatchString + minutesStopwatch + ":";
        }

        if (secondsStopwatch < 10) {
            stopwatchString = stopwatchString + "0" + secondsStopwatch;
        } else {
            stopwatchString = stopwatchString + secondsStopwatch;
        }

        stopwatchText.setText(stopwatchString);

        // The notification permission is only requested when the stopwatch is shown, the platform
        // is API 33 or newer and the permission is missing. Older platforms skip the request
        // entirely.
        if (!appPrefs.getShowStopWatch()) {
            stopwatchContainer.setVisibility(View.GONE);
        } else {
            stopwatchContainer.setVisibility(View.VISIBLE);

            if (ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                // The first time, an explanation dialog is shown. Both tapping Ok and cancelling
                // it lead to the system request. setNotificationDialog() is recorded before the
                // dialog appears, and once getNotificationDialog() returns false the request is
                // launched directly.
                if (appPrefs.getNotificationDialog()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Notification Access");
                    builder.setMessage("Simple Workout Log requires notification access in order for the stopwatch to work correctly. Please tap allow on the next page for the best experience.");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    });
                    appPrefs.setNotificationDialog();
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }

        // After a recreation the service may still be counting, so the button shows stop. The
        // displayed time is refreshed once onResume binds and the listener starts reporting.
        if (isMyServiceRunning()) {
            startstopStopwatchImageView.setBackgroundResource(R.drawable.outline_stop_white_36);
            if (mStopWatchService != null) {
                int[] time = mStopWatchService.getTime();
                updateStopwatch(time[0], time[1], time[2]);
            }
        }

        resetStopwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetStopwatch();
            }
        });

        startstopStopwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStopwatch();
            }
        });

        // Saving stops and zeroes the stopwatch first, then asks the form page to save, passing
        // themeChange along. Nothing is saved if the form page is not live.
        saveFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetStopwatch();

                if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null) {
                    ((CardioFragment) mSectionsPagerAdapter.getFragment(0)).runSaveCardio(themeChange);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Reloads ads for the new display size. It reads isPaid() again and assumes the same answer as
     * in onCreate, because myAds exists only for unpaid users.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!appPrefs.isPaid()) {
            LinearLayout adViewContainer = findViewById(R.id.adViewContainer);
            TextView adViewText = findViewById(R.id.adViewText);
            myAds.reloadAds(adViewContainer, adViewText, getWindowManager().getDefaultDisplay());
        } else {
            LinearLayout adViewLayout = findViewById(R.id.adViewLayout);
            adViewLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * A service that is not running means the button must offer play. A running but unbound
     * service gets bound, which restores the display and re-registers the update listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        if (!isMyServiceRunning()) {
            startstopStopwatchImageView.setBackgroundResource(R.drawable.outline_play_arrow_white_36);
        } else if (!mStopWatchBounded) {
            Log.d(TAG, "onResume Bind");
            bindToService();
        }
    }

    /**
     * Unbinding stops display updates while the screen is hidden. The service keeps counting
     * because it was started with startService or startForegroundService, not only bound.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        if (isMyServiceRunning()) {
            unBindToService();
        }
    }

    /**
     * Handles results from request codes 100 and 200. Both reapply the stopwatch visibility and
     * permission prompt, tell the form page via settingsReturn, and recreate on a theme change.
     * Code 100 may also carry an edited history row, and code 200 also reapplies the screen flags.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data may be null, e.g. when the launched screen finishes without an intent, so every
        // extras read is guarded.
        Bundle extras = data != null ? data.getExtras() : null;
        if (requestCode == 100) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                if (extras != null && extras.containsKey("position")) {
                    // A "position" key means a history row was edited elsewhere; the new values
                    // are pushed into the history and graph pages.
                    updateItem(extras.getInt("position"), extras.getString("date"),
                            extras.getString("time"), extras.getString("hr"), extras.getString("min"),
                            extras.getString("sec"), extras.getString("distance"), extras.getString("heart"),
                            extras.getString("calories"), extras.getString("notes"), extras.getString("dateTime"));
                }
                if (!appPrefs.getShowStopWatch()) {
                    stopwatchContainer.setVisibility(View.GONE);
                } else {
                    stopwatchContainer.setVisibility(View.VISIBLE);

                    if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                        if (appPrefs.getNotificationDialog()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("Notification Access");
                            builder.setMessage("Simple Workout Log requires notification access in order for the stopwatch to work correctly. Please tap allow on the next page for the best experience.");
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                }
                            });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                }
                            });
                            appPrefs.setNotificationDialog();
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    }
                }

                if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null) {
                    ((CardioFragment) mSectionsPagerAdapter.getFragment(0)).settingsReturn();
                }

                // The flag is written into this activity's own intent so that recreate(), which
                // reruns onCreate with the same intent, finds it in the extras branch together
                // with the original id and name.
                if (extras != null && extras.containsKey("themeChange")) {
                    themeChange = extras.getBoolean("themeChange", false);
                    getIntent().putExtra("themeChange", themeChange);
                    recreate();
                }
            }
        } else {
            if (requestCode == 200) {
                if (resultCode == Activity.RESULT_OK) {
                    // Unlike onCreate, this both adds and clears the flags, so turning a
                    // preference off takes effect immediately.
                    if (appPrefs.getKeepScreenOn()) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    if (appPrefs.getLockScreenOn()) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    }

                    if (!appPrefs.getShowStopWatch()) {
                        stopwatchContainer.setVisibility(View.GONE);
                    } else {
                        stopwatchContainer.setVisibility(View.VISIBLE);

                        if (ContextCompat.checkSelfPermission(mContext,
                                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                            if (appPrefs.getNotificationDialog()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("Notification Access");
                                builder.setMessage("Simple Workout Log requires notification access in order for the stopwatch to work correctly. Please tap allow on the next page for the best experience.");
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                    }
                                });
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                    }
                                });
                                appPrefs.setNotificationDialog();
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        }
                    }

                    if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null) {
                        ((CardioFragment) mSectionsPagerAdapter.getFragment(0)).settingsReturn();
                    }

                    // Same recreate path as request 100: the flag survives recreation via
                    // getIntent() and is reported again on exit.
                    if (extras != null && extras.containsKey("themeChange")) {
                        themeChange = extras.getBoolean("themeChange", false);
                        getIntent().putExtra("themeChange", themeChange);
                        recreate();
                    }
                }
            }
        }
    }

    /**
     * Called after a history row is deleted. The row at position is removed from the history list
     * and the graph reloads its data. historyUpdate makes the exit result carry "update".
     */
    @Override
    public void onCardioHistory(int position) {
        historyUpdate = true;

        if (!cardioHistoryFragmentDestroyed && mSectionsPagerAdapter.getFragment(1) != null) {
            ((CardioHistoryFragment) mSectionsPagerAdapter.getFragment(1)).removeItem(position);
        }

        if (!cardioGraphFragmentDestroyed && mSectionsPagerAdapter.getFragment(2) != null) {
            ((CardioGraphFragment) mSectionsPagerAdapter.getFragment(2)).updateData();
        }
    }

    @Override
    public void fragSetCardioFragmentDestroyed(boolean destroyed) {
        setCardioFragmentDestroyed(destroyed);
    }

    @Override
    public StopWatchService getStopWatchService() {
        return mStopWatchService;
    }

    @Override
    public void fragBackward(boolean fromSwipe, int pos, boolean showFab) {

    }

    @Override
    public void fragForward(boolean fromSwipe, int pos, boolean showFab) {

    }

    @Override
    public void setOnSaveInstanceState(String date, String time, String hr, String min, String sec, String distance, String heart) {

    }

    @Override
    public void clearOnSaveInstanceState() {

    }

    /**
     * Applies an edited row to the history page at the given position and refreshes the graph,
     * skipping any page that is not live. It marks the history as changed for the exit result.
     */
    public void updateItem(int position, String date, String time, String hr, String min,
                           String sec, String distance, String heart, String calories, String notes,
                           String dateTime) {
        historyUpdate = true;

        if (!cardioHistoryFragmentDestroyed && mSectionsPagerAdapter.getFragment(1) != null) {
            ((CardioHistoryFragment) mSectionsPagerAdapter.getFragment(1)).updateItem(position,
                    date, time, hr, min, sec, distance, heart, calories, notes, dateTime);
        }

        if (!cardioGraphFragmentDestroyed && mSectionsPagerAdapter.getFragment(2) != null) {
            ((CardioGraphFragment) mSectionsPagerAdapter.getFragment(2)).updateData();
        }
    }

    public void setCardioFragmentDestroyed(boolean destroyed) {
        cardioFragmentDestroyed = destroyed;
    }

    public void setCardioHistoryFragmentDestroyed(boolean destroyed) {
        cardioHistoryFragmentDestroyed = destroyed;
    }

    public void setCardioGraphFragmentDestroyed(boolean destroyed) {
        cardioGraphFragmentDestroyed = destroyed;
    }

    /**
     * Fills the form page with the given values and switches to it. If the form page is not live,
     * nothing happens, including the tab switch.
     */
    public void copyExercise(String date, String time, String hr, String min, String sec, String distance,
                             String heart) {
        if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null) {
            ((CardioFragment) mSectionsPagerAdapter.getFragment(0)).copyExercise(date, time, hr, min, sec, distance, heart);
            // Both the tab and the pager are set so the indicator and the visible page agree.
            tabLayout.getTabAt(0).select();
            mViewPager.setCurrentItem(0);
        }
    }

    /**
     * When nothing has focus, a new unattached View supplies getWindowToken() so the call can be
     * made without a separate null branch.
     */
    @Override
    public void hideKeyboardCardio(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Toggles the stopwatch. When the service is not running, it starts it with the last shown
     * time, so stopping at 00:05:30 and pressing play sends hours 0, minutes 5 and seconds 30. On
     * API 26+ it must be started as a foreground service. When the service is running, the
     * listener is unbound and the service is stopped, while the fields keep the last shown time.
     */
    @Override
    public void startStopwatch() {
        if (isMyServiceRunning()) {
            Log.d(TAG, "Service is running, startStop");
        } else {
            Log.d(TAG, "Service not running, startStop");
        }

        if (!isMyServiceRunning()) {

            Intent intent = new Intent(this.mContext, StopWatchService.class);
            intent.putExtra("mName", name);
            intent.putExtra("hours", hoursStopwatch);
            intent.putExtra("minutes", minutesStopwatch);
            intent.putExtra("seconds", secondsStopwatch);
            intent.putExtra("isRoutine", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            // bindService completes asynchronously, so in this call only the bind request runs.
            // The listener is attached later in onServiceConnected.
            bindToService();

            startstopStopwatchImageView.setBackgroundResource(R.drawable.outline_stop_white_36);
        } else {
            startstopStopwatchImageView.setBackgroundResource(R.drawable.outline_play_arrow_white_36);

            // Unbinding first removes the update listener before the service is stopped, so no
            // update arrives for a service being torn down.
            unBindToService();

            Intent intent = new Intent(this.mContext, StopWatchService.class);
            stopService(intent);
        }
    }

    /**
     * Stops any running service and zeroes the time. Because hours are always zero here, the hours
     * part is padded unconditionally, and the text always ends as "00:00:00".
     */
    @Override
    public void resetStopwatch() {

        if (isMyServiceRunning()) {
            unBindToService();

            Intent intent = new Intent(this.mContext, StopWatchService.class);
            stopService(intent);
        }

        startstopStopwatchImageView.setBackgroundResource(R.drawable.outline_play_arrow_white_36);

        hoursStopwatch = 0;
        minutesStopwatch = 0;
        secondsStopwatch = 0;

        stopwatchString = "0" + hoursStopwatch + ":";

        if (minutesStopwatch < 10) {
            stopwatchString = stopwatchString + "0" + minutesStopwatch +
                    ":";
        } else {
            stopwatchString = stopwatchString + minutesStopwatch + ":";
        }

        if (secondsStopwatch < 10) {
            stopwatchString = stopwatchString + "0" + secondsStopwatch;
        } else {
            stopwatchString = stopwatchString + secondsStopwatch;
        }

        stopwatchText.setText(stopwatchString);
    }

    /**
     * Receives each tick from the service listener and stores it, so a later start resumes from
     * it. Examples: (1, 5, 42) becomes "01:05:42" and (12, 30, 9) becomes "12:30:09". The null
     * check lets it run even if stopwatchText has not been looked up yet.
     */
    public void updateStopwatch(int hours, int minutes, int seconds) {
        hoursStopwatch = hours;
        minutesStopwatch = minutes;
        secondsStopwatch = seconds;

        if (hoursStopwatch < 10) {
            stopwatchString = "0" + hoursStopwatch + ":";
        } else {
            stopwatchString = hoursStopwatch + ":";
        }

        if (minutesStopwatch < 10) {
            stopwatchString = stopwatchString + "0" + minutesStopwatch + ":";
        } else {
            stopwatchString = stopwatchString + minutesStopwatch + ":";
        }

        if (secondsStopwatch < 10) {
            stopwatchString = stopwatchString + "0" + secondsStopwatch;
        } else {
            stopwatchString = stopwatchString + secondsStopwatch;
        }

        if (stopwatchText != null) {
            stopwatchText.setText(stopwatchString);
        }
    }

    /**
     * Local binding: the IBinder is cast to StopWatchService.StopWatchBinder to reach the service
     * object directly. onServiceDisconnected runs only when the connection is lost unexpectedly,
     * not after unbindService, which is why unBindToService clears mStopWatchBounded itself.
     */
    ServiceConnection mStopWatchConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service is disconnected");
            mStopWatchBounded = false;
            mStopWatchService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Service is connected");
            mStopWatchBounded = true;
            StopWatchService.StopWatchBinder mLocalBinder = (StopWatchService.StopWatchBinder)service;
            mStopWatchService = mLocalBinder.getServerInstance();

            // Each connection registers a fresh listener that forwards ticks to updateStopwatch,
            // so the display follows the service only while bound.
            mStopWatchService.registerListener(new Listeners.StopWatchUpdateListener() {
                @Override
                public void onUpdate(int h, int m, int s) {
                    updateStopwatch(h, m, s);
                }
            });
        }

    };

    /**
     * The two checks are separate ifs, not if/else. When unbound, a bind is requested and the
     * listener arrives via onServiceConnected. When already bound, the current time is pulled at
     * once and a listener registered again. Because connection callbacks run later on the main
     * thread, both blocks never run in one call.
     */
    private void bindToService() {

        if (!mStopWatchBounded) {
            Log.d(TAG, "bindToService not bound");
            Intent mIntent = new Intent(this, StopWatchService.class);
            bindService(mIntent, mStopWatchConnection, BIND_AUTO_CREATE);
        }

        if (mStopWatchBounded) {
            Log.d(TAG, "Listener Added");
            int[] time = mStopWatchService.getTime();
            updateStopwatch(time[0], time[1], time[2]);
            mStopWatchService.registerListener(new Listeners.StopWatchUpdateListener() {
                @Override
                public void onUpdate(int h, int m, int s) {
                    updateStopwatch(h, m, s);
                }
            });
        }
    }

    /**
     * Does nothing when not bound. Otherwise the listener is unregistered before unbinding, and
     * the bound flag is cleared here because a normal unbind triggers no disconnect callback.
     */
    private void unBindToService() {
        if (mStopWatchBounded) {
            mStopWatchService.unregisterListener();
            Log.d(TAG,"Listener Removed");
            unbindService(mStopWatchConnection);
            Log.d(TAG, "unBound to Service");
            mStopWatchBounded = false;
        }
    }

    /**
     * Checks whether StopWatchService is running by comparing its class name with each entry from
     * ActivityManager.getRunningServices. The class is taken from a new instance. On newer Android
     * versions that list covers only the calling app's own services, which is all this check
     * needs.
     */
    private boolean isMyServiceRunning() {
        Class<?> serviceClass = (new StopWatchService()).getClass();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", "false");
        return false;
    }

    /**
     * The back key on the history or graph page only returns to the form page and is consumed. On
     * the form page, unsaved input opens QuitDialog; otherwise the service is unbound and stopped
     * and the activity finishes with RESULT_OK. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //makes phone back button return to the first tab before exiting
        if (keyCode == KeyEvent.KEYCODE_BACK && (mViewPager.getCurrentItem() == 1 || mViewPager.getCurrentItem() == 2)) {
            tabLayout.getTabAt(0).select();
            mViewPager.setCurrentItem(0);
            return true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null) {
                    if (((CardioFragment) mSectionsPagerAdapter.getFragment(0)).isChanged()) {
                        FragmentManager fm = getFragmentManager();
                        // The save choice releases and stops the stopwatch and runs the form's
                        // save with themeChange. This path does not call finish() itself.
                        QuitFrag = QuitDialog.newInstance(new Listeners.QuitDialogFragmentListener() {
                            @Override
                            public void saveMethod(boolean success) {
                                if (mStopWatchBounded){
                                    Log.d(TAG,"Stopwatch Listener Removed (onDestroy)");
                                    mStopWatchService.unregisterListener();
                                    unbindService(mStopWatchConnection);
                                    mStopWatchBounded = false;
                                }
                                stopService(new Intent(mContext, StopWatchService.class));
                                ((CardioFragment) mSectionsPagerAdapter.getFragment(0)).runSaveCardio(themeChange);
                            }

                            @Override
                            public void cancelMethod(boolean success) {
                                // Only a true flag from the dialog leaves the screen. The result
                                // intent carries "update" and "themeChange" only when they are
                                // true, so the caller sees absent keys otherwise.
                                if (success) {
                                    if (mStopWatchBounded){
                                        Log.d(TAG,"Stopwatch Listener Removed (onDestroy)");
                                        mStopWatchService.unregisterListener();
                                        unbindService(mStopWatchConnection);
                                        mStopWatchBounded = false;
                                    }
                                    stopService(new Intent(mContext, StopWatchService.class));
                                    Intent intent = new Intent();
                                    if (historyUpdate) {
                                        intent.putExtra("update", true);
                                    }
                                    if (themeChange) {
                                        intent.putExtra("themeChange", true);
                                    }
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }
                        });
                        QuitFrag.show(fm, "QuitFragmentDialog");
                    } else {
                        if (mStopWatchBounded){
                            Log.d(TAG,"Stopwatch Listener Removed (onDestroy)");
                            mStopWatchService.unregisterListener();
                            unbindService(mStopWatchConnection);
                            mStopWatchBounded = false;
                        }
                        stopService(new Intent(mContext, StopWatchService.class));
                        Intent intent = new Intent();
                        if (historyUpdate) {
                            intent.putExtra("update", true);
                        }
                        if (themeChange) {
                            intent.putExtra("themeChange", true);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    if (mStopWatchBounded){
                        Log.d(TAG,"Stopwatch Listener Removed (onDestroy)");
                        mStopWatchService.unregisterListener();
                        unbindService(mStopWatchConnection);
                        mStopWatchBounded = false;
                    }
                    stopService(new Intent(mContext, StopWatchService.class));
                    Intent intent = new Intent();
                    if (historyUpdate) {
                        intent.putExtra("update", true);
                    }
                    if (themeChange) {
                        intent.putExtra("themeChange", true);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }

                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stopwatch cleanup is done in onPause and the back-key exits, not here.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "Activity Destroyed");
        super.onDestroy();
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Map from page position to the live fragment. It is filled in instantiateItem as well as
         * getItem, because fragments restored from saved state are reattached without getItem
         * being called. destroyItem removes entries, so getFragment returns null for pages that
         * are gone.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds each page on demand. All three receive the exercise id, and only the form also
         * receives the name. Positions outside 0 to 2 return null, which getCount keeps from
         * happening.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            if (position == 0) {
                Fragment my_fragment = new CardioFragment();
                Bundle args = new Bundle();
                args.putString("id", id);
                args.putString("name", name);
                my_fragment.setArguments(args);
                registeredFragments.put(position, my_fragment);
                return my_fragment;
            } else {
                if (position == 1) {
                    Fragment my_fragment = new CardioHistoryFragment();
                    Bundle args = new Bundle();
                    args.putString("id", id);
                    my_fragment.setArguments(args);
                    registeredFragments.put(position, my_fragment);
                    return my_fragment;
                } else {
                    if (position == 2) {
                        Fragment my_fragment = new CardioGraphFragment();
                        Bundle args = new Bundle();
                        args.putString("id", id);
                        my_fragment.setArguments(args);
                        registeredFragments.put(position, my_fragment);
                        return my_fragment;
                    }
                }
            }

            return null;
        }

        /**
         * Tab labels for the three pages, in the same order as getItem; any other position has no
         * title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "New";
                case 1:
                    return "History";
                case 2:
                    return "Graph";
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position){
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        /**
         * Besides dropping the map entry, this raises the matching destroyed flag. The cross-page
         * calls check both that flag and a non-null getFragment result.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object arg) {
            super.destroyItem(container, position, arg);
            registeredFragments.remove(position);

            if (position == 0) {
                cardioFragmentDestroyed = true;
            } else if (position == 1) {
                cardioHistoryFragmentDestroyed = true;
            } else if (position == 2) {
                cardioGraphFragmentDestroyed = true;
            }
        }

        /**
         * Returns null when the page at that position has not been created or has been destroyed.
         */
        public Fragment getFragment(int position) {
            return registeredFragments.get(position);
        }

        /**
         * Fixed at three pages, matching getItem, getPageTitle and the destroyed flags.
         */
        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }
    }
}
