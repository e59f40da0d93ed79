/*
 * Runs a saved routine one exercise at a time: routine holds the rows, and loc points at the row
 * on screen and is written to Preferences on each move, so a launch without extras resumes there.
 * The row's type picks strength or cardio fragments for the three pager tabs, which are rebuilt on
 * every move. Arrow buttons and drawer taps go through forwardMethod or backwardMethod, which may
 * ask to save, and then through forward or backward. Moves between super set members keep each
 * entry in superSets until a background task saves the group. The timer and stopwatch run as
 * started services that are bound while the screen is visible.
 */
package com.melsavik.workoutlog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

public class RunRoutine extends AppCompatActivity implements DeleteCardioDialog.NoticeDialogListener,
		DeleteStrengthDialog.NoticeDialogListener,
        Listeners.StrengthFragmentListener, Listeners.CardioFragmentListener,
		NavigationView.OnNavigationItemSelectedListener
{

	/*******************************************************************************************************************
	 * Variables
	 ******************************************************************************************************************/
	private static final String STRENGTH_TT = "strength";
	/**
	 * Exercise type values, compared case-insensitively with column 3 of a routine row. Most
	 * branches treat any type other than the strength value as cardio.
	 */
	private static final String CARDIO_TT = "cardio";
	/**
	 * Private app file that holds the serialized superSets list between onSaveInstanceState and
	 * the next onCreate. The list is written there and not into the Bundle, which only carries the
	 * "superSets" flag that says to read it.
	 */
	private static final String SUPERSET_FILE = "superset.ssf";
	/**
	 * Request code for the storage permission asked for custom alert sounds.
	 * onRequestPermissionsResult matches it and starts the timer once it is granted.
	 */
	private static final int EXTERNAL_STORAGE = 10;

	// Global variables
	private MySQLiteHelper dbHelper;
	/**
	 * Opened on demand by checkDBForOpen and closed through the helper by close(), so every use is
	 * preceded by checkDBForOpen.
	 */
	private SQLiteDatabase database;

	/**
	 * Points at this activity. It is the Context for dialogs, services and preferences, and it is
	 * also registered as the navigation listener.
	 */
	private RunRoutine mContext;
	protected Preferences appPrefs;

	/**
	 * Views of the two clocks, the arrow bar and the drawer header, all found once in onCreate and
	 * kept for the activity's life.
	 */
	private TextView stopwatchText, timerText, navTitle;
	private LinearLayout menuLayout, timerLayout, timerStopwatchContainer, stopwatchContainer, timerContainer,
			resetStopwatch, resetTimer, startstopStopwatch, startstopTimer, minus, plus, backward,
			forward;
	/**
	 * Visible only on the first tab. It saves the entry on screen and then moves one exercise
	 * forward.
	 */
	private FloatingActionButton saveFAB;
	private ImageView startstopStopwatchImageView, startstopTimerImageView;

	/**
	 * Replaced by a new instance on every exercise change, so fragments must be fetched again
	 * through getFragment after a move and never cached.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Drawer list of all routine rows. After each change it is given the completion flags and the
	 * selected row, and then notified.
	 */
	private RoutineNavigationAdapter adapter;
	private ViewPager mViewPager;

	TabLayout tabLayout;

	/**
	 * Platform fragment manager shared by the pager adapters and the dialogs.
	 * removeRegisteredFragments also clears it before each rebuild.
	 */
	private FragmentManager mFragmentManager;

	/**
	 * routine holds every row of the routine in order. completedSets holds a single strength
	 * exercise's sets while its fragment is gone, so onSaveInstanceState and getItem can pass them
	 * on.
	 */
	private ArrayList<String[]> routine, completedSets;
	/**
	 * mName, id and type describe the row on screen; id is the exercise id from column 2. reps
	 * through notes hold the last entry a fragment handed over through setOnSaveInstanceState.
	 * clearOnSaveInstanceState empties them on each move, so a new exercise starts empty.
	 * stopwatchString and timeString hold the last text written to the two clocks.
	 */
	private String mName, id, type, reps, weight, hour, minute, second, distance, heart, calories, notes,
		stopwatchString, timeString, routineID, routineName;
	/**
	 * loc is the index of the routine row on screen. Inside a super set it moves with the member,
	 * so loc minus superSetLoc is always the group's first row. savedMinutes and savedSeconds are
	 * the rest time stored for this exercise; minutesTimer and secondsTimer are what the timer
	 * face shows. counter counts the ticks of a held plus or minus button so they can speed up,
	 * and increment is the number of seconds changed per tick.
	 */
	private int loc, superSetLoc, savedMinutes, savedSeconds, hoursStopwatch, minutesStopwatch, secondsStopwatch,
			minutesTimer, secondsTimer, increment, counter;

	/**
	 * Each Destroyed flag is true while the matching tab has no live fragment of that class. Calls
	 * into a fragment check the flag together with getFragment, because the entry at a position
	 * may be the other type's class. mDown is true while plus or minus is held. isSuperSet marks a
	 * linked row on screen. emptySuperSet stays true until some member has a set. isFirstSuperSet
	 * lets the super set message show once. The Bounded flags track the two service bindings.
	 */
	private boolean cardioFragmentDestroyed, cardioHistoryFragmentDestroyed, cardioGraphFragmentDestroyed,
		strengthFragmentDestroyed, strengthHistoryFragmentDestroyed, strengthGraphFragmentDestroyed, mDown, mTimerBounded,
			isSuperSet, emptySuperSet, isFirstSuperSet, mStopWatchBounded;

	private Handler mHandler;
	/**
	 * One flag per routine row, the same length as routine. A flag is set when its exercise is
	 * saved, it is shown by the drawer adapter, and the array survives a recreate through the
	 * Bundle.
	 */
	private boolean[] completedExercises;
	/**
	 * One SuperSet per member of the group on screen, in routine order; getLoc gives the member's
	 * routine row. The list is rebuilt whenever a move enters a group, so the entries of a group
	 * left without saving are dropped then.
	 */
	private ArrayList<SuperSet> superSets;
	/**
	 * Last save-before-moving dialog shown. It is replaced each time one of the dialog methods
	 * runs.
	 */
	private RunRoutineFragmentDialog RunRoutineFrag;
	private TimerFragmentDialog TimerFrag;

	/**
	 * datetimeFormat has the same "yyyy-MM-dd HH:mm" shape as the dateFormat + " " + timeFormat
	 * strings given to each SuperSet, so the save task can parse them back.
	 */
	private SimpleDateFormat datetimeFormat, dateFormat, timeFormat;

	/**
	 * Set when a settings result or the launch intent reports a theme change, and handed back to
	 * the caller when the activity finishes.
	 */
	private boolean themeChange;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. They are null while unbound,
	 * so callers check them or the Bounded flags first.
	 */
	public TimerService mTimerService = null;
	public StopWatchService mStopWatchService = null;
	private String TAG  = "SWL.RunRoutine";

	/*******************************************************************************************************************
	 * Create View
	 ******************************************************************************************************************/
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Builds the screen in one pass. It picks the theme, loads the routine from extras (fresh
		// start) or from the database (resume), restores the unsaved entry from the Bundle after a
		// recreate, and builds the super set group if the row is linked. It then wires up the
		// drawer, the pager, the clocks and the buttons.
		Log.d(TAG, "onCreate");
		appPrefs = new Preferences(this);

		// The theme has to be set before setContentView so the inflated layout uses it. Any value
		// other than "System" or "Light" gives the dark theme.
		if (appPrefs.getCurrentAppTheme().equals("System"))
		{
			this.setTheme(R.style.AppThemeDayNight);
		}
		else if (appPrefs.getCurrentAppTheme().equals("Light"))
		{
			this.setTheme(R.style.AppTheme);
		}
		else
		{
			this.setTheme(R.style.AppThemeDark);
		}
		setContentView(R.layout.runroutinedrawer);

		// Formats in the default locale. timeFormat uses a 24-hour clock, so a group built at 6:05
		// in the evening is stamped "18:05".
		datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// Lets getItem add the super set message to the first super set fragment only.
		isFirstSuperSet = true;

		mFragmentManager = getFragmentManager();
		mContext = this;
		dbHelper = new MySQLiteHelper(mContext);
		// Runs the repeating plus and minus ticks on the main thread.
		mHandler = new Handler();

		// Both window flags come from Preferences and are applied again in onActivityResult when
		// request code 200 returns.
		if (appPrefs.getKeepScreenOn())
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (appPrefs.getLockScreenOn())
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		Bundle extras = getIntent().getExtras();
		// No extras means the activity was started to resume. The rows are read again from the
		// database, and the position comes from Preferences.
		if (extras == null)
		{
			// Loading from previous spot
			Log.d(TAG, "No extras");
			routineID = appPrefs.getCurrentRoutineID();
			routineName = appPrefs.getCurrentRoutineName();
			loc = appPrefs.getCurrentLoc();
			superSetLoc = appPrefs.getCurrentSuperSetLoc();
			// This column order fixes what each row index means across the class: 0 name, 1 row
			// id, 2 exercise id, 3 type, 4 linked ("true" for super set members), 5 group position
			// ("bottom" starts a group, "top" ends it), 6 order. Rows come back sorted by
			// order_id.
			String[] columnstt = {"exercise", "id", "exercise_id", "type", "linked", "position", "order_id"};
			checkDBForOpen();
			Cursor cursor = database.query("exercisetoroutine", columnstt, "routine_id = ?", new String[]{routineID},
					null, null, "order_id");
			routine = new ArrayList<>();
			// Walks the cursor from the first row to past the last, copying each row into a
			// seven-element array.
			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					routine.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
							cursor.getString(4), cursor.getString(5), cursor.getString(6)});
					cursor.moveToNext();
				}
			}
			cursor.close();
			// Closes the helper once the rows are copied. Later queries reopen it through
			// checkDBForOpen.
			close();
		}
		else
		{
			// Fresh start: the caller supplies the rows. The id, the name and a zero position are
			// written to Preferences so that a later launch without extras resumes here.
			Log.d(TAG, "Load extras");
			// Loading from beginning
			routine = (ArrayList<String[]>) extras.getSerializable("routine");
			routineID = extras.getString("routineID");
			routineName = extras.getString("routineName");
			appPrefs.setCurrentRoutineID(routineID);
			appPrefs.setCurrentRoutineName(routineName);

			loc = 0;
			appPrefs.setCurrentLoc(loc);
			superSetLoc = 0;
			appPrefs.setCurrentSuperSetLoc(superSetLoc);

			// After recreate() this flag comes back through the activity's own intent, where
			// onActivityResult stored it.
			if (extras.containsKey("themeChange"))
				themeChange = extras.getBoolean("themeChange");
		}

		// Defaults for a fresh exercise. The Bundle branch below overwrites the ones it has values
		// for.
		completedSets = new ArrayList<>();
		hoursStopwatch = 0;
		minutesStopwatch = 0;
		secondsStopwatch = 0;
		minutesTimer = 0;
		secondsTimer = 0;
		stopwatchString = "";
		timeString = "";
		increment = 1;
		counter = 0;
		reps = "";
		weight = "";
		hour = "";
		minute = "";
		second = "";
		distance = "";
		heart = "";
		calories = "";
		notes = "";
		cardioFragmentDestroyed = true;
		cardioHistoryFragmentDestroyed = true;
		cardioGraphFragmentDestroyed = true;
		strengthFragmentDestroyed = true;
		strengthHistoryFragmentDestroyed = true;
		strengthGraphFragmentDestroyed = true;
		isSuperSet = false;
		mTimerBounded = false;
		mStopWatchBounded = false;

		// A non-null Bundle means the activity is being recreated. loc, type, the completion flags
		// and the unsaved entry come from onSaveInstanceState and override the values set above.
		if (savedInstanceState != null)
		{
			Log.d(TAG, "savedInstanceState != null");
			loc = savedInstanceState.getInt("loc");
			appPrefs.setCurrentLoc(loc);
			// The saved type decides which group of fields was written to the Bundle.
			type = savedInstanceState.getString("type");

			completedExercises = savedInstanceState.getBooleanArray("completedExercises");
			Log.d(TAG, "loaded completed exercise list");
			if (type.equalsIgnoreCase(STRENGTH_TT))
			{
				// The key is only written for a strength exercise outside a super set. Super set
				// entries come from SUPERSET_FILE instead.
				if (savedInstanceState.containsKey("completedSets"))
				{
					completedSets = (ArrayList<String[]>) savedInstanceState.getSerializable("completedSets");
				}
				reps = savedInstanceState.getString("reps", "");
				weight = savedInstanceState.getString("weight", "");
				notes = savedInstanceState.getString("notes", "");
				hour = "";
				minute = "";
				second = "";
				distance = "";
				heart = "";
				calories = "";
			}
			else if (type.equalsIgnoreCase(CARDIO_TT))
			{
				// Cardio restores its own fields. The strength fields are blanked so that getItem
				// hands nothing left over to a strength fragment.
				hour = savedInstanceState.getString("hour", "");
				minute = savedInstanceState.getString("minute", "");
				second = savedInstanceState.getString("second", "");
				distance = savedInstanceState.getString("distance", "");
				heart = savedInstanceState.getString("heart", "");
				calories = savedInstanceState.getString("calories", "");
				notes = savedInstanceState.getString("notes", "");
				completedSets = new ArrayList<>();
				reps = "";
				weight = "";
			}
		}
		else
		{
			// New array of false flags, one for each row.
			completedExercises = new boolean[routine.size()];
			for (int i = 0; i < routine.size(); i++)
			{
				completedExercises[i] = false;
			}
		}

		// Defaults taken from the row at loc. For a super set they are replaced below by the
		// member at superSetLoc.
		mName = routine.get(loc)[0];
		id = routine.get(loc)[2];
		type = routine.get(loc)[3];

		// A linked row starts super set mode. Example: rows 3 (bottom), 4 and 5 (top) are linked
		// and loc is 4. The backward scan stops at row 3 because it is "bottom", and the forward
		// loop adds rows 3, 4 and 5, stopping after row 5 because it is "top", so superSets has
		// size 3.
		if (routine.get(loc)[4].equalsIgnoreCase("true"))
		{
			// It is a super set
			int i = loc;

			// One timestamp is taken here and given to every member, so the whole group is saved
			// with the same date and time.
			Calendar c = Calendar.getInstance();
			isSuperSet = true;
			emptySuperSet = true;
			superSets = new ArrayList<>();
			// Without a Bundle the group is rebuilt from routine. superSetLoc comes from
			// Preferences on a resume and is 0 on a fresh start.
			if (savedInstanceState == null)
			{
				// Loading new super set from the beginning
				if (!routine.get(i)[5].equalsIgnoreCase("bottom"))
				{
					// Loop to find the first super set in the series (if there are multiple super sets)
					while (routine.get(i)[4].equalsIgnoreCase("true"))
					{
						// Steps back one row at a time and stops at row 0 or at the group's first
						// row, which is marked "bottom".
						i--;
						if (i == 0 || routine.get(i)[5].equalsIgnoreCase("bottom"))
							break;
					}
				}
				// Add all superset exercises to superSets data structure
				while (routine.get(i)[4].equalsIgnoreCase("true"))
				{
					superSets.add(new SuperSet(i, dateFormat.format(c.getTime()) + " " + timeFormat.format(c.getTime())));
					i++;
					// Stops past the end of routine, or right after adding the row marked "top",
					// which is the group's last member.
					if (i > routine.size() - 1 || routine.get(i - 1)[5].equalsIgnoreCase("top"))
						break;
				}
				// The member shown is superSets.get(superSetLoc), so the title, exercise id and
				// type follow that member and not the row at loc.
				mName = routine.get(superSets.get(superSetLoc).getLoc())[0];
				id = routine.get(superSets.get(superSetLoc).getLoc())[2];
				type = routine.get(superSets.get(superSetLoc).getLoc())[3];
			}
			else if (savedInstanceState.getBoolean("superSets", false))
			{
				// Loading saved super set
				superSetLoc = savedInstanceState.getInt("superSetLoc");
				// After a recreate superSetLoc comes from the Bundle and is written back to
				// Preferences.
				appPrefs.setCurrentSuperSetLoc(superSetLoc);
				emptySuperSet = savedInstanceState.getBoolean("emptySuperSet", true);
				try
				{
					// Reads the list written by onSaveInstanceState. Read errors are only printed:
					// superSets then stays the empty list created above, and the name, id and type
					// stay those of the row at loc.
					FileInputStream fis = mContext.openFileInput(SUPERSET_FILE);
					ObjectInputStream is = new ObjectInputStream(fis);
					superSets = (ArrayList<SuperSet>) is.readObject();
					is.close();
					fis.close();
					mName = routine.get(superSets.get(superSetLoc).getLoc())[0];
					id = routine.get(superSets.get(superSetLoc).getLoc())[2];
					type = routine.get(superSets.get(superSetLoc).getLoc())[3];
					Log.d(TAG, "loaded superset data");

				}
				catch (OptionalDataException e)
				{
					e.printStackTrace();
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		Log.d(TAG, "loc: " + loc + " isSS: " + isSuperSet + " ssloc: " + superSetLoc);
		// The activity title shows the exercise, and the drawer header below shows the routine
		// name.
		setTitle(mName);

		// Find Views
		Toolbar toolbar = findViewById(R.id.toolbar);
		navTitle = findViewById(R.id.navTitle);

		mViewPager = findViewById(R.id.pager);
		tabLayout = findViewById(R.id.tabs);

		timerStopwatchContainer = findViewById(R.id.timerStopwatchContainer);

		stopwatchContainer = findViewById(R.id.stopwatchContainer);
		resetStopwatch = findViewById(R.id.resetStopwatch);
		stopwatchText = findViewById(R.id.stopwatchText);
		startstopStopwatch = findViewById(R.id.startstopStopwatch);
		startstopStopwatchImageView = findViewById(R.id.startstopImageView);

		timerContainer = findViewById(R.id.timerContainer);
		timerLayout = findViewById(R.id.timerLayout);
		resetTimer = findViewById(R.id.resetTimer);
		minus = findViewById(R.id.minus);
		timerText = findViewById(R.id.timerText);
		plus = findViewById(R.id.plus);
		startstopTimer = findViewById(R.id.startstopTimer);
		startstopTimerImageView = findViewById(R.id.startstopTimerImageView);

		// This second lookup replaces the one made above, so the stopwatch icon is the view with
		// id startstopStopwatchImageView.
		startstopStopwatchImageView = findViewById(R.id.startstopStopwatchImageView);

		menuLayout = findViewById(R.id.menuLayout);
		backward = findViewById(R.id.backwardLayout);
		forward = findViewById(R.id.forwardLayout);

		saveFAB = findViewById(R.id.saveFAB);

		navTitle.setText(routineName);

		// Toolbar, Drawer, & Navigation View
		setSupportActionBar(toolbar);
		// Declared final so the list and tab listeners below can close or lock the drawer.
		final DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		// Drawer menu taps come to this activity, and onNavigationItemSelected only closes the
		// drawer.
		navigationView.setNavigationItemSelectedListener(mContext);

		// Add Listview adapter to navigation drawer
		ListView listView = findViewById(R.id.exerciselist);
		// Every routine row is listed, completed rows are flagged and row loc is highlighted.
		adapter = new RoutineNavigationAdapter(mContext, R.layout.routinenavigationlistview, routine);
		adapter.setCompletedExercises(completedExercises);
		adapter.setSelectedItem(loc);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> listView, View v, int position, long id)
			{
				// A tap on a later row moves forward by position - loc steps; a tap on the same or
				// an earlier row moves backward by loc - position steps. When the target is in the
				// group on screen, gotToSuperSet switches members without leaving the group.
				if (position > loc)
				{
					// loc - superSetLoc is the group's first row, and adding superSets.size()
					// gives the first row after the group. Example: a group on rows 3 to 5 with
					// loc 4 and superSetLoc 1 gives 3 + 3 = 6. A tap on row 5 stays in the super
					// set; a tap on row 6 or later leaves it.
					if(isSuperSet && (loc - superSetLoc) + superSets.size() > position)
					{
						gotToSuperSet(position, true);
					}
					else
					{
						// true marks a drawer move, so forward lands exactly on the tapped row and
						// does not skip the rest of a group. Example: loc 2 and a tap on row 6
						// moves 4 steps.
						forwardMethod(position - loc, true);
					}
				}
				else
				{
					// For a backward tap the target is inside the group when it is at or after the
					// group's first row. In the example above, a tap on row 3 or 4 stays in the super
					// set and a tap on row 2 or earlier leaves it.
					if (isSuperSet && loc - superSetLoc <= position)
					{
						gotToSuperSet(position, false);
					}
					else
					{
						// Example: loc 5 and a tap on row 1 moves back 4 steps, and backward lands
						// on row 1.
						backwardMethod(loc - position, true);
					}
				}
				// The drawer closes after every tap, even when a save dialog is still open and no
				// move has happened yet.
				drawer.closeDrawer(GravityCompat.START);
			}
		});

		// Add adapter to view pager
		mSectionsPagerAdapter = new SectionsPagerAdapter(mFragmentManager);
		// The tab strip follows the pager, and the tab titles come from getPageTitle.
		mViewPager.setAdapter(mSectionsPagerAdapter);
		tabLayout.setupWithViewPager(mViewPager);
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager)
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				super.onTabSelected(tab);
				// Tab 0 is the entry tab. The save button, the arrow bar and the drawer are only
				// usable there; the drawer is locked closed on the history and graph tabs.
				if (tab.getPosition() == 0)
				{
					saveFAB.setVisibility(View.VISIBLE);
					menuLayout.setVisibility(View.VISIBLE);
					drawer.closeDrawer(GravityCompat.START);
					drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				}
				else
				{
					saveFAB.setVisibility(View.GONE);
					menuLayout.setVisibility(View.GONE);
					drawer.closeDrawer(GravityCompat.START);
					drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
                // Hides any keyboard left open by an entry field when the tab changes.
                hideKeyboard(mContext);
			}
		});

		// Populate timer
		loadTimer(id);

		// Populate Stopwatch
		if (hoursStopwatch < 10)
			stopwatchString = "0" + hoursStopwatch + ":";
		else
			stopwatchString = hoursStopwatch + ":";
		if (minutesStopwatch < 10)
			stopwatchString += "0" + minutesStopwatch + ":";
		else
			stopwatchString += minutesStopwatch + ":";
		if (secondsStopwatch < 10)
			stopwatchString += "0" + secondsStopwatch;
		else
			stopwatchString += secondsStopwatch;
		// The three steps above build HH:MM:SS with two-digit padding, which shows "00:00:00" at
		// start.
		stopwatchText.setText(stopwatchString);

		// Check preferences and what type of exercise this is
		if (type.equalsIgnoreCase(STRENGTH_TT))
		{
			// Strength rows use the rest timer and cardio rows the stopwatch; the other clock is
			// hidden. Each clock can also be turned off in Preferences.
			stopwatchContainer.setVisibility(View.GONE);

            // Check preferences to show or hide timer
			if (!appPrefs.getShowTimer())
				timerContainer.setVisibility(View.GONE);
			else
			{
			    timerContainer.setVisibility(View.VISIBLE);
                // From API 33, posting notifications needs a runtime grant, and the SDK check
                // keeps the request off older devices. While getNotificationDialog is true an
                // explanation dialog comes first, and both its OK button and cancelling it lead to
                // the system request; otherwise the request is made at once. The same block
                // appears in onActivityResult, forward, backward and loadSuperSet.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                {
                    if (appPrefs.getNotificationDialog())
                    {
                        AlertDialog.Builder aboutdialog = new AlertDialog.Builder(mContext);
                        aboutdialog.setTitle("Notification Access");
                        aboutdialog.setMessage("Simple Workout Log requires notification access in order for the timer to work correctly. " +
                                "Please tap allow on the next page for the best experience.");
                        aboutdialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        });
                        aboutdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        });
                        // Called when the dialog is built, before the user answers it.
                        appPrefs.setNotificationDialog();
                        AlertDialog alert = aboutdialog.create();
                        alert.show();
                    }
                    else
                    {
                        // The launcher is a field, so it is registered before onCreate runs.
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
			}
		}
		else
		{
			timerContainer.setVisibility(View.GONE);

            // Check preferences to show or hide stopwatch
			if (!appPrefs.getShowStopWatch())
				stopwatchContainer.setVisibility(View.GONE);
			else
			{
                stopwatchContainer.setVisibility(View.VISIBLE);
                if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                {
                    if (appPrefs.getNotificationDialog())
                    {
                        AlertDialog.Builder aboutdialog = new AlertDialog.Builder(mContext);
                        aboutdialog.setTitle("Notification Access");
                        aboutdialog.setMessage("Simple Workout Log requires notification access in order for the stopwatch to work correctly. " +
                                "Please tap allow on the next page for the best experience.");
                        aboutdialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {

                            public void onClick(DialogInterface dialog, int which)
                            {
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }

                        });
                        aboutdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        });
                        appPrefs.setNotificationDialog();
                        AlertDialog alert = aboutdialog.create();
                        alert.show();
                    }
                    else
                    {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
				}
			}
		}

		// Start timer service if running
		if (isMyTimerServiceRunning())
		{
			// Shows the stop icon when a timer service from an earlier instance is still running.
			// Nothing in onCreate binds a service, so mTimerService is still null here; the
			// remaining time appears once onResume binds.
			startstopTimerImageView.setBackgroundResource(R.drawable.outline_stop_white_36);
			if (mTimerService != null)
			{
				int[] time = mTimerService.getTime();
				updateTimer(time[0], time[1]);
			}
		}

		// Start stopwatch service if running
		if (isMyStopWatchServiceRunning())
		{
			// Same as for the timer: the icon is set now, and the running time arrives after
			// onResume binds.
			startstopStopwatchImageView.setBackgroundResource(R.drawable.outline_stop_white_36);
			if (mStopWatchService != null)
			{
				int[] time = mStopWatchService.getTime();
				updateStopwatch(time[0], time[1], time[2]);
			}
		}

		/*******************************************************************************************************************
		 * Click listeners
		 ******************************************************************************************************************/
		timerLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The picker opens only while no countdown runs, so a running countdown can't be
				// edited.
				if (!isMyTimerServiceRunning())
				{
					FragmentManager mFragmentManager = RunRoutine.this.mFragmentManager;
					TimerFrag = TimerFragmentDialog.newInstance(
                            new Listeners.TimerFragmentListener()
					{
						@SuppressLint("SetTextI18n")
						@Override
						public void updateTimer(int minutes, int seconds)
						{
							savedMinutes = minutes;
							savedSeconds = seconds;

							minutesTimer = savedMinutes;
							secondsTimer = savedSeconds;
							// Saved under the exercise id, so each exercise keeps its own rest
							// time, and loadTimer shows it again whenever that exercise returns.
							appPrefs.setSavedTimer(id, savedMinutes, savedSeconds);

							// mm:ss with zero padding. Example: 1 minute 5 seconds shows "01:05".
							if (minutesTimer < 10)
								timeString = "0" + minutesTimer + ":";
							else
								timeString = minutesTimer + ":";
							if (secondsTimer < 10)
								timeString += "0" + secondsTimer;
							else
								timeString += secondsTimer;
							timerText.setText(timeString);
						}
					}, savedMinutes, savedSeconds);
					// Opens with the currently saved minutes and seconds.
					TimerFrag.show(mFragmentManager, "TimerFragmentDialog");
				}
			}
		});
		resetTimer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				resetTimer();
			}
		});
		// These listeners handle press, hold and release themselves; mDecrementRunnable and
		// mIncrementRunnable do the repeated steps.
		minus.setOnTouchListener(minusOnTouchListener);
		plus.setOnTouchListener(plusOnTouchListener);
		startstopTimer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// checkPermissions first makes sure the chosen alert sound can be used and then
				// calls startTimer, which starts or stops the service.
				checkPermissions();
			}
		});
		resetStopwatch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				resetStopwatch();
			}
		});
		startstopStopwatch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startStopwatch();
			}
		});
		backward.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The arrow buttons always move one step and pass false for listViewClick, so a
				// move out of a super set skips the rest of the group.
				backwardMethod(1, false);
			}
		});
		forward.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				forwardMethod(1, false);
			}
		});
		// Saves the entry on screen and then moves one exercise forward. The clock is reset first
		// so the next exercise starts from its own value.
		saveFAB.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (type.equalsIgnoreCase(STRENGTH_TT))
				{
					// Acts only when the entry fragment exists and is of the strength class;
					// otherwise the tap does nothing.
					if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
					{
						if (isSuperSet)
						{
							resetTimer();
							// A super set is saved as a whole group after a confirmation dialog.
							fragSaveSuperSet(true, 1, false);
						}
						else
						{
							// The arguments true, 1 and false ask the fragment to save and then
							// move forward one step as a button move.
							resetTimer();
							((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).runSaveStrength(true, 1, false, routineID);
						}
					}
				}
				else
				{
					if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
					{
						// Cardio resets the stopwatch instead and saves with the same move
						// arguments.
						resetStopwatch();
						((CardioFragment) mSectionsPagerAdapter.getFragment(0)).runSaveCardio(true, 1, false, routineID);
					}
				}
			}
		});

		// The superclass runs last, so every field and the pager adapter already exist when it
		// restores saved fragments and state.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Saves what onCreate needs after a recreate. The entry on screen is read from the live
	 * fragment if there is one, or else from the values handed over through
	 * setOnSaveInstanceState. Super set entries go into superSets, and the whole list is written
	 * to SUPERSET_FILE.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		Log.d(TAG, "onSaveInstanceState");
		savedInstanceState.putBooleanArray("completedExercises", completedExercises);
		savedInstanceState.putInt("loc", loc);
		savedInstanceState.putString("type", type);
		if (type.equalsIgnoreCase(STRENGTH_TT))
		{
			// getFragment(0) is null while the entry tab has no live fragment.
			if (mSectionsPagerAdapter.getFragment(0) != null)
			{
				if (isSuperSet)
				{
					// Copies the member's sets, last reps, weight and notes into its SuperSet, so
					// the file written below holds the entry on screen.
					superSets.get(superSetLoc).setSets(((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).getCompletedSets());
					superSets.get(superSetLoc).setLastRep(((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).getRepsNumberOf());
					superSets.get(superSetLoc).setLastWeight(((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).getRepsWeight());
					superSets.get(superSetLoc).setNotes(((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).getNotes());
					// Any member with at least one set makes the group non-empty, which later
					// decides whether leaving it asks to save.
					if (superSets.get(superSetLoc).getSets().size() > 0)
						emptySuperSet = false;
				}
				else
				{
					savedInstanceState.putSerializable("completedSets", ((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).getCompletedSets());
					savedInstanceState.putString("reps", ((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).getRepsNumberOf());
					savedInstanceState.putString("weight", ((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).getRepsWeight());
					savedInstanceState.putString("notes", ((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).getNotes());
				}
			}
			else
			{
				// With no fragment, a super set member's values are already in superSets, put
				// there by setOnSaveInstanceState.
				if(!isSuperSet)
				{
					savedInstanceState.putSerializable("completedSets", completedSets);
					savedInstanceState.putString("reps", reps);
					savedInstanceState.putString("weight", weight);
					savedInstanceState.putString("notes", notes);
				}
			}

			// This branch only runs for the strength type, so the group file is written when the
			// member on screen is a strength exercise.
			if (isSuperSet)
			{
				savedInstanceState.putInt("superSetLoc", superSetLoc);
				savedInstanceState.putBoolean("emptySuperSet", emptySuperSet);

				// Saves superSets data structure to device
				try
				{
					// onCreate reads the file only when this flag is present and true.
					savedInstanceState.putBoolean("superSets", true);
					// MODE_PRIVATE replaces any earlier copy with the current list.
					FileOutputStream fos = mContext.openFileOutput(SUPERSET_FILE, Context.MODE_PRIVATE);
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(superSets);
					os.close();
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (type.equalsIgnoreCase(CARDIO_TT))
		{
			// Cardio saves its time, distance, heart rate, calories and notes, taken from the
			// fragment or from the held fields.
			if (mSectionsPagerAdapter.getFragment(0) != null)
			{
				savedInstanceState.putString("hour", ((CardioFragment) mSectionsPagerAdapter.getFragment(0)).getTimeHour());
				savedInstanceState.putString("minute", ((CardioFragment) mSectionsPagerAdapter.getFragment(0)).getTimeMinute());
				savedInstanceState.putString("second", ((CardioFragment) mSectionsPagerAdapter.getFragment(0)).getTimeSecond());
				savedInstanceState.putString("distance", ((CardioFragment) mSectionsPagerAdapter.getFragment(0)).getDistance());
				savedInstanceState.putString("heart", ((CardioFragment) mSectionsPagerAdapter.getFragment(0)).getHeart());
				savedInstanceState.putString("calories", ((CardioFragment) mSectionsPagerAdapter.getFragment(0)).getCalories());
				savedInstanceState.putString("notes", ((CardioFragment) mSectionsPagerAdapter.getFragment(0)).getNotes());
			}
			else
			{
				savedInstanceState.putString("hour", hour);
				savedInstanceState.putString("minute", minute);
				savedInstanceState.putString("second", second);
				savedInstanceState.putString("distance", distance);
				savedInstanceState.putString("heart", heart);
				savedInstanceState.putString("calories", calories);
				savedInstanceState.putString("notes", notes);
			}
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * All restoring happens in onCreate from the same Bundle. This override only logs and does not
	 * call the superclass.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.d(TAG, "onRestoreInstanceState");
	}

	/*******************************************************************************************************************
	 * onStart()
	 ******************************************************************************************************************/

	@Override
	protected void onStart()
	{
		Log.d(TAG, "onStart");
		super.onStart();
	}

	/*******************************************************************************************************************
	 * onStop()
	 ******************************************************************************************************************/
	@Override
	protected void onStop()
	{
		Log.d(TAG, "onStop");
		super.onStop();
	}

	/*******************************************************************************************************************
	 * onConfigurationChanged()
	 ******************************************************************************************************************/
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		appPrefs.isPaid();
	}

	/*******************************************************************************************************************
	 * onRestart()
	 ******************************************************************************************************************/
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	/*******************************************************************************************************************
	 * onResume()
	 ******************************************************************************************************************/
	@Override
	protected void onResume()
	{
		// Runs on every return to the foreground. It reconnects to services that are still
		// running, or resets the display when they are not.
		super.onResume();
		Log.d(TAG, "onResume");
		// With no timer service running, the notification with this id is cancelled and the face
		// returns to the saved rest time.
		if (!isMyTimerServiceRunning())
		{
			NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationManager != null)
				mNotificationManager.cancel(21220311);
			resetTimer();
			startstopTimerImageView.setBackgroundResource(R.drawable.outline_play_arrow_white_36);
		}
		else
		{
			// onPause unbinds, so a countdown that is still running is bound again here to get its
			// ticks. The binding completes later, in onServiceConnected.
			if (!mTimerBounded)
			{
				Log.d(TAG, "onResume Bind");
				bindToTimerService();
			}
		}
		// A stopped stopwatch keeps its last shown time; only the icon is reset.
		if (!isMyStopWatchServiceRunning())
		{
			startstopStopwatchImageView.setBackgroundResource(R.drawable.outline_play_arrow_white_36);
		}
		else
		{
			if (!mStopWatchBounded)
			{
				Log.d(TAG, "onResume Bind");
				bindToStopWatchService();
			}
		}
	}

	/*******************************************************************************************************************
	 * onPause()
	 ******************************************************************************************************************/
	@Override
	protected void onPause()
	{
		// Unbinding stops updates while the screen is hidden. Both services were started with
		// startService or startForegroundService, so they keep running unbound.
		super.onPause();
		Log.d(TAG, "onPause");
		if (isMyTimerServiceRunning())
		{
			unBindToTimerService();
		}
		if (isMyStopWatchServiceRunning())
		{
			unBindToStopWatchService();
		}
	}

	/*******************************************************************************************************************
	 * onActivityResult()
	 ******************************************************************************************************************/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes 100 and 200 both re-apply the clock visibility and the notification
		// request, tell the live entry fragment through settingsReturn, and recreate the activity
		// when the result carries themeChange. A 100 result may also carry an edited history
		// entry. A 200 result also re-applies the two window flags.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Bundle extras = data.getExtras();
				if (extras != null)
				{
					// Edited entries are marked by isCardio or isStrength. They are passed to the
					// history and graph tabs of the exercise on screen.
					if (extras.getBoolean("isCardio", false))
					{
						updateItemCardio(extras.getInt("position"), extras.getString("date"), extras.getString("time"),
								extras.getString("hr"), extras.getString("min"), extras.getString("sec"), extras.getString("distance"),
								extras.getString("heart"), extras.getString("calories"), extras.getString("notes"), extras.getString("dateTime"));
					}
					else if (extras.getBoolean("isStrength", false))
					{
						updateItemStrength(extras.getInt("position"), extras.getString("date"), extras.getString("time"),
								(ArrayList<String[]>) extras.getSerializable("sets"), extras.getString("notes"), extras.getString("dateTime"));
					}
				}
				// The preferences may have changed, so the clock visibility is worked out again
				// for the current type.
				if (type.equalsIgnoreCase(STRENGTH_TT))
				{
					stopwatchContainer.setVisibility(View.GONE);

                    // Check preferences to show or hide timer
                    if (!appPrefs.getShowTimer())
                        timerContainer.setVisibility(View.GONE);
                    else
                    {
                        timerContainer.setVisibility(View.VISIBLE);
                        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                        {
                            if (appPrefs.getNotificationDialog())
                            {
                                AlertDialog.Builder aboutdialog = new AlertDialog.Builder(mContext);
                                aboutdialog.setTitle("Notification Access");
                                aboutdialog.setMessage("Simple Workout Log requires notification access in order for the timer to work correctly. " +
                                        "Please tap allow on the next page for the best experience.");
                                aboutdialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                    }
                                });
                                aboutdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                    }
                                });
                                appPrefs.setNotificationDialog();
                                AlertDialog alert = aboutdialog.create();
                                alert.show();
                            }
                            else
                            {
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        }
                    }
                }
				else
                {
                    timerContainer.setVisibility(View.GONE);

                    // Check preferences to show or hide stopwatch
                    if (!appPrefs.getShowStopWatch())
                        stopwatchContainer.setVisibility(View.GONE);
                    else
                    {
                        stopwatchContainer.setVisibility(View.VISIBLE);
                        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                        {
                            if (appPrefs.getNotificationDialog())
                            {
                                AlertDialog.Builder aboutdialog = new AlertDialog.Builder(mContext);
                                aboutdialog.setTitle("Notification Access");
                                aboutdialog.setMessage("Simple Workout Log requires notification access in order for the stopwatch to work correctly. " +
                                        "Please tap allow on the next page for the best experience.");
                                aboutdialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                    }
                                });
                                aboutdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                    }
                                });
                                appPrefs.setNotificationDialog();
                                AlertDialog alert = aboutdialog.create();
                                alert.show();
                            }
                            else
                            {
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        }
                    }
                }

				// settingsReturn lets whichever entry fragment is alive pick up the changed
				// settings.
				if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
					((CardioFragment) mSectionsPagerAdapter.getFragment(0)).settingsReturn();
				if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
					((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).settingsReturn();

				if (extras != null)
				{
					if (extras.containsKey("themeChange"))
					{
						// Storing the flag in the activity's own intent lets onCreate see it after
						// recreate(), and finish passes it back to the caller. The saved Bundle
						// then restores loc and the entry, overriding the reset made for extras.
						themeChange = extras.getBoolean("themeChange", false);
						getIntent().putExtra("themeChange", themeChange);
						recreate();
					}
				}
			}
		}
		else if (requestCode == 200)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Bundle extras = data.getExtras();
				// Request 200 can change the keep-screen-on and show-when-locked settings, so each
				// flag is added or cleared to match them.
				if (appPrefs.getKeepScreenOn())
				{
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else
				{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				if (appPrefs.getLockScreenOn())
				{
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				}
				else
				{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				}
				if (type.equalsIgnoreCase(STRENGTH_TT))
				{
					stopwatchContainer.setVisibility(View.GONE);

                    // Check preferences to show or hide timer
                    if (!appPrefs.getShowTimer())
                        timerContainer.setVisibility(View.GONE);
                    else
                    {
                        timerContainer.setVisibility(View.VISIBLE);
                        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                        {
                            if (appPrefs.getNotificationDialog())
                            {
                                AlertDialog.Builder aboutdialog = new AlertDialog.Builder(mContext);
                                aboutdialog.setTitle("Notification Access");
                                aboutdialog.setMessage("Simple Workout Log requires notification access in order for the timer to work correctly. " +
                                        "Please tap allow on the next page for the best experience.");
                                aboutdialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                    }
                                });
                                aboutdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                    }
                                });
                                appPrefs.setNotificationDialog();
                                AlertDialog alert = aboutdialog.create();
                                alert.show();
                            }
                            else
                            {
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        }
                    }
                }
                else
                {
                    timerContainer.setVisibility(View.GONE);

                    // Check preferences to show or hide stopwatch
                    if (!appPrefs.getShowStopWatch())
                        stopwatchContainer.setVisibility(View.GONE);
                    else
                    {
                        stopwatchContainer.setVisibility(View.VISIBLE);
                        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                        {
                            if (appPrefs.getNotificationDialog())
                            {
                                AlertDialog.Builder aboutdialog = new AlertDialog.Builder(mContext);
                                aboutdialog.setTitle("Notification Access");
                                aboutdialog.setMessage("Simple Workout Log requires notification access in order for the stopwatch to work correctly. " +
                                        "Please tap allow on the next page for the best experience.");
                                aboutdialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                    }
                                });
                                aboutdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                    }
                                });
                                appPrefs.setNotificationDialog();
                                AlertDialog alert = aboutdialog.create();
                                alert.show();
                            }
                            else
                            {
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        }
                    }
                }

				if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
					((CardioFragment) mSectionsPagerAdapter.getFragment(0)).settingsReturn();
				if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
					((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).settingsReturn();

				if (extras != null)
				{
					if (extras.containsKey("themeChange"))
					{
						themeChange = extras.getBoolean("themeChange", false);
						getIntent().putExtra("themeChange", themeChange);
						recreate();
					}
				}
			}
		}
	}

	/*******************************************************************************************************************
	 * onDestroy()
	 ******************************************************************************************************************/
	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "Activity Destroyed");
		super.onDestroy();
	}


	/*******************************************************************************************************************
	 * Fragment Methods
	 ******************************************************************************************************************/

	private void removeRegisteredFragments()
	{
		// Removes fragments before a new pager adapter is set, so the adapter creates fresh
		// fragments for the new exercise and does not reuse those of the old one. The platform
		// FragmentManager.getFragments exists from API 26, so older devices remove the tracked
		// tabs one by one, using the destroyed flags.
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				List<Fragment> fragments = mFragmentManager.getFragments();
				if (fragments != null)
				{
					FragmentTransaction transaction = mFragmentManager.beginTransaction();
					for (Fragment fragment : fragments)
					{
						transaction.remove(fragment);
					}
					// commitAllowingStateLoss lets the removal go through even after the state has
					// been saved.
					transaction.commitAllowingStateLoss();
				}
			}
			else
			{
				if (!cardioFragmentDestroyed)
					mFragmentManager.beginTransaction().remove(mSectionsPagerAdapter.getFragment(0)).commit();
				if (!strengthFragmentDestroyed)
					mFragmentManager.beginTransaction().remove(mSectionsPagerAdapter.getFragment(0)).commit();
				if (!cardioHistoryFragmentDestroyed)
					mFragmentManager.beginTransaction().remove(mSectionsPagerAdapter.getFragment(1)).commit();
				if (!strengthHistoryFragmentDestroyed)
					mFragmentManager.beginTransaction().remove(mSectionsPagerAdapter.getFragment(1)).commit();
				if (!cardioGraphFragmentDestroyed)
					mFragmentManager.beginTransaction().remove(mSectionsPagerAdapter.getFragment(2)).commit();
				if (!strengthGraphFragmentDestroyed)
					mFragmentManager.beginTransaction().remove(mSectionsPagerAdapter.getFragment(2)).commit();
			}
		}
		catch (IllegalStateException e)
		{
			// An IllegalStateException from a commit is rethrown as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Public setters for the destroyed flags. fragSetStrengthFragmentDestroyed and
	 * fragSetCardioFragmentDestroyed forward to two of them.
	 */
	public void setCardioFragmentDestroyed(boolean cardioFragmentDestroyed)
	{
		this.cardioFragmentDestroyed = cardioFragmentDestroyed;
	}

	public void setCardioHistoryFragmentDestroyed(boolean cardioHistoryFragmentDestroyed)
	{
		this.cardioHistoryFragmentDestroyed = cardioHistoryFragmentDestroyed;
	}

	public void setCardioGraphFragmentDestroyed(boolean cardioGraphFragmentDestroyed)
	{
		this.cardioGraphFragmentDestroyed = cardioGraphFragmentDestroyed;
	}

	public void setStrengthFragmentDestroyed(boolean strengthFragmentDestroyed)
	{
		this.strengthFragmentDestroyed = strengthFragmentDestroyed;
	}

	public void setStrengthHistoryFragmentDestroyed(boolean strengthHistoryFragmentDestroyed)
	{
		this.strengthHistoryFragmentDestroyed = strengthHistoryFragmentDestroyed;
	}

	public void setStrengthGraphFragmentDestroyed(boolean strengthGraphFragmentDestroyed)
	{
		this.strengthGraphFragmentDestroyed = strengthGraphFragmentDestroyed;
	}

	/*******************************************************************************************************************
	 * Forward button method - In charge of forward button methods
	 ******************************************************************************************************************/
	private void forwardMethod(int i, boolean b)
    {
        // Decides whether leaving the exercise needs a save prompt and then moves by i rows; b is
        // true for a drawer tap. A super set with any recorded set asks to save the whole group,
        // and an empty group moves on without saving. For a single exercise the fragment decides:
        // true shows the save dialog, false clears the timer and moves. A single exercise with no
        // live fragment does not move.
        if (type.equalsIgnoreCase(STRENGTH_TT))
        {
            if (isSuperSet)
            {
                if (!emptySuperSet())
                {
                    fragSaveSuperSet(true, i, b);
                }
                else
                {
                    fragForward(false, i, b);
                }
            }
            else
            {
                if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
                {
                    if (((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).forwardMethod())
                    {
                        showRoutineStrengthDialogForward(i, b);
                    }
                    else
                    {
                        // Nothing to save: the timer returns to the saved value and the move is
                        // made with save false.
                        resetTimer();
                        fragForward(false, i, b);
                    }
                }
            }
        }
        else
        {
            // Cardio rows never take the super set path here. The same prompt logic runs, but it
            // clears the stopwatch instead.
            if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
                if (((CardioFragment) mSectionsPagerAdapter.getFragment(0)).forwardMethod())
                {
                    showRoutineCardioDialogForward(i, b);
                }
                else
                {
                    resetStopwatch();
                    fragForward(false, i, b);
                }
        }
    }

	/*******************************************************************************************************************
	 * Forward
	 * Once the forward button method is complete call this to perform forward action
	 ******************************************************************************************************************/
	public void forward(final boolean save, final int i, final boolean listViewClick)
	{
		// Makes a forward move of i rows once any save is done. save marks a single exercise
		// complete and picks the end-of-routine dialog; listViewClick means the row was tapped, so
		// loc lands on it exactly. The pager, title, timer value and clock visibility are rebuilt
		// for the new row; going past the last row shows a dialog instead.
		closeKeyboard();
		// isSuperSet changes below, and the dialogs need the value it had on entry.
		final boolean isSS = isSuperSet;
		if (!isSS && save)
		{
			// loc is -1 when "Run again" calls back in with save true, and this guard skips
			// marking a row then.
			if(loc > -1)
			{
				completedExercises[loc] = true;
				adapter.setCompletedExercises(completedExercises);
				adapter.notifyDataSetChanged();
			}
		}
		// For a drawer tap, loc is now the tapped row.
		loc += i;
		appPrefs.setCurrentLoc(loc);
		// A button move out of a super set skips the remaining members. Example: a group on rows 3
		// to 5, loc 4 and superSetLoc 1: loc becomes 5 above, then 5 + 3 - 1 - 1 = 6, the first
		// row after the group.
		if (isSuperSet)
			if (!listViewClick)
			{
				loc = loc + superSets.size() - superSetLoc - 1;
				appPrefs.setCurrentLoc(loc);
				isSuperSet = false;
			}
		// A drawer move also ends super set mode. It is turned on again below if the new row is
		// linked.
		if (isSuperSet)
		{
			isSuperSet = false;
		}
		if (loc < routine.size())
		{
			// Drops the pending entry values so that the new exercise's fragment starts empty.
			clearOnSaveInstanceState();
			if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
				((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).setDoOnSaveInstanceState();
			else if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
				((CardioFragment) mSectionsPagerAdapter.getFragment(0)).setDoOnSaveInstanceState();

			// The old fragments are removed and the flags set first, so later calls can't reach a
			// fragment of the old exercise.
			removeRegisteredFragments();
			cardioFragmentDestroyed = true;
			strengthFragmentDestroyed = true;
			cardioHistoryFragmentDestroyed = true;
			strengthHistoryFragmentDestroyed = true;
			// Entering a group. j counts the steps back to the group's first row, which is the
			// member index of the target. Example: a drawer tap on row 5 of a group on rows 3 to 5
			// scans back to 4 and then to 3 ("bottom"), so j is 2 and loc stays 5. A button move
			// arrives on row 3 itself, which is "bottom", so there is no scan and j is 0.
			if (routine.get(loc)[4].equalsIgnoreCase("true"))
			{
				// it is a super set
				int index = loc;
				int j = 0;
				if (!routine.get(index)[5].equalsIgnoreCase("bottom"))
				{
					while (routine.get(index)[4].equalsIgnoreCase("true"))
					{
						index--;
						j++;
						if (index == 0 || routine.get(index)[5].equalsIgnoreCase("bottom"))
							break;
					}
				}
				Calendar c = Calendar.getInstance();
				// A button move shows the group's first row; a tapped row keeps loc on the tapped
				// member.
				if (!listViewClick)
					loc = index;
				superSetLoc = j;
				appPrefs.setCurrentSuperSetLoc(superSetLoc);
				isSuperSet = true;
				emptySuperSet = true;
				// A new group starts with fresh, empty members and a new shared timestamp.
				superSets = new ArrayList<>();
				while (routine.get(index)[4].equalsIgnoreCase("true"))
				{
					superSets.add(new SuperSet(index, dateFormat.format(c.getTime()) + " " + timeFormat.format(c.getTime())));
					index++;
					if (index > routine.size() - 1 || routine.get(index - 1)[5].equalsIgnoreCase("top"))
						break;
				}
                appPrefs.setCurrentLoc(loc);
			}
			// For a tapped member, loc is that member, so its own name, id and type are used.
			mName = routine.get(loc)[0];
			id = routine.get(loc)[2];
			type = routine.get(loc)[3];
			mContext.setTitle(mName);
			// Shows this exercise's saved rest time.
			loadTimer(id);

			// A new adapter makes the pager call getItem again, which builds fragments of the new
			// type with the pending values.
			mSectionsPagerAdapter = new SectionsPagerAdapter(mFragmentManager);
			mViewPager.setAdapter(mSectionsPagerAdapter);

			if (type.equalsIgnoreCase(STRENGTH_TT))
			{
				stopwatchContainer.setVisibility(View.GONE);

                // Check preferences to show or hide timer
                if (!appPrefs.getShowTimer())
                    timerContainer.setVisibility(View.GONE);
                else
                {
                    timerContainer.setVisibility(View.VISIBLE);
                    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                    {
                        if (appPrefs.getNotificationDialog())
                        {
                            AlertDialog.Builder aboutdialog = new AlertDialog.Builder(mContext);
                            aboutdialog.setTitle("Notification Access");
                            aboutdialog.setMessage("Simple Workout Log requires notification access in order for the timer to work correctly. " +
                                    "Please tap allow on the next page for the best experience.");
                            aboutdialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                }
                            });
                            aboutdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                public void onCancel(DialogInterface dialog)
                                {
                                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                }
                            });
                            appPrefs.setNotificationDialog();
                            AlertDialog alert = aboutdialog.create();
                            alert.show();
                        }
                        else
                        {
                            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    }
                }
            }
            else
            {
                timerContainer.setVisibility(View.GONE);

                // Check preferences to show or hide stopwatch
                if (!appPrefs.getShowStopWatch())
                    stopwatchContainer.setVisibility(View.GONE);
                else
                {
                    stopwatchContainer.setVisibility(View.VISIBLE);
                    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                    {
                        if (appPrefs.getNotificationDialog())
                        {
                            AlertDialog.Builder aboutdialog = new AlertDialog.Builder(mContext);
                            aboutdialog.setTitle("Notification Access");
                            aboutdialog.setMessage("Simple Workout Log requires notification access in order for the stopwatch to work correctly. " +
                                    "Please tap allow on the next page for the best experience.");
                            aboutdialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                }
                            });
                            aboutdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                public void onCancel(DialogInterface dialog)
                                {
                                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                }
                            });
                            appPrefs.setNotificationDialog();
                            AlertDialog alert = aboutdialog.create();
                            alert.show();
                        }
                        else
                        {
                            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    }
                }
            }
			// Highlights the new row in the drawer.
			adapter.setSelectedItem(loc);
			adapter.notifyDataSetChanged();
		}
		else
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
			// save true means the last exercise was just saved, so the routine counts as finished;
			// otherwise the end was reached by navigating.
			if (save)
			{
				alertDialog.setTitle("Finished?");
				alertDialog.setMessage("You have completed the routine. Would you like to run it again?");
				alertDialog.setCancelable(false);
				// Restart: loc -1 plus one step gives row 0. The completion flags are left as they
				// are.
				alertDialog.setNegativeButton("Run again", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						isSuperSet = false;
						loc = -1;
						appPrefs.setCurrentLoc(loc);
						forward(save, 1, listViewClick);
					}
				});
				// Steps back to the last exercise and shows it again through a one-step forward
				// call. Example for a single last exercise in 5 rows: loc 5 becomes 3 after the
				// two decrements, and forward makes it 4. For a final group on rows 3 and 4: loc 5
				// becomes 4, minus size 2 gives 2, and forward lands on row 3, the group's first
				// row.
				alertDialog.setNeutralButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Log.d(TAG, "loc: " + loc + " superSetLoc: " + superSetLoc);
						loc--;
						if (!isSS)
						{
							loc--;
                            appPrefs.setCurrentLoc(loc);
							forward(false, 1, listViewClick);
						}
						else
						{
							loc = loc - superSets.size();
							appPrefs.setCurrentLoc(loc);
							forward(false, 1, listViewClick);
						}
					}
				});
				// Ends with RESULT_OK and adds themeChange when the theme changed during the run.
				alertDialog.setPositiveButton("Finish", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Intent returnIntent = new Intent();
						if(themeChange)
							returnIntent.putExtra("themeChange", true);
						setResult(RESULT_OK, returnIntent);
						RunRoutine.this.finish();
					}
				});
			}
			else
			{
				// Reached by navigating past the last row without saving.
				alertDialog.setTitle("End of routine");
				alertDialog.setMessage("You have reached the end of the routine. Would you like to go to the first exercise?");
				alertDialog.setCancelable(false);
				// Goes through forward from loc -1, which lands on row 0.
				alertDialog.setPositiveButton("Go to first", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						isSuperSet = false;
						loc = -1;
						appPrefs.setCurrentLoc(loc);
						forward(save, 1, listViewClick);
					}
				});

				// loc moved past the end and the pager was not rebuilt on this path, so the same
				// fragment stays on screen. loc steps back one row, and isSuperSet gets back the
				// value it had before the call.
				alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						isSuperSet = isSS;
						loc--;
						appPrefs.setCurrentLoc(loc);
					}
				});
			}
			alertDialog.create().show();
		}
		Log.d(TAG, "loc: " + loc + " isSS: " + isSuperSet + " ssloc: " + superSetLoc + " forward");
	}

	/*******************************************************************************************************************
	 * Strength Dialog Forward
	 * Shows a dialog before forward action is performed
	 ******************************************************************************************************************/
	public void showRoutineStrengthDialogForward(final int i, final boolean b)
	{
		// Asks before leaving a single strength exercise. Each callback acts only when its
		// argument is true. Cancel clears the timer and moves without saving. Save clears the
		// timer and asks the fragment to save with forward true and the same steps; the fragment
		// then continues the move.
		FragmentManager mFragmentManager = this.mFragmentManager;
		RunRoutineFrag = RunRoutineFragmentDialog.newInstance(
                new Listeners.RunRoutineDialogFragmentListener()
		{
			@Override
			public void cancelMethod(boolean exercise_deleted)
			{
				if (exercise_deleted)
				{
					resetTimer();
					fragForward(false, i, b);
				}
			}

			@Override
			public void saveMethod(boolean exercise_deleted)
			{
				if (exercise_deleted)
				{
					resetTimer();
					// The fragment is checked again when the dialog answers, which happens some
					// time after it was shown.
					if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
						((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).runSaveStrength(true, i, b, routineID);
				}
			}
		});
		RunRoutineFrag.show(mFragmentManager, "RoutineFragmentDialog");
	}
	/*******************************************************************************************************************
	 * Cardio Dialog Forward
	 * Shows a dialog before forward action is performed
	 ******************************************************************************************************************/
	public void showRoutineCardioDialogForward(final int i, final boolean b)
	{
		// Cardio counterpart: the stopwatch is cleared and runSaveCardio does the save and the
		// move.
		FragmentManager mFragmentManager = this.mFragmentManager;
		RunRoutineFrag = RunRoutineFragmentDialog.newInstance(
                new Listeners.RunRoutineDialogFragmentListener()
		{
			@Override
			public void cancelMethod(boolean exercise_deleted)
			{
				if (exercise_deleted)
				{
					resetStopwatch();
					fragForward(false, i, b);
				}
			}

			@Override
			public void saveMethod(boolean exercise_deleted)
			{
				if (exercise_deleted)
				{
					resetStopwatch();
					if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
						((CardioFragment) mSectionsPagerAdapter.getFragment(0)).runSaveCardio(true, i, b, routineID);
				}
			}
		});
		RunRoutineFrag.show(mFragmentManager, "RoutineFragmentDialog");
	}

	/*******************************************************************************************************************
	 * Backward Button Method - Handles Backward button actions
	 ******************************************************************************************************************/

	private void backwardMethod(int i, boolean b)
	{
		// Backward counterpart of forwardMethod. Here the super set case also needs the live
		// strength fragment, so nothing happens without it.
		if (type.equalsIgnoreCase(STRENGTH_TT))
		{
			if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
			{
				if (isSuperSet)
				{
					if (!emptySuperSet())
					{
						fragSaveSuperSet(false, i, b);
					}
					else
					{
						fragBackward(false, i, b);
					}
				}
				else
				{
					if (((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).backwardMethod())
						showRoutineStrengthDialogBackward(i, b);
					else
					{
						resetTimer();
						fragBackward(false, i, b);
					}
				}
			}
		}
		else
		{
			if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
			{
				if (((CardioFragment) mSectionsPagerAdapter.getFragment(0)).backwardMethod())
					showRoutineCardioDialogBackward(i, b);
				else
				{
					resetStopwatch();
					fragBackward(false, i, b);
				}
			}
		}
	}

	/*******************************************************************************************************************
	 * Backward
	 * Once the backward button method is complete call this to perform backward action
	 ******************************************************************************************************************/

	public void backward(final boolean save, final int i, boolean listViewClick)
	{
		// Makes a backward move of i rows once any save is done. Landing in a group, a button move
		// shows the first member and a tapped row shows the tapped member. Going before row 0 asks
		// whether to wrap to the last exercise.
		closeKeyboard();
		final boolean isSS = isSuperSet;
		if (!isSS && save)
		{
			// Only a single saved exercise is marked here; super set members are marked by the
			// save task.
			completedExercises[loc] = true;
			adapter.setCompletedExercises(completedExercises);
			adapter.notifyDataSetChanged();
		}
		// A button move from a super set starts from the group's first row, so it leaves the group.
		if (isSS && !listViewClick)
			loc -= superSetLoc;
		// Example: a group on rows 3 to 5, loc 4, superSetLoc 1 and a button press: loc becomes 3
		// above and then 2, the row before the group.
		loc -= i;
		appPrefs.setCurrentLoc(loc);
		isSuperSet = false;
		// -1 means the move went past the first row.
		if (loc >= 0)
		{
			clearOnSaveInstanceState();
			if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
				((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).setDoOnSaveInstanceState();
			else if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
				((CardioFragment) mSectionsPagerAdapter.getFragment(0)).setDoOnSaveInstanceState();

			removeRegisteredFragments();
			cardioFragmentDestroyed = true;
			strengthFragmentDestroyed = true;
			cardioHistoryFragmentDestroyed = true;
			strengthHistoryFragmentDestroyed = true;
			// Example: a button move back from row 6 lands on row 5, the last member of a group on
			// rows 3 to 5. The scan passes 4 and 3, but the button case then sets loc to 3 and j
			// to 0, so the first member shows. A drawer tap on row 4 keeps loc 4 and j 1.
			if (routine.get(loc)[4].equalsIgnoreCase("true"))
			{
				// it is a super set
				int index = loc;
				int j = 0;
				if (!routine.get(index)[5].equalsIgnoreCase("bottom"))
				{
					while (routine.get(index)[4].equalsIgnoreCase("true"))
					{
						index--;
						j++;
						if (index == 0 || routine.get(index)[5].equalsIgnoreCase("bottom"))
							break;
					}
				}
				Calendar c = Calendar.getInstance();
				if (!listViewClick)
				{
					loc = index;
					j = 0;
				}
				superSetLoc = j;
				isSuperSet = true;
				emptySuperSet = true;
				superSets = new ArrayList<>();
				while (routine.get(index)[4].equalsIgnoreCase("true"))
				{
					superSets.add(new SuperSet(index, dateFormat.format(c.getTime()) + " " + timeFormat.format(c.getTime())));
					index++;
					if (index > routine.size() - 1 || routine.get(index - 1)[5].equalsIgnoreCase("top"))
						break;
				}
				// Both positions are stored so that a resume opens the same member.
				appPrefs.setCurrentSuperSetLoc(superSetLoc);
				appPrefs.setCurrentLoc(loc);
				Log.d(TAG, "loc: " + loc + " ssloc: " + superSetLoc);
			}

			mName = routine.get(loc)[0];
			id = routine.get(loc)[2];
			type = routine.get(loc)[3];
			mContext.setTitle(mName);
			loadTimer(id);

			// As in forward, the new adapter builds fragments for the new row.
			mSectionsPagerAdapter = new SectionsPagerAdapter(mFragmentManager);
			mViewPager.setAdapter(mSectionsPagerAdapter);

			if (type.equalsIgnoreCase(STRENGTH_TT))
			{
				stopwatchContainer.setVisibility(View.GONE);

                // Check preferences to show or hide timer
                if (!appPrefs.getShowTimer())
                    timerContainer.setVisibility(View.GONE);
                else
                {
                    timerContainer.setVisibility(View.VISIBLE);
                    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                    {
                        if (appPrefs.getNotificationDialog())
                        {
                            AlertDialog.Builder aboutdialog = new AlertDialog.Builder(mContext);
                            aboutdialog.setTitle("Notification Access");
                            aboutdialog.setMessage("Simple Workout Log requires notification access in order for the timer to work correctly. " +
                                    "Please tap allow on the next page for the best experience.");
                            aboutdialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                }
                            });
                            aboutdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                public void onCancel(DialogInterface dialog)
                                {
                                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                }
                            });
                            appPrefs.setNotificationDialog();
                            AlertDialog alert = aboutdialog.create();
                            alert.show();
                        }
                        else
                        {
                            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    }
                }
            }
            else
            {
                timerContainer.setVisibility(View.GONE);

                // Check preferences to show or hide stopwatch
                if (!appPrefs.getShowStopWatch())
                    stopwatchContainer.setVisibility(View.GONE);
                else
                {
                    stopwatchContainer.setVisibility(View.VISIBLE);
                    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                    {
                        if (appPrefs.getNotificationDialog())
                        {
                            AlertDialog.Builder aboutdialog = new AlertDialog.Builder(mContext);
                            aboutdialog.setTitle("Notification Access");
                            aboutdialog.setMessage("Simple Workout Log requires notification access in order for the stopwatch to work correctly. " +
                                    "Please tap allow on the next page for the best experience.");
                            aboutdialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                }
                            });
                            aboutdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                public void onCancel(DialogInterface dialog)
                                {
                                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                }
                            });
                            appPrefs.setNotificationDialog();
                            AlertDialog alert = aboutdialog.create();
                            alert.show();
                        }
                        else
                        {
                            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    }
                }
            }
            adapter.setSelectedItem(loc);
            adapter.notifyDataSetChanged();
        }
        else
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle("Beginning of routine");
            alertDialog.setMessage("You have reached the beginning of the routine. Would you like to go to the last exercise?");
            alertDialog.setCancelable(false);
            // Puts loc one past the target and calls backward with the original step, which is 1
            // for a button, so backward does the rebuilding. If the last row is in a group, the
            // target is the group's first row. Example: 5 rows ending with a group on rows 3 and
            // 4: the loop moves from 4 to 3 ("bottom"), loc becomes 4 after the increment, and
            // backward lands on row 3 and enters the group.
            alertDialog.setPositiveButton("Go to last", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    isSuperSet = false;
                    loc = routine.size() - 1;
                    appPrefs.setCurrentLoc(loc);
                    if (routine.get(loc)[4].equalsIgnoreCase("true"))
                    {
                        int index = loc;
                        while (routine.get(index)[4].equalsIgnoreCase("true"))
                        {
                            if (index < 0 || routine.get(index)[5].equalsIgnoreCase("bottom"))
                            {
                                break;
                            }
                            index--;
                        }
                        loc = index;
                        appPrefs.setCurrentLoc(loc);
                    }
                    loc++;
                    appPrefs.setCurrentLoc(loc);
                    backward(save, i, listViewClick);
                }
            });

            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    isSuperSet = isSS;
                    // loc is restored by one. If that row is inside a super set, loc moves back to
                    // the group's first row, plus superSetLoc when a super set was left, so the
                    // member shown before is kept.
                    loc++;
                    appPrefs.setCurrentLoc(loc);
                    if (routine.get(loc)[4].equalsIgnoreCase("true"))
                    {
                        int index = loc;
                        while (routine.get(index)[4].equalsIgnoreCase("true"))
                        {
                            if (index - 1 < 0 || routine.get(index)[5].equalsIgnoreCase("bottom"))
                            {
                                index--;
                                break;
                            }
                            index--;
                        }
                        loc = index + 1 + (isSS ? superSetLoc : 0);
                        appPrefs.setCurrentLoc(loc);
                    }
                }
            });
            AlertDialog dialog = alertDialog.create();
            dialog.show();
        }
        Log.d(TAG, "loc: " + loc + " isSS: " + isSuperSet + " ssloc: " + superSetLoc + " backward");
    }

	/*******************************************************************************************************************
	 * Strength Dialog Backward
	 * Shows a dialog before backward action is performed
	 ******************************************************************************************************************/
	public void showRoutineStrengthDialogBackward(final int i, final boolean b)
	{
		// Backward counterpart of showRoutineStrengthDialogForward: save runs with forward false,
		// and cancel moves back without saving.
		FragmentManager mFragmentManager = this.mFragmentManager;
		RunRoutineFrag = RunRoutineFragmentDialog.newInstance(
                new Listeners.RunRoutineDialogFragmentListener()
		{
			@Override
			public void cancelMethod(boolean exercise_deleted)
			{
				if (exercise_deleted)
				{
					resetTimer();
					fragBackward(false, i, b);
				}
			}

			@Override
			public void saveMethod(boolean exercise_deleted)
			{
				if (exercise_deleted)
				{
					resetTimer();
					if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
						((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).runSaveStrength(false, i, b, routineID);
				}
			}
		});
		RunRoutineFrag.show(mFragmentManager, "RoutineFragmentDialog");
	}

	/*******************************************************************************************************************
	 * Cardio Dialog Backward
	 * Shows a dialog before backward action is performed
	 ******************************************************************************************************************/
	public void showRoutineCardioDialogBackward(final int i, final boolean b)
	{
		// Cardio backward counterpart, which clears the stopwatch.
		FragmentManager mFragmentManager = this.mFragmentManager;
		RunRoutineFrag = RunRoutineFragmentDialog.newInstance(
                new Listeners.RunRoutineDialogFragmentListener()
		{
			@Override
			public void cancelMethod(boolean exercise_deleted)
			{
				if (exercise_deleted)
				{
					resetStopwatch();
					fragBackward(false, i, b);
				}
			}

			@Override
			public void saveMethod(boolean exercise_deleted)
			{
				if (exercise_deleted)
				{
					resetStopwatch();
					if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
						((CardioFragment) mSectionsPagerAdapter.getFragment(0)).runSaveCardio(false, i, b, routineID);
				}
			}

		});
		RunRoutineFrag.show(mFragmentManager, "RoutineFragmentDialog");
	}

	/*******************************************************************************************************************
	 * Go to super set
	 ******************************************************************************************************************/

	public void gotToSuperSet(int i, boolean isForward)
	{
		// Switches to another member of the group on screen without leaving it, after storing the
		// current entry in superSets so it shows again on return. Example for a group on rows 3 to
		// 5: forward from loc 3, superSetLoc 0 to row 5 gives 0 + 5 - 3 = 2. Back from loc 5,
		// superSetLoc 2 to row 4 gives 4 - (5 - 2) = 1. Nothing happens while the entry fragment
		// is gone.
		closeKeyboard();
		if (mSectionsPagerAdapter.getFragment(0) != null)
		{
			// The group counts as non-empty once any member has a set.
			if (((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).getCompletedSets().size() > 0)
				emptySuperSet = false;
			superSets.get(superSetLoc).setSets(((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).getCompletedSets());
			superSets.get(superSetLoc).setLastRep(((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).getRepsNumberOf());
			superSets.get(superSetLoc).setLastWeight(((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).getRepsWeight());
			superSets.get(superSetLoc).setNotes(((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).getNotes());
			if (isForward)
				superSetLoc += i - loc;
			else
				superSetLoc = i - (loc - superSetLoc);
			loc = i;
			appPrefs.setCurrentSuperSetLoc(superSetLoc);
			appPrefs.setCurrentLoc(loc);
			// Rebuilds the pager for the new member.
			loadSuperSet();
			adapter.setSelectedItem(loc);
			adapter.notifyDataSetChanged();
			Log.d(TAG, "loc: " + loc + " isSS: " + isSuperSet + " ssloc: " + superSetLoc + " gotToSuperSet");
		}
	}

	/*******************************************************************************************************************
	 * Next super set
	 ******************************************************************************************************************/

	public void nextSuperSet(final ArrayList<String[]> completedSets, String lastRep, String lastWeight, String notes)
	{
		// Reached through fragNextSuperSet. It stores the handed-over entry in the current member
		// and steps to the next one, wrapping after the last. Example: a group on rows 3 to 5 at
		// loc 5, superSetLoc 2: the increments give 3 and 6, so superSetLoc becomes 0 and loc
		// becomes 6 - 3 = 3.
		closeKeyboard();
		Log.d(TAG, "completedSets.size() > 0 " + (completedSets.size() > 0));
		if (completedSets.size() > 0)
			emptySuperSet = false;
		superSets.get(superSetLoc).setSets(completedSets);
		superSets.get(superSetLoc).setLastRep(lastRep);
		superSets.get(superSetLoc).setLastWeight(lastWeight);
		superSets.get(superSetLoc).setNotes(notes);
		superSetLoc++;
		loc++;
		if (superSetLoc > superSets.size() - 1)
		{
			superSetLoc = 0;
			loc -= superSets.size();
		}
		appPrefs.setCurrentSuperSetLoc(superSetLoc);
		appPrefs.setCurrentLoc(loc);
		loadSuperSet();
		adapter.setSelectedItem(loc);
		adapter.notifyDataSetChanged();
		Log.d(TAG, "loc: " + loc + " isSS: " + isSuperSet + " ssloc: " + superSetLoc + " nextSuperSet");
	}

	/*******************************************************************************************************************
	 * Previous super set
	 ******************************************************************************************************************/

	public void previousSuperSet(final ArrayList<String[]> completedSets, String lastRep, String lastWeight, String notes)
	{
		// Reached through fragPreviousSuperSet, and wraps from the first member to the last.
		// Example: the same group at loc 3, superSetLoc 0: the decrements give -1 and 2, which
		// wrap to superSetLoc 2 and loc 2 + 3 = 5.
		closeKeyboard();
		Log.d(TAG, "completedSets.size() > 0 " + (completedSets.size() > 0));
		if (completedSets.size() > 0)
			emptySuperSet = false;
		superSets.get(superSetLoc).setSets(completedSets);
		superSets.get(superSetLoc).setLastRep(lastRep);
		superSets.get(superSetLoc).setLastWeight(lastWeight);
		superSets.get(superSetLoc).setNotes(notes);
		superSetLoc--;
		loc--;
		if (superSetLoc < 0)
		{
			superSetLoc = superSets.size() - 1;
			loc += superSets.size();
		}
		appPrefs.setCurrentSuperSetLoc(superSetLoc);
		appPrefs.setCurrentLoc(loc);
		loadSuperSet();
		adapter.setSelectedItem(loc);
		adapter.notifyDataSetChanged();
		Log.d(TAG, "loc: " + loc + " isSS: " + isSuperSet + " ssloc: " + superSetLoc + " previousSuperSet");
	}

	public void closeKeyboard()
	{
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// this is the view which is
		// currently in focus
		View currentFocusedView = getCurrentFocus();
		// Nothing is hidden when no view has focus.
		if (currentFocusedView != null)
		{
			inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
		}
	}

	public boolean emptySuperSet()
	{
		// True while no member of the group has a set. The stored flag does not see sets entered
		// in the fragment on screen that have not yet been copied to superSets, so the live
		// fragment is asked too.
		if (mSectionsPagerAdapter.getFragment(0) != null)
		{
			if (((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).getCompletedSets().size() > 0)
				emptySuperSet = false;
		}
		return emptySuperSet;
	}

	/*******************************************************************************************************************
	 * Refresh the history and graph tabs after an entry changes
	 ******************************************************************************************************************/
	@Override
	public void onCardioHistory(int position)
	{
		// Removes the entry at position from the history tab and reloads the graph. Each step runs
		// only while that tab's fragment is alive.
		if (!cardioHistoryFragmentDestroyed && mSectionsPagerAdapter.getFragment(1) != null)
		{
			((CardioHistoryFragment) mSectionsPagerAdapter.getFragment(1)).removeItem(position);
		}

		if (!cardioGraphFragmentDestroyed && mSectionsPagerAdapter.getFragment(2) != null)
		{
			((CardioGraphFragment) mSectionsPagerAdapter.getFragment(2)).updateData();
		}
	}

	@Override
	public void onStrengthHistory(int position)
	{
		if (!strengthHistoryFragmentDestroyed && mSectionsPagerAdapter.getFragment(1) != null)
		{
			((StrengthHistoryFragment) mSectionsPagerAdapter.getFragment(1)).removeItem(position);
		}

		if (!strengthGraphFragmentDestroyed && mSectionsPagerAdapter.getFragment(2) != null)
		{
			((StrengthGraphFragment) mSectionsPagerAdapter.getFragment(2)).updateData();
		}
	}

	/**
	 * Applies an edited cardio entry from onActivityResult to the history row at position and
	 * reloads the graph.
	 */
	public void updateItemCardio(int position, String date, String time, String hr, String min, String sec, String distance,
	                             String heart, String calories, String notes, String dateTime)
	{
		if (!cardioHistoryFragmentDestroyed && mSectionsPagerAdapter.getFragment(1) != null)
		{
			((CardioHistoryFragment) mSectionsPagerAdapter.getFragment(1)).updateItem(position, date, time, hr, min, sec, distance,
					heart, calories, notes, dateTime);
		}

		if (!cardioGraphFragmentDestroyed && mSectionsPagerAdapter.getFragment(2) != null)
		{
			((CardioGraphFragment) mSectionsPagerAdapter.getFragment(2)).updateData();
		}
	}

	/**
	 * Strength counterpart of updateItemCardio.
	 */
	public void updateItemStrength(int position, String date, String time, ArrayList<String[]> completedSets, String notes,
	                               String dateTime)
	{
		if (!strengthHistoryFragmentDestroyed && mSectionsPagerAdapter.getFragment(1) != null)
		{
			((StrengthHistoryFragment) mSectionsPagerAdapter.getFragment(1)).updateItem(position, date, time, completedSets, notes, dateTime);
		}

		if (!strengthGraphFragmentDestroyed && mSectionsPagerAdapter.getFragment(2) != null)
		{
			((StrengthGraphFragment) mSectionsPagerAdapter.getFragment(2)).updateData();
		}
	}

	/*******************************************************************************************************************
	 * Populate timer for exercise
	 ******************************************************************************************************************/

	@SuppressLint("SetTextI18n")
	private void loadTimer(String id)
	{
		// getSavedTimer gives minutes at index 0 and seconds at index 1 for this exercise, and
		// both become the face value. Example: 2 and 30 show "02:30".
		int[] time = appPrefs.getSavedTimer(id);
		savedMinutes = time[0];
		savedSeconds = time[1];

		minutesTimer = savedMinutes;
		secondsTimer = savedSeconds;
		if (minutesTimer < 10)
			timeString = "0" + minutesTimer + ":";
		else
			timeString = minutesTimer + ":";
		if (secondsTimer < 10)
			timeString += "0" + secondsTimer;
		else
			timeString += secondsTimer;
		timerText.setText(timeString);
	}

	/*******************************************************************************************************************
	 * Load super set after super set button is pressed
	 ******************************************************************************************************************/

	private void loadSuperSet()
	{
		// Rebuilds the pager for superSets.get(superSetLoc). The old fragment is removed first,
		// and getItem then hands the member's stored sets, reps, weight and notes to the new one.
		if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
		{
			((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).setDoOnSaveInstanceState();
		}
		removeRegisteredFragments();
		mName = routine.get(superSets.get(superSetLoc).getLoc())[0];
		id = routine.get(superSets.get(superSetLoc).getLoc())[2];
		type = routine.get(superSets.get(superSetLoc).getLoc())[3];
		mContext.setTitle(mName);
		loadTimer(id);

		mSectionsPagerAdapter = new SectionsPagerAdapter(mFragmentManager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		if (type.equalsIgnoreCase(STRENGTH_TT))
		{
			stopwatchContainer.setVisibility(View.GONE);

            // Check preferences to show or hide timer
            if (!appPrefs.getShowTimer())
                timerContainer.setVisibility(View.GONE);
            else
            {
                timerContainer.setVisibility(View.VISIBLE);
                if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                {
                    if (appPrefs.getNotificationDialog())
                    {
                        AlertDialog.Builder aboutdialog = new AlertDialog.Builder(mContext);
                        aboutdialog.setTitle("Notification Access");
                        aboutdialog.setMessage("Simple Workout Log requires notification access in order for the timer to work correctly. " +
                                "Please tap allow on the next page for the best experience.");
                        aboutdialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        });
                        aboutdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        });
                        appPrefs.setNotificationDialog();
                        AlertDialog alert = aboutdialog.create();
                        alert.show();
                    }
                    else
                    {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
            }
        }
        else
        {
            timerContainer.setVisibility(View.GONE);

            // Check preferences to show or hide stopwatch
            if (!appPrefs.getShowStopWatch())
                stopwatchContainer.setVisibility(View.GONE);
            else
            {
                stopwatchContainer.setVisibility(View.VISIBLE);
                if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                {
                    if (appPrefs.getNotificationDialog())
                    {
                        AlertDialog.Builder aboutdialog = new AlertDialog.Builder(mContext);
                        aboutdialog.setTitle("Notification Access");
                        aboutdialog.setMessage("Simple Workout Log requires notification access in order for the stopwatch to work correctly. " +
                                "Please tap allow on the next page for the best experience.");
                        aboutdialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        });
                        aboutdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        });
                        appPrefs.setNotificationDialog();
                        AlertDialog alert = aboutdialog.create();
                        alert.show();
                    }
                    else
                    {
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
            }
        }
    }

	/*******************************************************************************************************************
	 * Ask whether to save all exercises of the super set to the database
	 ******************************************************************************************************************/
	public void saveSuperSet(final boolean superSetForward, final int i, final boolean listViewClick)
	{
		// Asks before writing a super set. Save clears the timer and runs the save task, which
		// moves only if something was written. Discard moves in the same direction without writing
		// anything. Cancel stays on the exercise.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("Save superset?");
		alertDialog.setMessage("Are you sure you want to save all exercises in the superset?");
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				resetTimer();
				saveSuperSet save = new saveSuperSet(superSetForward, i, listViewClick);
				save.execute();
            }
        });
        alertDialog.setNeutralButton("Discard", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // save is passed as true, but forward and backward only mark single exercises, so
                // for a group it only picks the end-of-routine dialog.
                if (superSetForward)
                    forward(true, i, listViewClick);
                else
                    backward(true, i, listViewClick);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

	/**
	 * Writes each member of the group that has at least one set with reps above zero: one workouts
	 * row per member, then one reps row per such set, linked by the new row's id. Runs in the
	 * background behind a progress dialog, then moves on or tells the fragment that nothing was
	 * saved.
	 */
	private class saveSuperSet extends AsyncTask<Void, Void, String>
	{
		/**
		 * Direction, step count and list-click flag of the move to make after saving.
		 */
		private boolean superSetForward, listViewClick;
		private int i;

		/**
		 * emptySets stays true when no member had a qualifying set; emptyExercise is worked out
		 * again for each member.
		 */
		private boolean emptySets, emptyExercise;
		private ProgressDialog dialog;

		saveSuperSet(boolean superSetForward, int i, boolean listViewClick)
		{
			this.superSetForward = superSetForward;
			this.i = i;
			this.listViewClick = listViewClick;
		}

		@Override
		protected void onPreExecute()
		{
			// Dismisses a dialog left over from an earlier run before showing a new one.
			if (dialog != null && dialog.isShowing())
			{
				dialog.dismiss();
			}

			dialog = new ProgressDialog(mContext);
			dialog.setMessage("Saving...");
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mContext));
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... voids)
		{
			emptySets = true;
			Calendar c = Calendar.getInstance();
			try
			{
				// All members share the timestamp made when the group was built, so the first one
				// is parsed. If parsing fails, the calendar keeps the current time.
				c.setTime(datetimeFormat.parse(superSets.get(0).getDateTime()));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			String date = dateFormat.format(c.getTime());
			String time = timeFormat.format(c.getTime());
			// This loop's i is the member index and shadows the step count field that
			// onPostExecute uses.
			for (int i = 0; i < superSets.size(); i++)
			{
				emptyExercise = true;
				for (int j = 0; j < superSets.get(i).getSets().size(); j++)
				{
					String reps = superSets.get(i).getSets().get(j)[0];
					// A set counts only with a non-empty reps value above zero, and one such set
					// is enough to save the member.
					if (reps.length() != 0 && Integer.parseInt(reps) > 0)
					{
						emptyExercise = false;
						emptySets = false;
						break;
					}
				}
				if (!emptyExercise)
				{
                    checkDBForOpen();
                    // Line breaks are removed from the name and notes and both are trimmed. The
                    // type column gets the strength value for every member.
                    database.execSQL("INSERT INTO workouts (date, time, exercise_id, exercise, type, comment, routine_id) VALUES (?, ?, ?, ?, ?, ?, ?);",
                            new Object[]{date, time,
                                    routine.get(superSets.get(i).getLoc())[2],
                                    routine.get(superSets.get(i).getLoc())[0].replaceAll("[\n\r]", "").trim(),
                                    STRENGTH_TT,
                                    superSets.get(i).getNotes().replaceAll("[\n\r]", "").trim(), routineID});
                    checkDBForOpen();
                    // last_insert_rowid returns the id of the workouts row just inserted on this
                    // connection, which becomes date_id for the member's reps rows.
                    Cursor cursor = database.rawQuery("SELECT last_insert_rowid()", null);
                    if (cursor.moveToFirst())
                    {
                        int dbID = cursor.getInt(0);
                        cursor.close();
                        for (int x = 0; x < superSets.get(i).getSets().size(); x++)
                        {
                            String reps = superSets.get(i).getSets().get(x)[0];
                            String weight = superSets.get(i).getSets().get(x)[1];
                            // The same filter as above, so sets with empty or zero reps are not
                            // written.
                            if (reps.length() != 0 && Integer.parseInt(reps) > 0)
                            {
                                // An empty weight is stored as "0".
                                if (weight.length() != 0)
                                {
                                    checkDBForOpen();
                                    database.execSQL("INSERT INTO reps (date_id, weight, rep) VALUES (?, ?, ?);",
                                            new Object[]{String.valueOf(dbID), weight, reps});
                                }
                                else
                                {
                                    checkDBForOpen();
                                    database.execSQL("INSERT INTO reps (date_id, weight, rep) VALUES (?, ?, ?);",
                                            new Object[]{String.valueOf(dbID), "0", reps});
                                }
                            }
                        }
                    }
                    if (cursor != null && !cursor.isClosed())
                    {
                        cursor.close();
                    }
                    // The helper is closed after each member and reopened by checkDBForOpen for
                    // the next one.
                    close();
					// loc - superSetLoc is the group's first row, so the member's row is that plus
					// i. Example: loc 4, superSetLoc 1 and member 2 give row 5.
					if(loc - superSetLoc + i < completedExercises.length)
						completedExercises[loc - superSetLoc + i] = true;
				}
			}
			return "Finished";
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (dialog != null && dialog.isShowing())
			{
				dialog.dismiss();
			}
			// If something was saved, the drawer flags are refreshed and the pending move is made
			// with save true. Otherwise the fragment's superSetEmpty runs and nothing moves.
			if (!emptySets)
			{
				adapter.setCompletedExercises(completedExercises);
				adapter.notifyDataSetChanged();
				if (superSetForward)
					forward(true, i, listViewClick);
				else
					backward(true, i, listViewClick);
			}
			else
			{
				if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
					((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).superSetEmpty();
			}
		}
	}

	/*******************************************************************************************************************
	 * Copy exercise set back to new exercise fragment
	 ******************************************************************************************************************/
	public void copyExercise(final ArrayList<String[]> setsCopied, String notes)
	{
		// Fills the entry tab with sets copied from a history entry and switches to that tab. It
		// is ignored while the strength fragment is not alive.
		if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
		{
			((StrengthFragment) mSectionsPagerAdapter.getFragment(0)).copyExercise(setsCopied, notes);
			tabLayout.getTabAt(0).select();
			mViewPager.setCurrentItem(0);
		}
	}

	public void copyExercise(String hour, String minute, String second, String distance,
	                         String heart, String calories, String notes)
	{
		// Cardio counterpart: it copies time, distance, heart rate, calories and notes.
		if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null)
		{
			((CardioFragment) mSectionsPagerAdapter.getFragment(0)).copyExercise(hour, minute, second, distance, heart, calories, notes);
			tabLayout.getTabAt(0).select();
			mViewPager.setCurrentItem(0);
		}
	}

	/*******************************************************************************************************************
	 * SQLite Open, Close
	 ******************************************************************************************************************/

	private void open() throws SQLException
	{
		// getWritableDatabase opens, or first creates, the database through the helper.
		database = dbHelper.getWritableDatabase();
	}

	private void checkDBForOpen()
	{
		// Opens when there is no database yet or the last one was closed.
		if(database != null)
		{
			if(!database.isOpen())
			{
				open();
			}
		}
		else
		{
			open();
		}
	}
	private void close()
	{
		dbHelper.close();
	}

	/*******************************************************************************************************************
	 * Disable the view pager swipe motions
	 ******************************************************************************************************************/
	public void disableSwipe()
	{
		// requestDisallowInterceptTouchEvent(true) stops the pager and its parents from taking
		// over the current gesture, so holding plus or minus does not swipe tabs. ViewGroup clears
		// the flag when a new gesture starts.
		mViewPager.requestDisallowInterceptTouchEvent(true);
	}

	/*******************************************************************************************************************
	 * Enable the view pager swipe motions
	 ******************************************************************************************************************/
	public void enableSwipe()
	{
		// Lets the pager intercept touches again, so swipes between tabs work.
		mViewPager.requestDisallowInterceptTouchEvent(false);
	}

	/**************************************************************************************************************************************************************************
     *
     *
     * ___________                        .__                         _________                 .___
     * \__    ___/__  _  _______   ______|__| ____    ____            /   _____/ ______________  __ ____ |__| ____  ____   ______
     *   |    |  \  \/ \/ /\__  \ /  ___/  |/    \  / ___\  ______  \_____  \_/ __ \_  __ \  \/ // ___\|  |/ ___\/ __ \ /  ___/
     *   |    |   \     /  / __ \\___ \|  |   |  \/ /_/  >/_____/  /        \  ___/|  | \/\   /\  \___|  \  \__\  ___/ \___ \
     *   |____|    \/\_/  (____  /____  >__|___|  /\___  /        /_______  /\___  >__|    \_/  \___  >__|\___  >___  >____  >
     *                         \/     \/        \//_____/                 \/     \/                 \/        \/    \/     \/
     *
     *
     *************************************************************************************************************************************************************************/
	ServiceConnection mTimerConnection = new ServiceConnection()
	{
		// Called when the connection to the service is lost; the binding flag and the reference
		// are dropped.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			Log.w(TAG, "Service is disconnected");
			mTimerBounded = false;
			mTimerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// On binding it keeps the service instance and registers a listener for ticks,
			// permission requests and the end of the countdown. It resets the face when the
			// service reports no time left.
			Log.w(TAG, "Service is connected");
			mTimerBounded = true;
			TimerService.TimerBinder mLocalBinder = (TimerService.TimerBinder) iBinder;
			mTimerService = mLocalBinder.getServerInstance();
			mTimerService.registerListener(new Listeners.TimerUpdateListener()
			{
				@Override
				public void onUpdate(int minutes, int seconds)
				{
					updateTimer(minutes, seconds);
				}

				@Override
				public void onPermissions()
				{
					// On API 28 and lower a custom sound file needs storage permission, and the
					// request code makes onRequestPermissionsResult start the timer once it is
					// granted. requestPermissions exists from API 23, hence the inner check.
					if (android.os.Build.VERSION.SDK_INT <= 28)
					{
						if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED)
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							{
								RunRoutine.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										EXTERNAL_STORAGE);
							}
						}
					}
				}

				@Override
				public void onFinish()
				{
					resetTimer();
				}
			});
			if (mTimerService != null)
			{
			    // Minutes and seconds both at zero or below mean the countdown has ended.
			    if (!(mTimerService.getTime()[0] > 0 || mTimerService.getTime()[1] > 0))
                    resetTimer();
			}
		}
	};

	private void bindToTimerService()
	{
		// bindService connects asynchronously, and only onServiceConnected sets mTimerBounded. So
		// in one call either a bind is started or, when already bound, the face is synced and a
		// listener registered, never both.
		if (!mTimerBounded)
		{
			Log.d(TAG, "Bound to Service");
			bindService(new Intent(this, TimerService.class), mTimerConnection, Context.BIND_AUTO_CREATE);
		}
		if (mTimerBounded)
		{
			Log.d(TAG, "Listener Added");
			// The face is only synced while the strength fragment is alive.
			if (!strengthFragmentDestroyed)
			{
				int[] time = mTimerService.getTime();
				updateTimer(time[0], time[1]);
			}
			mTimerService.registerListener(new Listeners.TimerUpdateListener()
			{
				@Override
				public void onUpdate(int minutes, int seconds)
				{
					updateTimer(minutes, seconds);
				}

				@Override
				public void onFinish()
				{
					resetTimer();
				}

				@Override
				public void onPermissions()
				{
					if (android.os.Build.VERSION.SDK_INT <= 28)
					{
						if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED)
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							{
								RunRoutine.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE);
							}
						}
					}
				}
			});
		}
	}

	private void unBindToTimerService()
	{
		// The listener is removed before unbinding so the service stops calling into this
		// activity.
		if (mTimerBounded)
		{
			mTimerService.unregisterListener();
			Log.w(TAG, "Listener Removed");
			unbindService(mTimerConnection);
			Log.w(TAG, "unBound to Service");
			mTimerBounded = false;
		}
	}

	private boolean isMyTimerServiceRunning()
	{
		// The instance is created only for its class name, which is searched for in
		// getRunningServices. For ordinary apps on API 26 and later that list holds only the app's
		// own services. This check runs on many paths, including each touch of plus and minus.
		Class<?> serviceClass = new TimerService().getClass();

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceClass.getName().equals(service.service.getClassName()))
			{
				Log.i("isMyServiceRunning?", "true");
				return true;
			}
		}
		Log.i("isMyServiceRunning?", "false");
		return false;
	}

    /**
     * Runs before a countdown starts to make sure the alert sound stored in Preferences can be
     * played. It falls back to the default notification sound, or asks for storage permission on
     * API 28 and lower. With sound off, "Silent" chosen, or a timer already running, it calls
     * startTimer at once, and startTimer then stops a running timer.
     */
    @Override
    public void checkPermissions()
    {
        if (!isMyTimerServiceRunning())
        {
            if (appPrefs.getSound() && !appPrefs.getNotification().equalsIgnoreCase("Silent"))
            {
                // An empty setting is replaced by the default notification sound's URI.
                if(appPrefs.getNotification().equals(""))
                {
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    appPrefs.setNotification(alarmSound.toString());
                }
                Uri alarmSound = Uri.parse(appPrefs.getNotification());
                // The default sound is used without further checks.
                if (!alarmSound.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)))
                {
                    RingtoneManager manager = new RingtoneManager(mContext);
                    manager.setType(RingtoneManager.TYPE_NOTIFICATION);
                    // getRingtonePosition returns -1 when the URI is not among the system
                    // notification sounds. The setting then falls back to the default, and that
                    // sound's title is stored.
                    int pos = manager.getRingtonePosition(alarmSound);
                    if(pos == -1)
                    {
                        Uri alarmSound1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone ringtone = RingtoneManager.getRingtone(mContext, alarmSound1);
                        appPrefs.setNotification(alarmSound1.toString());
                        appPrefs.setNotificationTitle(ringtone.getTitle(mContext));
                        startTimer();
                    }
                    else
                    {
                        try
                        {
                            // This prepare call only tests whether the sound can be opened. If it
                            // fails and storage permission is requested, startTimer runs from
                            // onRequestPermissionsResult once it is granted.
                            MediaPlayer alert = new MediaPlayer();
                            try
                            {
                                alert.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                alert.setDataSource(getApplication(), alarmSound);
                                alert.prepare();
                            }
                            finally
                            {
                                alert.release();
                            }
                            startTimer();
                        }
                        catch (Exception e)
                        {
                            // Preparing failed, so the setting is tried as a file path. A missing
                            // file on API 28 and lower without storage permission asks for it, and
                            // startTimer then runs from onRequestPermissionsResult. In any other
                            // case the timer starts anyway.
                            try
                            {
                                File uploadFile = new File(appPrefs.getNotification());
                                if (!uploadFile.exists() && android.os.Build.VERSION.SDK_INT <= 28
                                        && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED)
                                {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                                    {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                EXTERNAL_STORAGE);
                                    }
                                }
                                else
                                {
                                    startTimer();
                                }
                            }
                            catch (Exception f)
                            {
                                // If even building the File throws, the same permission check is
                                // made without the file test.
                                if (android.os.Build.VERSION.SDK_INT <= 28
                                        && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED)
                                {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                                    {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                EXTERNAL_STORAGE);
                                    }
                                }
                                else
                                {
                                    startTimer();
                                }
                            }
                        }
                    }
                }
                else
                {
                    startTimer();
                }
            }
            else
            {
                startTimer();
            }
        }
        else
        {
            startTimer();
        }
    }

	/**
	 * Toggles the countdown service. Starting passes the exercise name and the face value so the
	 * count begins from what is shown, binds to get ticks, and shows the stop icon. Stopping shows
	 * play, unbinds and stops the service. On API 26 and later the service is started as a
	 * foreground service.
	 */
	@Override
	public void startTimer()
	{
		if (!isMyTimerServiceRunning())
		{
			Intent intent = new Intent(mContext, TimerService.class);
			intent.putExtra("mName", mName);
			intent.putExtra("minutes", minutesTimer);
			intent.putExtra("seconds", secondsTimer);
			intent.putExtra("isRoutine", true);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			{
				startForegroundService(intent);
			}
			else
			{
				startService(intent);
			}
			bindToTimerService();
			startstopTimerImageView.setBackgroundResource(R.drawable.outline_stop_white_36);
		}
		else
		{
			startstopTimerImageView.setBackgroundResource(R.drawable.outline_play_arrow_white_36);
			unBindToTimerService();
			stopService(new Intent(mContext, TimerService.class));
		}
	}

	@Override
	public void resetTimer()
	{
		// Stops a running countdown and shows the saved rest time again with the play icon.
		// stopTimer is called first when a service reference exists.
		if (isMyTimerServiceRunning())
		{
			if (mTimerService != null)
			{
				mTimerService.stopTimer();
			}
			unBindToTimerService();
			stopService(new Intent(mContext, TimerService.class));
		}
		startstopTimerImageView.setBackgroundResource(R.drawable.outline_play_arrow_white_36);
		minutesTimer = savedMinutes;
		secondsTimer = savedSeconds;
		if (minutesTimer < 10)
			timeString = "0" + minutesTimer + ":";
		else
			timeString = minutesTimer + ":";
		if (secondsTimer < 10)
			timeString += "0" + secondsTimer;
		else
			timeString += secondsTimer;
		timerText.setText(timeString);
	}

	@SuppressLint("SetTextI18n")
	public void updateTimer(int minutes, int seconds)
	{
		// At zero or below the countdown is over, so the face goes back to the saved rest time for
		// the next set.
		if (minutes <= 0 && seconds <= 0)
		{
			if (startstopTimerImageView != null)
				startstopTimerImageView.setBackgroundResource(R.drawable.outline_play_arrow_white_36);
			minutesTimer = savedMinutes;
			secondsTimer = savedSeconds;
		}
		else
		{
			minutesTimer = minutes;
			secondsTimer = seconds;
		}
		if (minutesTimer < 10)
			timeString = "0" + minutesTimer + ":";
		else
			timeString = minutesTimer + ":";
		if (secondsTimer < 10)
			timeString += "0" + secondsTimer;
		else
			timeString += secondsTimer;
		if (timerText != null)
			timerText.setText(timeString);
	}

	/**
	 * Hold-to-repeat handler for minus. Down records the button's bounds, blocks pager swipes and,
	 * while no countdown runs, starts ticking 5 ms later. Up, cancel or a move outside the bounds
	 * stops the ticking, allows swipes again and stores the new value for this exercise. Returning
	 * true keeps the whole gesture on this view.
	 */
	public View.OnTouchListener minusOnTouchListener = new View.OnTouchListener()
	{
		private Rect rect;

		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				view.setPressed(true);
				// The bounds are in parent coordinates, so the MOVE check below adds the view's
				// left and top to the event's local x and y.
				rect = new Rect(minus.getLeft(), minus.getTop(), minus.getRight(), minus.getBottom());

				fragDisableSwipe();
				if (!isMyTimerServiceRunning())
				{
					counter = 0;
					mDown = true;
					mHandler.postDelayed(mDecrementRunnable, 5);
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				view.setPressed(false);
				// performClick keeps accessibility click handling working for a view that has its
				// own touch listener.
				view.performClick();
				if (!isMyTimerServiceRunning())
				{
					mDown = false;
					mHandler.removeCallbacks(mDecrementRunnable);
					fragEnableSwipe();
					savedMinutes = minutesTimer;
					savedSeconds = secondsTimer;
					appPrefs.setSavedTimer(id, savedMinutes, savedSeconds);
				}
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if (!rect.contains(minus.getLeft() + (int) event.getX(), minus.getTop() + (int) event.getY()))
                {
                    view.setPressed(false);
                    if (!isMyTimerServiceRunning())
                    {
                        mDown = false;
                        mHandler.removeCallbacks(mDecrementRunnable);
                        fragEnableSwipe();
                        savedMinutes = minutesTimer;
                        savedSeconds = secondsTimer;
                        appPrefs.setSavedTimer(id, savedMinutes, savedSeconds);
                    }
                }
            }
            return true;
        }
    };

	/**
	 * Same as minusOnTouchListener, but it drives mIncrementRunnable.
	 */
	public View.OnTouchListener plusOnTouchListener = new View.OnTouchListener()
	{
		private Rect rect;

		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				view.setPressed(true);
				rect = new Rect(plus.getLeft(), plus.getTop(), plus.getRight(), plus.getBottom());

				fragDisableSwipe();
				if (!isMyTimerServiceRunning())
				{
					counter = 0;
					mDown = true;
					mHandler.postDelayed(mIncrementRunnable, 5);
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				view.setPressed(false);
				view.performClick();
				if (!isMyTimerServiceRunning())
				{
					mDown = false;
					mHandler.removeCallbacks(mIncrementRunnable);
					fragEnableSwipe();
					savedMinutes = minutesTimer;
					savedSeconds = secondsTimer;
					appPrefs.setSavedTimer(id, savedMinutes, savedSeconds);
				}
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				if (!rect.contains(plus.getLeft() + (int) event.getX(), plus.getTop() + (int) event.getY()))
				{
					view.setPressed(false);
					if (!isMyTimerServiceRunning())
					{
						mDown = false;
						mHandler.removeCallbacks(mIncrementRunnable);
						fragEnableSwipe();
						savedMinutes = minutesTimer;
						savedSeconds = secondsTimer;
						appPrefs.setSavedTimer(id, savedMinutes, savedSeconds);
					}
				}
			}
			return true;
		}
	};

	/**
	 * Each tick takes increment seconds off the face. Below zero the seconds wrap to 59 and a
	 * minute is borrowed, and the face stops at 00:00. Example: 01:00 becomes 00:59, and 00:00
	 * stays 00:00. Ticks come 300 ms apart after ticks 1 to 4, 75 ms after ticks 5 to 14 and 25 ms
	 * after that, so the fast rate starts about two seconds into the hold.
	 */
	@SuppressLint("SetTextI18n")
	private final Runnable mDecrementRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Once mDown is false no new tick is posted, which ends the chain.
			if (mDown)
			{
				counter++;
				if ((secondsTimer -= increment) < 0)
				{
					secondsTimer = 59;
					if (--minutesTimer < 0)
					{
						minutesTimer = 0;
						secondsTimer = 0;
					}
				}
				if (minutesTimer < 10)
					timeString = "0" + minutesTimer + ":";
				else
					timeString = minutesTimer + ":";
				if (secondsTimer < 10)
					timeString += ("0" + secondsTimer);
				else
					timeString += (secondsTimer);
				timerText.setText(timeString);
				if (counter > 14)
					mHandler.postDelayed(this, 25);
				else if (counter > 4)
					mHandler.postDelayed(this, 75);
				else
					mHandler.postDelayed(this, (3 * 100));
			}
		}
	};

	/**
	 * Adds increment seconds per tick, wrapping 59 to 0 and carrying a minute. The face stops at
	 * 99:59, so minutes never need more than two digits. Example: 00:59 becomes 01:00, and 99:59
	 * stays 99:59. The tick timing is the same as in mDecrementRunnable.
	 */
	@SuppressLint("SetTextI18n")
	private final Runnable mIncrementRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (mDown)
			{
				counter++;
				if ((secondsTimer += increment) > 59)
				{
					secondsTimer = 0;
					if (++minutesTimer > 99)
					{
						minutesTimer = 99;
						secondsTimer = 59;
					}
				}
				if (minutesTimer < 10)
					timeString = "0" + minutesTimer + ":";
				else
					timeString = minutesTimer + ":";
				if (secondsTimer < 10)
					timeString += ("0" + secondsTimer);
				else
					timeString += (secondsTimer);
				timerText.setText(timeString);
				if (counter > 14)
					mHandler.postDelayed(this, 25);
				else if (counter > 4)
					mHandler.postDelayed(this, 75);
				else
					mHandler.postDelayed(this, (3 * 100));
			}
		}
	};

		/**************************************************************************************************************************************************************************
         *
         *
         *  _________ __                __      __        __         __      _________ __                                       ___ ___            __  .__
         * /   _____//  |______ ______ /  \    /  \_____ _/  |_  ____/  |_   /   _____//  |_  ____ ______  __  _  _______  /   |   \_____  _____/  |_|  |__
         * \_____  \\   __\__  \\____ \\   \/\/   /\__  \\   __\/ ___\   __\  \_____  \\   __\/  _ \\____ \ \ \/ \/ /\__  \/    ~    \__  \/    \   __\  |  \
         * /        \|  |  / __ \|  |_> >\        /  / __ \|  | \  \___|  |    /        \|  | (  <_> )  |_> > \     /  / __ \    Y    // __ \   |  \  | |   Y  \
         *\/_______  /|__| (____  /   __/  \__/\  /  (____  /__|  \___  >__| /_______ /____/_  \____/|   __/   \/\_/  (____  /\___|_  /(____  /___|  /__| |___|  /
         *          \/          \/|__|           \/        \/          \/              \/     \/     |__|                    \/       \/      \/     \/        \/
         *
         *
         *************************************************************************************************************************************************************************/
	ServiceConnection mStopWatchConnection = new ServiceConnection()
	{
		// Called when the connection to the stopwatch service is lost; the binding flag and the
		// reference are dropped.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			Log.w(TAG, "Service is disconnected");
			mStopWatchBounded = false;
			mStopWatchService = null;
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// Keeps the service instance and registers a listener that redraws the display on
			// every update.
			Log.w(TAG, "Service is connected");
			mStopWatchBounded = true;
			StopWatchService.StopWatchBinder mLocalBinder = (StopWatchService.StopWatchBinder) iBinder;
			mStopWatchService = mLocalBinder.getServerInstance();
			mStopWatchService.registerListener(new Listeners.StopWatchUpdateListener()
			{
				@Override
				public void onUpdate(int hours, int minutes, int seconds)
				{
					updateStopwatch(hours, minutes, seconds);
				}
			});
		}
	};


	/**
	 * Toggles the stopwatch service the same way startTimer does. Starting hands the service the
	 * hours, minutes and seconds shown.
	 */
	@Override
	public void startStopwatch()
	{
		if (isMyStopWatchServiceRunning())
		{
			Log.d(TAG, "Service is running, startStop");
		}
		else
		{
			Log.d(TAG, "Service not running, startStop");
		}
		if (!isMyStopWatchServiceRunning())
		{
			Intent intent = new Intent(mContext, StopWatchService.class);
			intent.putExtra("mName", mName);
			intent.putExtra("hours", hoursStopwatch);
			intent.putExtra("minutes", minutesStopwatch);
			intent.putExtra("seconds", secondsStopwatch);
			intent.putExtra("isRoutine", true);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			{
				startForegroundService(intent);
			}
			else
			{
				startService(intent);
			}

			bindToStopWatchService();
			startstopStopwatchImageView.setBackgroundResource(R.drawable.outline_stop_white_36);
		}
		else
		{
			startstopStopwatchImageView.setBackgroundResource(R.drawable.outline_play_arrow_white_36);
			unBindToStopWatchService();
			stopService(new Intent(mContext, StopWatchService.class));
		}
	}

	/**
	 * Stops a running stopwatch and shows "00:00:00". The hours are always 0 here, so their
	 * padding is written directly.
	 */
	@Override
	public void resetStopwatch()
	{
		if (isMyStopWatchServiceRunning())
		{
			unBindToStopWatchService();
			stopService(new Intent(mContext, StopWatchService.class));
		}
		startstopStopwatchImageView.setBackgroundResource(R.drawable.outline_play_arrow_white_36);
		hoursStopwatch = 0;
		minutesStopwatch = 0;
		secondsStopwatch = 0;
		stopwatchString = "0" + hoursStopwatch + ":";
		if (minutesStopwatch < 10)
			stopwatchString += "0" + minutesStopwatch + ":";
		else
			stopwatchString += minutesStopwatch + ":";
		if (secondsStopwatch < 10)
			stopwatchString += "0" + secondsStopwatch;
		else
			stopwatchString += secondsStopwatch;
		stopwatchText.setText(stopwatchString);
	}

	/**
	 * Formats HH:MM:SS with zero padding. Hours from 10 up are printed as they are, so 100 hours
	 * show as "100:" followed by the minutes and seconds.
	 */
	@SuppressLint("SetTextI18n")
	public void updateStopwatch(int hours, int minutes, int seconds)
	{
		hoursStopwatch = hours;
		minutesStopwatch = minutes;
		secondsStopwatch = seconds;
		if (hoursStopwatch < 10)
			stopwatchString = "0" + hoursStopwatch + ":";
		else
			stopwatchString = hoursStopwatch + ":";
		if (minutesStopwatch < 10)
			stopwatchString += "0" + minutesStopwatch + ":";
		else
			stopwatchString += minutesStopwatch + ":";
		if (secondsStopwatch < 10)
			stopwatchString += "0" + secondsStopwatch;
		else
			stopwatchString += secondsStopwatch;
		if (stopwatchText != null)
			stopwatchText.setText(stopwatchString);
	}

	private void bindToStopWatchService()
	{
		// The same one-or-the-other pattern as bindToTimerService: a new bind here, or a resync
		// and listener on an existing binding.
		if (!mStopWatchBounded)
		{
			Log.d(TAG, "bindToService not bound");
			bindService(new Intent(this, StopWatchService.class), mStopWatchConnection, Context.BIND_AUTO_CREATE);
		}
		if (mStopWatchBounded)
		{
			Log.d(TAG, "Listener Added");
			int[] time = mStopWatchService.getTime();
			updateStopwatch(time[0], time[1], time[2]);
			mStopWatchService.registerListener(new Listeners.StopWatchUpdateListener()
			{
				@Override
				public void onUpdate(int hours, int minutes, int seconds)
				{
					updateStopwatch(hours, minutes, seconds);
				}
			});
		}
	}

	private void unBindToStopWatchService()
	{
		if (mStopWatchBounded)
		{
			mStopWatchService.unregisterListener();
			Log.d(TAG, "Listener Removed");
			unbindService(mStopWatchConnection);
			Log.d(TAG, "unBound to Service");
			mStopWatchBounded = false;
		}
	}

	/**
	 * The same lookup as isMyTimerServiceRunning, for the stopwatch service's class.
	 */
	private boolean isMyStopWatchServiceRunning()
	{
		Class<?> serviceClass = new StopWatchService().getClass();

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceClass.getName().equals(service.service.getClassName()))
			{
				Log.i("isMyServiceRunning?", "true");
				return true;
			}
		}
		Log.i("isMyServiceRunning?", "false");
		return false;
	}
	/**************************************************************************************************************************************************************************
     *
     *
     *  _________
     * /   _____/ ______________  __ ____ |__| ____  ____   ______
     * \_____  \_/ __ \_  __ \  \/ // ___\|  |/ ___\/ __ \ /  ___/
     * /        \  ___/|  | \/\   /\  \___|  \  \__\  ___/ \___ \
     *_______  /\___  >__|    \_/  \___  >__|\___  >___  >____  >
     *        \/     \/                 \/        \/    \/     \/
     *
     *
     *************************************************************************************************************************************************************************/

	/*******************************************************************************************************************
	 * Hides keyboard method
	 ******************************************************************************************************************/
	@Override
	public void hideKeyboardStrength(Activity activity)
	{
		// Both fragment interfaces route to hideKeyboard.
		hideKeyboard(activity);
	}

	@Override
	public void hideKeyboardCardio(Activity activity)
	{
		hideKeyboard(activity);
	}

	/**
	 * When no view has focus, a new unattached View supplies the window token.
	 */
	public void hideKeyboard(Activity activity)
	{
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Check if no view has focus:
		View view = activity.getCurrentFocus();
		if (view == null)
			view = new View(activity);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/*******************************************************************************************************************
	 * Back button handler
	 * Closes the drawer, returns to the first tab, or asks before quitting the routine
	 ******************************************************************************************************************/

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back key: an open drawer is closed first. On a history or graph tab it returns to the
		// entry tab, and on the entry tab it asks before quitting. All three quit dialogs act
		// alike: when their callback gets true they unbind and stop both clock services and finish
		// with RESULT_OK. Returning true keeps the default back handling from closing the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			if (drawer.isDrawerOpen(GravityCompat.START))
			{
				drawer.closeDrawer(GravityCompat.START);
			}
			else
			{
				if (!cardioFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null && mViewPager.getCurrentItem() == 0)
				{
					FragmentManager mFragmentManager = this.mFragmentManager;
					RunRoutineFragmentQuitDialog.newInstance(
                            new Listeners.RunRoutineQuitDialogFragmentListener()
					{
						@Override
						public void quitMethod(boolean exercise_deleted)
						{
							if (exercise_deleted)
							{
								if (mTimerBounded)
								{
									Log.w(TAG, "Timer Listener Removed (onDestroy)");
									mTimerService.unregisterListener();
									unbindService(mTimerConnection);
									mTimerBounded = false;
								}
								// stopService has no effect when that service is not running.
								stopService(new Intent(mContext, TimerService.class));
								if (mStopWatchBounded)
								{
									Log.w(TAG, "Stopwatch Listener Removed (onDestroy)");
									mStopWatchService.unregisterListener();
									unbindService(mStopWatchConnection);
									mStopWatchBounded = false;
								}
								stopService(new Intent(mContext, StopWatchService.class));

								Intent returnIntent = new Intent();
								if(themeChange)
									returnIntent.putExtra("themeChange", true);
								setResult(RESULT_OK, returnIntent);
								RunRoutine.this.finish();
							}
						}
					}).show(mFragmentManager, "RoutineQuitFragmentDialog");
				}
				else if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null && mViewPager.getCurrentItem() == 0)
				{
					FragmentManager mFragmentManager = this.mFragmentManager;
					RunRoutineFragmentQuitDialog.newInstance(
                            new Listeners.RunRoutineQuitDialogFragmentListener()
					{
						@Override
						public void quitMethod(boolean exercise_deleted)
						{
							if (exercise_deleted)
							{
								if (mTimerBounded)
								{
									Log.w(TAG, "Timer Listener Removed (onDestroy)");
									mTimerService.unregisterListener();
									unbindService(mTimerConnection);
									mTimerBounded = false;
								}
								stopService(new Intent(mContext, TimerService.class));
								if (mStopWatchBounded)
								{
									Log.w(TAG, "Stopwatch Listener Removed (onDestroy)");
									mStopWatchService.unregisterListener();
									unbindService(mStopWatchConnection);
									mStopWatchBounded = false;
								}
								stopService(new Intent(mContext, StopWatchService.class));

								Intent returnIntent = new Intent();
								if(themeChange)
									returnIntent.putExtra("themeChange", true);
								setResult(RESULT_OK, returnIntent);
								RunRoutine.this.finish();
							}
						}
					}).show(mFragmentManager, "RoutineQuitFragmentDialog");
				}
				else
				{
					// With no live entry fragment, a history or graph tab goes back to tab 0
					// before any quit dialog.
					if(mViewPager.getCurrentItem() > 0)
					{
						tabLayout.getTabAt(0).select();
						mViewPager.setCurrentItem(0);
					}
					else
					{
						FragmentManager mFragmentManager = this.mFragmentManager;
						RunRoutineFragmentQuitDialog.newInstance(
                                new Listeners.RunRoutineQuitDialogFragmentListener()
						{
							@Override
							public void quitMethod(boolean exercise_deleted)
							{
								if (exercise_deleted)
								{
									if (mTimerBounded)
									{
										Log.w(TAG, "Timer Listener Removed (onDestroy)");
										mTimerService.unregisterListener();
										unbindService(mTimerConnection);
										mTimerBounded = false;
									}
									stopService(new Intent(mContext, TimerService.class));
									if (mStopWatchBounded)
									{
										Log.w(TAG, "Stopwatch Listener Removed (onDestroy)");
										mStopWatchService.unregisterListener();
										unbindService(mStopWatchConnection);
										mStopWatchBounded = false;
									}
									stopService(new Intent(mContext, StopWatchService.class));

									Intent returnIntent = new Intent();
									if(themeChange)
										returnIntent.putExtra("themeChange", true);
									setResult(RESULT_OK, returnIntent);
									RunRoutine.this.finish();
								}
							}
						}).show(mFragmentManager, "RoutineQuitFragmentDialog");
					}
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*******************************************************************************************************************
	 * FragmentBridge pass methods
	 ******************************************************************************************************************/

	@Override
	public void fragSetStrengthFragmentDestroyed(boolean b)
	{
		// The frag methods are the entry points that fragments reach through the Listeners
		// interfaces. Each forwards to the activity method of the same purpose.
		setStrengthFragmentDestroyed(b);
	}

	@Override
	public boolean fragEmptySuperSet()
	{
		return emptySuperSet();
	}

	@Override
	public void fragBackward(final boolean save, final int i, boolean listViewClick)
	{
		backward(save, i, listViewClick);
	}

	@Override
	public void fragForward(final boolean save, final int i, boolean listViewClick)
	{
		forward(save, i, listViewClick);
	}

	/**
	 * Not an interface override; the save button and the move methods call it directly.
	 */
	public void fragSaveSuperSet(final boolean superSetForward, final int i, final boolean listViewClick)
	{
		saveSuperSet(superSetForward, i, listViewClick);
	}

	@Override
	public void fragPreviousSuperSet(final ArrayList<String[]> completedSets, String lastRep, String lastWeight, String notes)
	{
		previousSuperSet(completedSets, lastRep, lastWeight, notes);
	}

	@Override
	public void fragNextSuperSet(final ArrayList<String[]> completedSets, String lastRep, String lastWeight, String notes)
	{
		nextSuperSet(completedSets, lastRep, lastWeight, notes);
	}

	@Override
	public void fragDisableSwipe()
	{
		disableSwipe();
	}

	@Override
	public void fragEnableSwipe()
	{
		enableSwipe();
	}

	@Override
	public void fragSetCardioFragmentDestroyed(boolean b)
	{
		setCardioFragmentDestroyed(b);
	}

	/**
	 * Null while the stopwatch service is not bound.
	 */
	@Override
	public StopWatchService getStopWatchService()
	{
		return mStopWatchService;
	}

	/**
	 * Runs on every exercise change, so the previous exercise's pending values never reach the
	 * next fragment.
	 */
	@Override
	public void clearOnSaveInstanceState()
	{
		completedSets = new ArrayList<>();
		reps = "";
		weight = "";
		hour = "";
		minute = "";
		second = "";
		distance = "";
		heart = "";
		calories = "";
		notes = "";
	}

	/**
	 * Fragments hand over their unsaved strength entry here. Inside a super set it goes into the
	 * current member; otherwise it goes into the fields read by onSaveInstanceState and getItem.
	 */
	@Override
	public void setOnSaveInstanceState(String reps, String weight, String notes, ArrayList<String[]> completedSets)
	{
		if(isSuperSet)
		{
			superSets.get(superSetLoc).setSets(completedSets);
			superSets.get(superSetLoc).setLastRep(reps);
			superSets.get(superSetLoc).setLastWeight(weight);
			superSets.get(superSetLoc).setNotes(notes);
			if (superSets.get(superSetLoc).getSets().size() > 0)
				emptySuperSet = false;
		}
		else
		{
			this.reps = reps;
			this.weight = weight;
			this.notes = notes;
			this.completedSets = completedSets;
		}
	}

	/**
	 * Cardio entries always go to the fields, with no super set handling.
	 */
	@Override
	public void setOnSaveInstanceState(String hour, String minute, String second, String distance, String heart, String calories, String notes)
	{
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.distance = distance;
		this.heart = heart;
		this.calories = calories;
		this.notes = notes;
	}

	/**
	 * Only the storage request is handled here. A grant starts the timer that checkPermissions
	 * held back; a denial shows a toast and the timer stays stopped.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case EXTERNAL_STORAGE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startTimer();
				}
				else
				{
					Toast.makeText(mContext, "Permission required for custom notification sounds", Toast.LENGTH_LONG).show();
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * registerForActivityResult must be called before the activity is started. As a field
	 * initializer it runs during construction.
	 */
	private ActivityResultLauncher<String> requestPermissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> isGranted.booleanValue());

	/**
	 * Any drawer menu item only closes the drawer.
	 */
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item)
	{
		item.getItemId();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
		return true;
	}


	/**************************************************************************************************************************************************************************
     *
     *
     * ___________             .__       _______          __         .__
     * \_   _____/____   ____ |__| ____ \      \   _____/  |______  |  |__   ____   ____   ______
     *  |    __)/  _ \ /  _ \|  |/ ___\/   |   \_/ __ \   __\__  \ |  |  \ /  _ \ /    \ /  ___/
     *  |     \(  <_> |  <_> )  \  \__/    |    \  ___/|  |  / __ \|   Y  (  <_> )   |  \\___ \
     *  \___  / \____/ \____/|__|\___  >____|__  /\___  >__| (____  /___|  /\____/|___|  /____  >
     *      \/                       \/        \/     \/          \/     \/            \/     \/
     *
     *
     *************************************************************************************************************************************************************************/

	public class SectionsPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Maps each tab position to its live fragment so the activity can call into it. getItem
		 * and instantiateItem fill it, including with fragments the framework restored, and
		 * destroyItem removes the entry.
		 */
		SparseArray<Fragment> registeredFragments = new SparseArray<>();

		SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		/**
		 * Builds the fragment for one tab from the current exercise: 0 the entry, 1 history and 2
		 * graph, each strength or cardio by type. The pager calls it only when it has no fragment
		 * for that position.
		 */
		@Override
		public Fragment getItem(int position)
		{
			// getItem is called to instantiate the fragment for the given page.
			if (position == 0)
			{
				// The cardio entry fragment gets the pending cardio values, which are empty after
				// a move.
				if (type.equalsIgnoreCase(CARDIO_TT))
				{
					Fragment newFragment = new CardioFragment();
					Bundle args = new Bundle();
					args.putString("id", id);
					args.putString("name", mName);
					args.putBoolean("isRoutine", true);
					args.putBoolean("isNext", true);
					args.putString("hour", hour);
					args.putString("minute", minute);
					args.putString("second", second);
					args.putString("distance", distance);
					args.putString("heart", heart);
					args.putString("calories", calories);
					args.putString("notes", notes);
					newFragment.setArguments(args);
					registeredFragments.put(position, newFragment);
					return newFragment;
				}
				else
				{
					Fragment newFragment = new StrengthFragment();
					Bundle args = new Bundle();
					args.putString("id", id);
					args.putString("name", mName);
					args.putBoolean("isRoutine", true);
					args.putBoolean("isNext", true);
					// Inside a super set the member's stored entry and the shared timestamp are
					// handed over. The one-time message is added to the first super set fragment
					// when it is enabled in Preferences.
					args.putBoolean("isSuperSet", isSuperSet);
					if(isSuperSet)
					{
						if(isFirstSuperSet && appPrefs.getShowSuperSetMessage())
						{
							args.putBoolean("showSuperSetMessage", true);
							isFirstSuperSet = false;
						}
						args.putSerializable("completedSets", superSets.get(superSetLoc).getSets());
						args.putString("dateTime", superSets.get(superSetLoc).getDateTime());
						args.putString("reps", superSets.get(superSetLoc).getLastRep());
						args.putString("weight", superSets.get(superSetLoc).getLastWeight());
						args.putString("notes", superSets.get(superSetLoc).getNotes());
						Log.d(TAG, "loading fragment with supersets");
					}
					else
					{
						// Only non-empty pending values are passed, so otherwise the fragment uses
						// its own defaults.
						if (reps.length() > 0)
							args.putString("reps", reps);
						if (weight.length() > 0)
							args.putString("weight", weight);
						if (notes.length() > 0)
							args.putString("notes", notes);
						if (completedSets.size() > 0)
							args.putSerializable("completedSets", completedSets);
					}
					newFragment.setArguments(args);
					registeredFragments.put(position, newFragment);
					return newFragment;
				}
			}
			else if (position == 1)
			{
				// History and graph fragments need only the exercise id.
				if (type.equalsIgnoreCase(CARDIO_TT))
				{
					Fragment newFragment = new CardioHistoryFragment();
					Bundle args = new Bundle();
					args.putString("id", id);
					args.putBoolean("isRoutine", true);
					newFragment.setArguments(args);
					registeredFragments.put(position, newFragment);
					return newFragment;
				}
				else
				{
					Fragment newFragment = new StrengthHistoryFragment();
					Bundle args = new Bundle();
					args.putString("id", id);
					args.putBoolean("isRoutine", true);
					newFragment.setArguments(args);
					registeredFragments.put(position, newFragment);
					return newFragment;
				}
			}
			else if (position == 2)
			{
				if (type.equalsIgnoreCase(CARDIO_TT))
				{
					Fragment newFragment = new CardioGraphFragment();
					Bundle args = new Bundle();
					args.putString("id", id);
					args.putBoolean("isRoutine", true);
					newFragment.setArguments(args);
					registeredFragments.put(position, newFragment);
					return newFragment;
				}
				else
				{
					Fragment newFragment = new StrengthGraphFragment();
					Bundle args = new Bundle();
					args.putString("id", id);
					args.putBoolean("isRoutine", true);
					newFragment.setArguments(args);
					registeredFragments.put(position, newFragment);
					return newFragment;
				}
			}
			else
			{
				// getCount is 3, so the pager never asks for this position.
				return null;
			}
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			switch (position)
			{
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
		public int getCount()
		{
			// Show 3 total pages.
			return 3;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The superclass may return a fragment the framework restored without calling getItem,
			// so it is recorded here as well.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		/**
		 * Sets the destroyed flag for this tab under the current type, so guarded calls stop
		 * reaching a fragment that is gone.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
			registeredFragments.remove(position);
			if (position == 0)
			{
				if (type.equalsIgnoreCase(CARDIO_TT))
					cardioFragmentDestroyed = true;
				else
					strengthFragmentDestroyed = true;
			}
			else if (position == 1)
			{
				if (type.equalsIgnoreCase(CARDIO_TT))
					cardioHistoryFragmentDestroyed = true;
				else
					strengthHistoryFragmentDestroyed = true;
			}
			else if (position == 2)
			{
				if (type.equalsIgnoreCase(CARDIO_TT))
					cardioGraphFragmentDestroyed = true;
				else
					strengthGraphFragmentDestroyed = true;
			}
		}

		/**
		 * Null when that position has no live fragment.
		 */
		Fragment getFragment(int position)
		{
			return registeredFragments.get(position);
		}
	}
}
