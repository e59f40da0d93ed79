/*
 * Runs the screen for one strength exercise: three swipeable tabs (new entry, history, graph) plus
 * a rest countdown that runs in TimerService. The exercise id and name come from the launch
 * intent, or from Preferences when there are no extras, and every tab and the timer preset are
 * keyed by that id. SectionsPagerAdapter keeps a map of live tab fragments, and the activity uses
 * it to pass history edits, deletions and copies between tabs. The timer shows minutes and seconds
 * and resets to a per-exercise preset: hold-to-repeat plus and minus buttons change it,
 * checkPermissions then startTimer start the service, and a bound listener pushes each tick back
 * into updateTimer. Back tears down the service binding, stops the service and finishes with
 * "update" and "themeChange" result extras.
 */
package com.melsavik.workoutlog;

import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the delete-dialog and fragment listener interfaces so the tab fragments and dialogs
 * can call straight back into this activity.
 */
public class StrengthActivity extends AppCompatActivity implements DeleteStrengthDialog.NoticeDialogListener,
		Listeners.StrengthFragmentListener {

	/**
	 * Static, and replaced on every onCreate; each method here reads settings and the per-exercise
	 * timer preset through it.
	 */
	protected static Preferences appPrefs;

	private Context mContext;
	private Handler mHandler;

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private TabLayout tabLayout;
	private ViewPager mViewPager;

	private LinearLayout timerContainer;

	private LinearLayout timerLayout;
	private LinearLayout resetTimer;
	private LinearLayout minus;
	private TextView timerText;
	private LinearLayout plus;
	private LinearLayout startstopTimer;
	private ImageView startstopTimerImageView;

	private FloatingActionButton saveFAB;

	/**
	 * minutes and seconds hold the value on screen and the value passed to a newly started
	 * service; both stay within 0..99 and 0..59 through the plus and minus buttons.
	 */
	private int minutes = 0;
	private int seconds = 0;
	/**
	 * The preset for this exercise, loaded from appPrefs by id. Reset and the end of a countdown
	 * restore the display to it, and every change made with the picker or the hold buttons is
	 * written back.
	 */
	private int savedMinutes;
	private int savedSeconds;
	private String timeString = "";
	
	private QuitDialog QuitFrag;
	private TimerFragmentDialog TimerFrag;
	private String id;
	private String mName;

	/**
	 * mDown is true while a plus or minus button is held; the repeat runnables reschedule
	 * themselves only while it stays true. counter counts steps since the press and sets the
	 * repeat speed, and increment is the number of seconds each step moves.
	 */
	private boolean mDown;
	private int increment = 1;
	private int counter = 0;

	/**
	 * Set to true by the adapter's destroyItem and through the public setters; every cast of a
	 * registered fragment first checks the matching flag.
	 */
	private boolean strengthFragmentDestroyed = false;
	private boolean strengthHistoryFragmentDestroyed = false;
	private boolean strengthGraphFragmentDestroyed = false;
	/**
	 * Becomes true once a history entry is edited or deleted, so the result sent back on exit
	 * carries "update".
	 */
	private boolean historyUpdate = false;

	/**
	 * mTimerBounded is true only between onServiceConnected and an unbind or disconnect;
	 * unBindToService and the back-key paths test it before they touch mTimerService.
	 */
	private boolean mTimerBounded = false;
	public TimerService mTimerService = null;

	private String TAG = "SWL.StrengthActivity";
	private boolean themeChange = false;
	private Ads myAds;

	/**
	 * Registered in a field initializer, so it exists before the activity starts, as
	 * registerForActivityResult requires. The callback only reads the grant flag; the timer works
	 * the same either way.
	 */
	private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(), isGranted -> isGranted.booleanValue());

	/**
	 * Binding is asynchronous, so this callback, not bindService itself, marks the activity as
	 * bound and attaches the tick listener.
	 */
	ServiceConnection mTimerConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "Service is disconnected");
			mTimerBounded = false;
			mTimerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d(TAG, "Service is connected");
			mTimerBounded = true;
			TimerService.TimerBinder mTimerBinder = (TimerService.TimerBinder) binder;
			mTimerService = mTimerBinder.getServerInstance();

			// onUpdate mirrors each tick on screen, onPermissions asks for storage access (request
			// 10) on API 23 to 28 when it is missing, and onFinish restores the preset.
			mTimerService.registerListener(new Listeners.TimerUpdateListener() {
				@Override
				public void onUpdate(int minutes, int seconds) {
					updateTimer(minutes, seconds);
				}

				@Override
				public void onPermissions() {
					if (Build.VERSION.SDK_INT <= 28 && ContextCompat.checkSelfPermission(mContext,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 10);
						}
					}
				}

				@Override
				public void onFinish() {
					resetTimer();
				}

			});

			// getTime returns minutes then seconds. When both are zero or less the countdown is
			// already over, so the display goes back to the preset instead of showing 00:00.
			if (mTimerService.getTime()[0] <= 0 && mTimerService.getTime()[1] <= 0) {
				resetTimer();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//////////////////////// THEME ////////////////////////
		appPrefs = new Preferences(this);

		// The theme has to be set before super.onCreate and setContentView so the layout inflates
		// with it: "System" gives the day/night theme, "Light" the light one, and any other stored
		// value the dark one.
		if (appPrefs.getCurrentAppTheme().equals("System")) {
			setTheme(R.style.AppThemeDayNight);
		} else if (appPrefs.getCurrentAppTheme().equals("Light")) {
			setTheme(R.style.AppTheme);
		} else {
			setTheme(R.style.AppThemeDark);
		}
		//////////////////////// THEME ////////////////////////
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.strengthactivity);
		mContext = this;
		mHandler = new Handler();

		// Ads are loaded only for unpaid use; for paid use the whole ad area is removed from the
		// layout.
		if (!appPrefs.isPaid()) {
			myAds = new Ads(this);
			myAds.loadAds(findViewById(R.id.adViewContainer), findViewById(R.id.adViewText),
					getWindowManager().getDefaultDisplay());
		} else {
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.adViewLayout);
			adLayout.setVisibility(View.GONE);
		}

		if (appPrefs.getKeepScreenOn()) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (appPrefs.getLockScreenOn()) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		// Without extras the screen reopens the exercise last stored in appPrefs. With extras it
		// takes id and name from the intent and stores them, so a later launch without extras
		// returns to the same exercise. themeChange survives recreate() through the intent.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			id = appPrefs.getCurrentExerciseID();
			mName = appPrefs.getCurrentExerciseName();
		} else {
			id = extras.getString("id");
			mName = extras.getString("name");
			appPrefs.setCurrentExerciseID(id);
			appPrefs.setCurrentExerciseName(mName);
			if (extras.containsKey("themeChange")) {
				themeChange = extras.getBoolean("themeChange");
			}
		}

		setTitle(mName); // activity title

		Toolbar toolbar = findViewById(R.id.toolbar);
		tabLayout = findViewById(R.id.tabs);
		mViewPager = (ViewPager) findViewById(R.id.pager);

		timerContainer = findViewById(R.id.timerContainer);
		timerLayout = findViewById(R.id.timerLayout);
		resetTimer = findViewById(R.id.resetTimer);
		minus = findViewById(R.id.minus);
		timerText = findViewById(R.id.timerText);
		plus = findViewById(R.id.plus);
		startstopTimer = findViewById(R.id.startstopTimer);
		startstopTimerImageView = findViewById(R.id.startstopTimerImageView);

		saveFAB = findViewById(R.id.saveFAB);

		setSupportActionBar(toolbar);

		// Uses the framework FragmentManager because the adapter and the fragments it creates come
		// from the android.app fragment API.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager.setAdapter(mSectionsPagerAdapter);

		tabLayout.setupWithViewPager(mViewPager);
		// Added next to the default pager listener: the save button shows only on tab 0 (New), and
		// the keyboard is hidden on every tab change.
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				super.onTabSelected(tab);

				if (tab.getPosition() == 0) {
					saveFAB.setVisibility(View.VISIBLE);
				} else {
					saveFAB.setVisibility(View.GONE);
				}

				hideKeyboardStrength((Activity) mContext);
			}
		});

		int[] savedTimer = appPrefs.getSavedTimer(id);
		savedMinutes = savedTimer[0];
		savedSeconds = savedTimer[1];

		// Both fields start at 0 on a new instance, so here they take the stored preset.
		// Formatting pads each part to two digits, for example 5 min 7 s becomes "05:07" and 12
		// min 30 s becomes "12:30".
		if (minutes < 1) minutes = savedMinutes;
		if (seconds < 1) seconds = savedSeconds;

		if (minutes < 10) {
			timeString = "0" + minutes + ":";
		} else {
			timeString = minutes + ":";
		}
		if (seconds < 10) {
			timeString += "0" + seconds;
		} else {
			timeString += seconds;
		}
		timerText.setText(timeString);

		// With the timer hidden nothing else happens. When it is shown on API 33+ without
		// POST_NOTIFICATIONS, an explanation dialog appears if getNotificationDialog is true, and
		// both its OK button and cancelling it launch the permission request. Otherwise the
		// request is launched straight away.
		if (!appPrefs.getShowTimer()) {
			timerContainer.setVisibility(View.GONE);
		} else {
			timerContainer.setVisibility(View.VISIBLE);
			if (ContextCompat.checkSelfPermission(mContext,
					POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					if (appPrefs.getNotificationDialog()){
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("Notification Access");
						builder.setMessage("Simple Workout Log requires notification access in order for the timer to work correctly. Please tap allow on the next page for the best experience.");
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestPermissionLauncher.launch(POST_NOTIFICATIONS);
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								requestPermissionLauncher.launch(POST_NOTIFICATIONS);
							}
						});
						appPrefs.setNotificationDialog();
						AlertDialog helpDialog = builder.create();
						helpDialog.show();
					} else {
						requestPermissionLauncher.launch(POST_NOTIFICATIONS);
					}
				}
			}
		}
		// When the service is still running from earlier, the button shows the stop icon so the
		// next tap stops the countdown.
		if (isMyServiceRunning()) {
			startstopTimerImageView.setBackgroundResource(R.drawable.outline_stop_white_36);
			if (mTimerService != null) {
				int[] currentTime = mTimerService.getTime();
				updateTimer(currentTime[0], currentTime[1]);
			}
		}

		// The picker opens only while no countdown runs. A picked value becomes both the shown
		// time and the stored preset for this exercise id.
		timerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isMyServiceRunning()) {
					// Create an instance of the dialog with the saved values
					FragmentManager fm = getFragmentManager();
					TimerFrag = TimerFragmentDialog.newInstance(new Listeners.TimerFragmentListener() {
						@Override
						public void updateTimer(int minutes, int seconds) {
							savedMinutes = minutes;
							savedSeconds = seconds;
							StrengthActivity.this.minutes = savedMinutes;
							StrengthActivity.this.seconds = savedSeconds;
							appPrefs.setSavedTimer(id, savedMinutes, savedSeconds);

							if (StrengthActivity.this.minutes < 10) {
								timeString = "0" + StrengthActivity.this.minutes + ":";
							} else {
								timeString = StrengthActivity.this.minutes + ":";
							}
							if (StrengthActivity.this.seconds < 10) {
								timeString += "0" + StrengthActivity.this.seconds;
							} else {
								timeString += StrengthActivity.this.seconds;
							}
							timerText.setText(timeString);
						}
					}, savedMinutes, savedSeconds);
					TimerFrag.show(fm, "TimerFragmentDialog");
				}
			}
		});

		resetTimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTimer();
			}
		});

		// Press-and-hold handlers; see the touch listeners below for the repeat and persist rules.
		minus.setOnTouchListener(minusOnTouchListener);
		plus.setOnTouchListener(plusOnTouchListener);

		startstopTimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Goes through the sound and permission checks first, and those end in startTimer,
				// which starts or stops the service.
				checkPermissions();
			}
		});


		// The countdown is reset before saving. The save goes to tab 0 only if its fragment is
		// still registered and not destroyed, and themeChange is passed on to it.
		saveFAB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// reset timer
				resetTimer();

				if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null) {
					StrengthFragment strengthFragment = (StrengthFragment) mSectionsPagerAdapter.getFragment(0);
					strengthFragment.runSaveStrength(themeChange);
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
	 * Ads are reloaded for the new display size; myAds exists only on the unpaid branch, which
	 * matches the check in onCreate.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (!appPrefs.isPaid()) {
			myAds.reloadAds((LinearLayout) findViewById(R.id.adViewContainer), (TextView)findViewById(R.id.adViewText),
					getWindowManager().getDefaultDisplay());
		} else {
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.adViewLayout);
			adLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * The activity is bound only while in the foreground; onPause unbinds. If the service stopped
	 * while the activity was away, the notification with this id is cancelled and the display goes
	 * back to the preset. Otherwise the service is bound again so ticks resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if (!isMyServiceRunning()) {
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.cancel(21220311);
			}
			resetTimer();
			startstopTimerImageView.setBackgroundResource(R.drawable.outline_play_arrow_white_36);
		} else {
			if (!mTimerBounded){
				Log.d(TAG, "onResume Bind");
				bindToService();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		if (isMyServiceRunning()) {
			unBindToService();
		}
	}
	
	/**
	 * Requests 100 and 200 both re-read settings that may have changed. Only 100 can carry an
	 * edited history entry, and only 200 reapplies the keep-screen-on and show-when-locked window
	 * flags.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 100) {
			// Make sure the request was successful
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras2 = data.getExtras();
				if (extras2 != null) {
					if (extras2.containsKey("position")) {
						// A "position" extra means a history entry was edited; updateItem pushes
						// it into the History tab and refreshes the Graph tab.
						updateItem(extras2.getInt("position"), extras2.getString("date"), extras2.getString("time"), (ArrayList<String[]>) extras2.getSerializable("sets"), extras2.getString("notes"), extras2.getString("dateTime"));
					}
				}
				if (!appPrefs.getShowTimer()) {
					timerContainer.setVisibility(View.GONE);
				} else {
					timerContainer.setVisibility(View.VISIBLE);
					if (ContextCompat.checkSelfPermission(mContext,
							POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							if (appPrefs.getNotificationDialog()){
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle("Notification Access");
								builder.setMessage("Simple Workout Log requires notification access in order for the timer to work correctly. Please tap allow on the next page for the best experience.");
								builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										requestPermissionLauncher.launch(POST_NOTIFICATIONS);
									}
								});
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										requestPermissionLauncher.launch(POST_NOTIFICATIONS);
									}
								});
								appPrefs.setNotificationDialog();
								AlertDialog helpDialog = builder.create();
								helpDialog.show();
							} else {
								requestPermissionLauncher.launch(POST_NOTIFICATIONS);
							}
						}
					}
				}
				// Tab 0 is told to re-read settings if its fragment is still alive.
				if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null) {
					StrengthFragment strengthFragment = (StrengthFragment) mSectionsPagerAdapter.getFragment(0);
					strengthFragment.settingsReturn();
				}
				if (extras2 != null) {
					if (extras2.containsKey("themeChange")) {
						themeChange = extras2.getBoolean("themeChange", false);
						// The flag is written into this activity's intent before recreate(), so
						// the new instance's onCreate reads it from the extras and passes it on
						// when the screen exits.
						getIntent().putExtra("themeChange", themeChange);
						recreate();
					}
				}
			}
		} else if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras2 = data.getExtras();

				if (appPrefs.getKeepScreenOn()) {
					this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				if (appPrefs.getLockScreenOn()) {
					this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				} else {
					this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				}

				if (!appPrefs.getShowTimer()) {
					timerContainer.setVisibility(View.GONE);
				} else {
					timerContainer.setVisibility(View.VISIBLE);
					if (ContextCompat.checkSelfPermission(mContext,
							POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							if (appPrefs.getNotificationDialog()){
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle("Notification Access");
								builder.setMessage("Simple Workout Log requires notification access in order for the stopwatch to work correctly. Please tap allow on the next page for the best experience.");
								builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										requestPermissionLauncher.launch(POST_NOTIFICATIONS);
									}
								});
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										requestPermissionLauncher.launch(POST_NOTIFICATIONS);
									}
								});
								appPrefs.setNotificationDialog();
								AlertDialog helpDialog = builder.create();
								helpDialog.show();
							} else {
								requestPermissionLauncher.launch(POST_NOTIFICATIONS);
							}
						}
					}
				}
				if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null) {
					StrengthFragment strengthFragment = (StrengthFragment) mSectionsPagerAdapter.getFragment(0);
					strengthFragment.settingsReturn();
				}
				if (extras2 != null) {
					if (extras2.containsKey("themeChange")) {
						themeChange = extras2.getBoolean("themeChange", false);
						getIntent().putExtra("themeChange", themeChange);
						recreate();
					}
				}
			}
		}
	}

	/**
	 * Back on History (1) or Graph (2) returns to New rather than leaving. Back on New asks about
	 * unsaved changes, and in every leaving path the listener is unregistered and the service
	 * unbound before it is stopped, so it stops calling into this activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && (mViewPager.getCurrentItem() == 1 || mViewPager.getCurrentItem() == 2)) { // History page or Graph page
			tabLayout.getTabAt(0).select();
			mViewPager.setCurrentItem(0);

			return true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null) {
				StrengthFragment strengthFragment = (StrengthFragment)mSectionsPagerAdapter.getFragment(0);
				// isChanged decides whether leaving needs the quit dialog; choosing save stops the
				// timer and hands the save to tab 0, and choosing quit finishes without saving.
				if (strengthFragment.isChanged()) {
					FragmentManager fm = getFragmentManager();
					QuitFrag = QuitDialog.newInstance(new Listeners.QuitDialogFragmentListener() {
						@Override
						public void saveMethod(boolean save) {
							if (mTimerBounded) {
								Log.d(TAG, "Listener Removed (onDestroy)");
								mTimerService.unregisterListener();
								unbindService(mTimerConnection);
								mTimerBounded = false;
							}
							stopService(new Intent(mContext,
									TimerService.class));
							((StrengthFragment)mSectionsPagerAdapter.getFragment(0)).runSaveStrength(themeChange);
						}

						@Override
						public void cancelMethod(boolean quit) {
							if (quit) {
								if (mTimerBounded) {
									Log.d(TAG, "Listener Removed (onDestroy)");
									mTimerService.unregisterListener();
									unbindService(mTimerConnection);
									mTimerBounded = false;
								}
								stopService(new Intent(mContext,
										TimerService.class));
								// The caller gets "update" only after a history edit or deletion,
								// and "themeChange" only after the theme changed, so it can decide
								// whether to refresh.
								Intent goingBack = new Intent();
								if (historyUpdate) {
									goingBack.putExtra("update", true);
								}
								if (themeChange) {
									goingBack.putExtra("themeChange", true);
								}
								setResult(RESULT_OK, goingBack);
								finish();
							}
						}
					});
					QuitFrag.show(fm, "QuitFragmentDialog");
				} else {
					if (mTimerBounded) {
						Log.d(TAG, "Listener Removed (onDestroy)");
						mTimerService.unregisterListener();
						unbindService(mTimerConnection);
						mTimerBounded = false;
					}
					stopService(new Intent(mContext,
							TimerService.class));
					Intent goingBack = new Intent();
					if (historyUpdate) {
						goingBack.putExtra("update", true);
					}
					if (themeChange) {
						goingBack.putExtra("themeChange", true);
					}
					setResult(RESULT_OK, goingBack);
					finish();
				}
			} else {
				// StrengthFragment destroyed don't allow saving.
				if (mTimerBounded) {
					Log.d(TAG, "Listener Removed (onDestroy)");
					mTimerService.unregisterListener();
					unbindService(mTimerConnection);
					mTimerBounded = false;
				}
				stopService(new Intent(mContext,
						TimerService.class));
				Intent goingBack = new Intent();
				if (historyUpdate) {
					goingBack.putExtra("update", true);
				}
				if (themeChange) {
					goingBack.putExtra("themeChange", true);
				}
				setResult(RESULT_OK, goingBack);
				finish();
			}

		} else {
			return super.onKeyDown(keyCode, event);
		}

		// Reached only by the back-key branches, so back is consumed here and never handled by the
		// default behaviour.
		return true;
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "Activity Destroyed");
		super.onDestroy();

	}

	// Press-and-hold buttons that adjust the timer
	public View.OnTouchListener minusOnTouchListener = new View.OnTouchListener() {
		private Rect rect;

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setPressed(true);
				// The bounds come from getLeft and getTop, so they are in the parent's
				// coordinates. The event position is relative to the button, so the move check
				// adds the button's left and top before testing.
				rect = new Rect(minus.getLeft(), minus.getTop(), minus.getRight(),
						minus.getBottom());
				fragDisableSwipe();
				if (!isMyServiceRunning()) {
					counter = 0;
					mDown = true;
					// The first step comes after 5 ms, so a short tap still changes the time by
					// one step.
					mHandler.postDelayed(mDecrementRunnable, 5);
				}
			}

			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setPressed(false);
				v.performClick();
				if (!isMyServiceRunning()) {
					mDown = false;
					mHandler.removeCallbacks(mDecrementRunnable);
					fragEnableSwipe();
					savedMinutes = minutes;
					savedSeconds = seconds;
					appPrefs.setSavedTimer(id, savedMinutes, savedSeconds);
				}
			}

			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (!rect.contains(minus.getLeft() + (int) event.getX(),
						minus.getTop() + (int) event.getY())) {
					v.setPressed(false);
					if (!isMyServiceRunning()) {
						mDown = false;
						mHandler.removeCallbacks(mDecrementRunnable);
						fragEnableSwipe();
						savedMinutes = minutes;
						savedSeconds = seconds;
						appPrefs.setSavedTimer(id, savedMinutes, savedSeconds);
					}
				}
			}
			return true;
		}
	};

	/**
	 * The mirror of the minus listener: the same down, up, cancel and leave-bounds rules, driving
	 * the increment runnable.
	 */
	public View.OnTouchListener plusOnTouchListener = new View.OnTouchListener() {
		private Rect rect;

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setPressed(true);
				rect = new Rect(plus.getLeft(), plus.getTop(), plus.getRight(),
						plus.getBottom());
				fragDisableSwipe();
				if (!isMyServiceRunning()) {
					counter = 0;
					mDown = true;
					mHandler.postDelayed(mIncrementRunnable, 5);
				}
			}

			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setPressed(false);
				v.performClick();
				if (!isMyServiceRunning()) {
					mDown = false;
					mHandler.removeCallbacks(mIncrementRunnable);
					fragEnableSwipe();
					savedMinutes = minutes;
					savedSeconds = seconds;
					appPrefs.setSavedTimer(id, savedMinutes, savedSeconds);
				}
			}

			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (!rect.contains(plus.getLeft() + (int) event.getX(),
						plus.getTop() + (int) event.getY())) {
					v.setPressed(false);
					if (!isMyServiceRunning()) {
						mDown = false;
						mHandler.removeCallbacks(mIncrementRunnable);
						fragEnableSwipe();
						savedMinutes = minutes;
						savedSeconds = seconds;
						appPrefs.setSavedTimer(id,savedMinutes, savedSeconds);
					}
				}
			}
			return true;
		}
	};

	/**
	 * One step per run, then it reschedules itself until mDown is cleared. counter is raised
	 * before the delay is chosen, so the first four gaps are 300 ms, the next ten 75 ms and every
	 * later gap 25 ms.
	 */
	private final Runnable mDecrementRunnable = new Runnable() {
		public void run() {
			if (mDown) {
				counter++;
				// count down seconds
				seconds -= increment;
				// Going below 0 seconds borrows a minute: 01:00 minus one second becomes 00:59. At
				// 00:00 the borrow would make minutes -1, so both parts are clamped and the value
				// stays at 00:00.
				if (seconds < 0) {
					seconds = 59;
					minutes -= 1;
					// put lower bound on count at 0
					if (minutes < 0) {
						minutes = 0;
						seconds = 0;
					}
				}

				if (minutes < 10) {
					timeString = "0" + minutes + ":";
				} else {
					timeString = minutes + ":";
				}
				if (seconds < 10) {
					timeString += "0" + seconds;
				} else {
					timeString += seconds;
				}

				timerText.setText(timeString);

				if (counter > 14) {
					mHandler.postDelayed(this, 25);
				} else if (counter > 4) {
					mHandler.postDelayed(this, 75);
				} else {
					mHandler.postDelayed(this, 300);
				}
			}
		}
	};

	/**
	 * Same timing as the decrement runnable, counting upward.
	 */
	private final Runnable mIncrementRunnable = new Runnable() {
		public void run() {
			if (mDown) {
				counter++;
				// count up seconds
				seconds += increment;
				// Going past 59 seconds carries a minute: 00:59 becomes 01:00. At 99:59 the carry
				// would give 100, so the value is held at 99:59, which keeps the display at five
				// characters.
				if (seconds > 59) {
					seconds = 0;
					minutes += 1;
					// put upper bound on count at 99
					if (minutes > 99) {
						minutes = 99;
						seconds = 59;
					}
				}

				if (minutes < 10) {
					timeString = "0" + minutes + ":";
				} else {
					timeString = minutes + ":";
				}
				if (seconds < 10) {
					timeString += "0" + seconds;
				} else {
					timeString += seconds;
				}

				timerText.setText(timeString);

				if (counter > 14) {
					mHandler.postDelayed(this, 25);
				} else if (counter > 4) {
					mHandler.postDelayed(this, 75);
				} else {
					mHandler.postDelayed(this, 300);
				}
			}
		}
	};

	/**
	 * registeredFragments maps tab position to the live fragment. getFragment reads it, and each
	 * lookup in this activity also checks the matching destroyed flag.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
		//aggregate all screens into an adapter object as fragments and manage them for us
		//so we don't have to deal with the details

		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	    public SectionsPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    /**
	     * Tab 0 gets both id and name; History and Graph get only the id. Positions outside 0..2
	     * return null, and since getCount is 3 the pager does not ask for them.
	     */
	    @Override
	    public Fragment getItem(int position) {
			Fragment fragment;
	    	if (position == 0) {
				fragment = new StrengthFragment();
	            Bundle args = new Bundle();
	            // args to send
	            args.putString("id", id);
				args.putString("name", mName);
	            // end args
	            fragment.setArguments(args);
				registeredFragments.put(position, fragment);
	            return fragment;
	        } else if (position == 1) {
				fragment = new StrengthHistoryFragment();
				Bundle args = new Bundle();
				// args to send
				args.putString("id", id);
				// end args
				fragment.setArguments(args);
				registeredFragments.put(position, fragment);
				return fragment;
			} else if (position == 2) {
				fragment = new StrengthGraphFragment();
				Bundle args = new Bundle();
				// args to send
				args.putString("id", id);
				// end args
				fragment.setArguments(args);
				registeredFragments.put(position, fragment);
				return fragment;
			} else {
	            return null;
	        }
	    }

	    @Override
	    public int getCount() {
	        return 3;
	    }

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

		/**
		 * The state adapter can rebuild fragments from saved state without calling getItem.
		 * Registering here as well keeps the map correct after the activity is recreated.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		/**
		 * Removing the entry and raising the flag stops later calls from reaching a fragment the
		 * pager has let go; the fragments clear their flag again through the setters below.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			registeredFragments.remove(position);

			if (position == 0) {
				strengthFragmentDestroyed = true;
			} else if (position == 1) {
				strengthHistoryFragmentDestroyed = true;
			} else if (position == 2) {
				strengthGraphFragmentDestroyed = true;
			}
		}

		public Fragment getFragment(int position) {
			return registeredFragments.get(position);
		}

	}

	/**
	 * Called when the history entry at position is deleted: the History tab drops that row and the
	 * Graph tab reloads, each only if still alive, and the exit result will carry "update".
	 */
	public void onStrengthHistory(int position) {
		historyUpdate = true;
		if (!strengthHistoryFragmentDestroyed && mSectionsPagerAdapter.getFragment(1) != null) {
			StrengthHistoryFragment strengthHistoryFragment = (StrengthHistoryFragment) mSectionsPagerAdapter.getFragment(1);
			strengthHistoryFragment.removeItem(position);
		}
		if (!strengthGraphFragmentDestroyed && mSectionsPagerAdapter.getFragment(2) != null) {
			StrengthGraphFragment strengthGraphFragment = (StrengthGraphFragment)mSectionsPagerAdapter.getFragment(2);
			strengthGraphFragment.updateData();
		}
	}

	
	/**
	 * Same routing as a deletion, but the History tab replaces the row at position with the given
	 * date, time, sets, notes and date-time string.
	 */
	public void updateItem(int position, String date, String time, ArrayList<String[]> setsArrayList, String notes, String dateTimeString) {
		historyUpdate = true;
		if (!strengthHistoryFragmentDestroyed && mSectionsPagerAdapter.getFragment(1) != null) {
			StrengthHistoryFragment strengthHistoryFragment = (StrengthHistoryFragment) mSectionsPagerAdapter.getFragment(1);
			strengthHistoryFragment.updateItem(position, date, time, setsArrayList, notes, dateTimeString );
		}
		if (!strengthGraphFragmentDestroyed && mSectionsPagerAdapter.getFragment(2) != null) {
			StrengthGraphFragment strengthGraphFragment = (StrengthGraphFragment)mSectionsPagerAdapter.getFragment(2);
			strengthGraphFragment.updateData();
		}
	}

	/**
	 * Fragments report their own lifecycle here, for example to clear the flag when they are
	 * created again.
	 */
	public void setStrengthFragmentDestroyed(boolean destroyed) {
		strengthFragmentDestroyed = destroyed;
	}

	public void setStrengthHistoryFragmentDestroyed(boolean destroyed) {
		strengthHistoryFragmentDestroyed = destroyed;
	}

	public void setStrengthGraphFragmentDestroyed(boolean destroyed) {
		strengthGraphFragmentDestroyed = destroyed;
	}

	/**
	 * Loads the given sets and notes into the New tab and switches to it. Nothing happens while
	 * tab 0's fragment is destroyed or missing.
	 */
	public void copyExercise(ArrayList<String[]> setsArrayList, String notes) {
		//goto StrengthFragment
		if (!strengthFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null) {
			StrengthFragment strengthFragment = (StrengthFragment)mSectionsPagerAdapter.getFragment(0);
			strengthFragment.copyExercise(setsArrayList, notes);
			tabLayout.getTabAt(0).select();
			mViewPager.setCurrentItem(0);
		}
	}

	/**
	 * Stops the pager from taking a press on the plus or minus button as the start of a swipe;
	 * fragEnableSwipe undoes this.
	 */
	public void fragDisableSwipe() {
		mViewPager.requestDisallowInterceptTouchEvent(true);
	}

	public void fragEnableSwipe() {
		mViewPager.requestDisallowInterceptTouchEvent(false);
	}

	/**
	 * Hides the soft keyboard, using the focused view's window token, or a new View's when nothing
	 * has focus.
	 */
	public void hideKeyboardStrength(Activity ctx) {
	    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    //Find the currently focused view, so we can grab the correct window token from it.
	    View view = ctx.getCurrentFocus();
	    //If no view currently has focus, create a new one, just so we can grab a window token from it
	    if (view == null) {
	        view = new View(ctx);
	    }
	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}


	/**
	 * The superset and paging callbacks of the fragment listener have no role on this screen, so
	 * they do nothing and fragEmptySuperSet always reports false.
	 */
	@Override
	public boolean fragEmptySuperSet() {
		return false;
	}

	@Override
	public void fragPreviousSuperSet(ArrayList<String[]> setsArrayList, String notes, String date, String time) {

	}

	@Override
	public void fragNextSuperSet(ArrayList<String[]> setsArrayList, String notes, String date, String time) {

	}

	@Override
	public void fragBackward(boolean isLastItem, int strengthSizeInt, boolean fabCheck) {

	}

	@Override
	public void fragForward(boolean isLastItem, int strengthSizeInt, boolean fabCheck) {

	}

	@Override
	public void fragSetStrengthFragmentDestroyed(boolean destroyed) {
		setStrengthFragmentDestroyed(destroyed);
	}

	/**
	 * When a countdown is running this goes straight to startTimer, which stops it. Otherwise,
	 * with sound on and not "Silent", the stored notification sound is checked before starting. An
	 * empty value is replaced by the default notification URI, and the default URI starts the
	 * timer at once.
	 */
	@Override
	public void checkPermissions() {
		if (!isMyServiceRunning()) {
			if (appPrefs.getSound() && !appPrefs.getNotification().equalsIgnoreCase("Silent")) {
				if (appPrefs.getNotification().equals("")) {
					Uri mySoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					appPrefs.setNotification(mySoundUri.toString());
				}
				Uri mySoundUri = Uri.parse(appPrefs.getNotification());
				if (!mySoundUri.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))) {
					RingtoneManager ringtoneManager = new RingtoneManager(mContext);
					ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
					// -1 means the custom URI is no longer in the notification sound list, so the
					// else branch switches the stored sound and title to the default and starts
					// the timer.
					int ringtonePosition = ringtoneManager.getRingtonePosition(mySoundUri);
					// if custom sound is still available, then use custom sound
					if (ringtonePosition != -1) {
						// test to make sure we are allowed to play a ringtone
						try {
							// The player is only prepared as a test that the sound can be opened,
							// then released in finally, even when prepare throws; it never plays.
							// Success starts the timer.
							MediaPlayer mediaPlayer = new MediaPlayer();
							try {
								mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mediaPlayer.setDataSource(getApplication(), mySoundUri);
								mediaPlayer.prepare();
							} finally {
								mediaPlayer.release();
							}
							startTimer();

						} catch (Exception e) {
							// the custom sound could not be played, ask for storage access where it may be needed
							try {
								// The stored value is a URI string, so this File check only tells
								// whether that exact path exists on disk. When access is requested
								// the timer is not started here; a grant in onRequestPermissionsResult
								// (request 10) starts it instead.
								File file = new File(appPrefs.getNotification());
								if (!file.exists() && Build.VERSION.SDK_INT <= 28 && ContextCompat.checkSelfPermission(mContext,
										Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
									}
								} else {
									startTimer();
								}
							} catch (Exception e3) {
								if (Build.VERSION.SDK_INT <= 28 && ContextCompat.checkSelfPermission(mContext,
										Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
									}
								} else {
									startTimer();
								}
							}
						}
					} else {
						// if custom sound is not available, then go to Default
						mySoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone ring = RingtoneManager.getRingtone(mContext, mySoundUri);
						appPrefs.setNotification(mySoundUri.toString());
						appPrefs.setNotificationTitle(ring.getTitle(mContext));
						startTimer();
					}
				} else {
					startTimer();
				}
			} else {
				startTimer();
			}
		} else {
			startTimer();
		}
	}


	/**
	 * Toggles the service. When none runs, it starts one with the exercise name, the current
	 * minutes and seconds and isRoutine false, binds to it and shows the stop icon. When one runs,
	 * it shows the play icon, unbinds and stops it, and the display keeps its last value.
	 */
	public void startTimer() {
		if (isMyServiceRunning()) {
			Log.d(TAG, "Service is running, startStop");
		} else {
			Log.d(TAG, "Service not running, startStop");
		}
		if (!isMyServiceRunning()) {
			Intent timerIntent = new Intent(mContext,
					TimerService.class);
			timerIntent.putExtra("mName", mName);
			timerIntent.putExtra("minutes", minutes);
			timerIntent.putExtra("seconds", seconds);
			timerIntent.putExtra("isRoutine", false);

			// On API 26+ startForegroundService is used, which requires the service to call
			// startForeground shortly after; older versions use a plain start.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(timerIntent);
			} else {
				startService(timerIntent);
			}
			bindToService();
			startstopTimerImageView.setBackgroundResource(R.drawable.outline_stop_white_36);

		} else {
			startstopTimerImageView.setBackgroundResource(R.drawable.outline_play_arrow_white_36);
			unBindToService();
			stopService(new Intent(mContext,
					TimerService.class));
		}
	}

	/**
	 * Stops any running countdown, first telling the service to stop if connected, then unbinding
	 * and stopping it. The display then goes back to the stored preset. It runs from the reset
	 * button, before saving, in onResume when no service is left, and when the service reports the
	 * end.
	 */
	@Override
	public void resetTimer() {
		if (isMyServiceRunning()) {
			// Say to the service to cancel
			if (mTimerService != null) {
				mTimerService.stopTimer();
			}
			unBindToService();
			stopService(new Intent(mContext,
					TimerService.class));
		}
		startstopTimerImageView.setBackgroundResource(R.drawable.outline_play_arrow_white_36);
		minutes = savedMinutes;
		seconds = savedSeconds;
		if (minutes < 10) {
			timeString = "0" + minutes + ":";
		} else {
			timeString = minutes + ":";
		}
		if (seconds < 10) {
			timeString += "0" + seconds;
		} else {
			timeString += seconds;
		}
		timerText.setText(timeString);
	}

	/**
	 * Called with each tick from the service. A positive time is shown as it is. Zero or less
	 * means the countdown ended, so the button returns to play and the preset is shown: with a
	 * 02:00 preset, (1, 5) shows "01:05" and (0, 0) shows "02:00". The null checks let it run
	 * before the views are looked up.
	 */
	public void updateTimer(int minutes, int seconds) {
		if (minutes > 0 || seconds > 0) {
			this.minutes = minutes;
			this.seconds = seconds;
		} else {
			if (startstopTimerImageView != null) {
				startstopTimerImageView.setBackgroundResource(R.drawable.outline_play_arrow_white_36);
			}
			this.minutes = savedMinutes;
			this.seconds = savedSeconds;
		}
		if (this.minutes < 10) {
			timeString = "0" + this.minutes + ":";
		} else {
			timeString = this.minutes + ":";
		}
		if (this.seconds < 10) {
			timeString += "0" + this.seconds;
		} else {
			timeString += this.seconds;
		}
		if (timerText != null) {
			timerText.setText(timeString);
		}
	}

	@Override
	public void clearOnSaveInstanceState() {
	}


	@Override
	public void setOnSaveInstanceState(String strengthName, String strengthDateTime, String notes, ArrayList<String[]> strengthList) {
	}

	/**
	 * bindService returns before the connection exists, so on a first bind mTimerBounded is still
	 * false below and onServiceConnected registers the listener. The second block runs only when a
	 * binding is already live: it refreshes the display when tab 0 is alive and attaches the same
	 * three callbacks again.
	 */
	private void bindToService() {
		if (!mTimerBounded) {
			Log.d(TAG, "Bound to Service");
			// bind to service
			bindService(new Intent(this, TimerService.class),
					mTimerConnection, Context.BIND_AUTO_CREATE);
		}
		// just to double make sure
		if (mTimerBounded) {
			// add listener
			Log.d(TAG, "Listener Added");
			if (!strengthFragmentDestroyed) {
				int[] currentTime = mTimerService.getTime();
				updateTimer(currentTime[0], currentTime[1]);
			}
			mTimerService.registerListener(new Listeners.TimerUpdateListener() {
				@Override
				public void onUpdate(int minutes, int seconds) {
					updateTimer(minutes, seconds);
				}

				@Override
				public void onPermissions() {
					if (Build.VERSION.SDK_INT <= 28 && ContextCompat.checkSelfPermission(mContext,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
						}
					}
				}

				@Override
				public void onFinish() {
					resetTimer();
				}

			});
		}
	}

	/**
	 * The listener is removed before unbinding so no tick reaches the activity after this.
	 * mTimerService itself is not cleared here; only onServiceDisconnected sets it to null.
	 */
	private void unBindToService() {
		if (mTimerBounded) {
			mTimerService.unregisterListener();
			Log.w(TAG, "Listener Removed");

			unbindService(mTimerConnection);
			Log.w(TAG, "unBound to Service");

			mTimerBounded = false;
		}
	}

	/**
	 * Reports whether a service with TimerService's class name is running, by scanning the
	 * services ActivityManager lists. The new instance is used only to get that class name. This
	 * check decides almost every timer branch above, including on each touch event.
	 */
	private boolean isMyServiceRunning() {
		TimerService timerService = new TimerService();
		Class<?> serviceClass = timerService.getClass();
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				Log.i("isMyServiceRunning?", "true");
				return true;
			}
		}
		Log.i("isMyServiceRunning?", "false");
		return false;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request 10 is the storage request from checkPermissions and the service's onPermissions
		// callback. A grant starts the timer that was held back. A denial or empty result shows a
		// message, and the timer stays stopped.
		switch (requestCode) {
			case 10:
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(mContext, "Permission required for custom notification sounds", Toast.LENGTH_LONG).show();

				} else {
					// permission must have been granted
					startTimer();
				}
				return;
			case 100:
				if (grantResults.length > 0) {
					boolean permissionAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
				}
				return;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

}
