/*
 * Settings screen that reads every option from a Preferences object, fills its rows with labels
 * and current values, and writes changes back when a row is tapped. onCreate picks the theme
 * before the layout is inflated, looks up all views, sets texts and checkbox states, and attaches
 * one click listener per row. It then greys out rows whose parent switch is off. Choice rows open
 * dialogs, and the public setters rewrite a row's text from their argument or from the
 * preferences. Login, account deletion and tone picking come back through onActivityResult by
 * request code, and the back key returns a result that flags any theme change.
 */
package com.melsavik.workoutlog;

import android.Manifest;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

public class Settings extends AppCompatActivity {
	
	/**
	 * Log tag used by every Log call in this class.
	 */
	private String TAG = "SWL.Settings";
	private Ads myAds;
	/**
	 * Refers to this activity, so the anonymous listeners below, where this would mean the
	 * listener, can pass the activity as a Context or call startActivityForResult on it.
	 */
	private Settings mContext;

	/**
	 * Static and recreated on every onCreate. Every setting read or written in this class goes
	 * through it, so it must exist before the theme is chosen.
	 */
	protected static Preferences appPrefs;
	
	private Toolbar toolbar;
	
	private WhatsNewDialog WhatsNewFrag;
	
	private TextView theme;
	private LinearLayout themeLayout;
	
	private TextView units;
	private LinearLayout unitsLayout;
	
	private static final int PLUS_ONE_REQUEST_CODE = 0;
	/**
	 * Package ids appended to the store link by the rate row; isPaid() decides which one is used.
	 */
	private static final String APP_PNAME_PRO = "com.melsavik.workoutlogpro";
	private static final String APP_PNAME = "com.melsavik.workoutlog";

	private TextView cloudAccountTitle;
	private TextView cloudAccount;
	private LinearLayout cloudAccountLayout;

	private TextView deleteAccountTitle;
	private TextView deleteAccount;
	private LinearLayout deleteAccountLayout;

	private TextView autoBackUpTitle;
	private TextView autoBackUp;
	private CheckBox autoBackUpCheckBox;
	private LinearLayout autoBackUpLayout;

	private TextView screenOnTitle;
	private TextView screenOn;
	private CheckBox screenOnCheckBox;
	private LinearLayout screenOnLayout;

	private TextView lockScreenOnTitle;
	private TextView lockScreenOn;
	private CheckBox lockScreenOnCheckBox;
	private LinearLayout lockScreenOnLayout;

	private TextView defaultGraphRangeTitle;
	private TextView defaultGraphRange;
	private TextView defaultGraphRangeLabel;
	private LinearLayout defaultGraphRangeLayout;

	private TextView defaultStrengthGraphTitle;
	private TextView defaultStrengthGraph;
	private LinearLayout defaultStrengthGraphLayout;

	private TextView defaultCardioGraphTitle;
	private TextView defaultCardioGraph;
	private LinearLayout defaultCardioGraphLayout;

	private TextView regressionGraphLineTitle;
	private TextView regressionGraphLine;
	private CheckBox regressionGraphLineCheckBox;
	private LinearLayout regressionGraphLineLayout;

	private TextView repsWeightButtonsOnTitle;
	private TextView repsWeightButtonsOn;
	private CheckBox repsWeightButtonsOnCheckBox;
	private LinearLayout repsWeightButtonsOnLayout;

	private TextView weightIncrementTitle;
	private TextView weightIncrement;
	private LinearLayout weightIncrementLayout;
	
	private TextView timerEnableTitle;
	private TextView timerEnable;
	private CheckBox timerCheckBox;
	private LinearLayout timerEnableLayout;
	
	private TextView	soundEnableTitle;
	private TextView	soundEnable;
	private CheckBox	soundEnableCheckBox;
	private LinearLayout	soundEnableLayout;

	private TextView	notificationSoundTitle;
	private TextView	notificationSound;
	private LinearLayout notificationSoundLayout;

	private TextView	vibrateEnableTitle;
	private TextView	vibrateEnable;
	private CheckBox	vibrateEnableCheckBox;
	private LinearLayout	vibrateEnableLayout;
	
	private TextView	autoTimerEnableTitle;
	private TextView	autoTimerEnable;
	private CheckBox	autoTimerEnableCheckBox;
	private LinearLayout	autoTimerEnableLayout;
	
	private TextView	globalTimerEnableTitle;
	private TextView	globalTimerEnable;
	private CheckBox	globalTimerEnableCheckBox;
	private LinearLayout	globalTimerEnableLayout;
	
	private TextView	stopWatchEnableTitle;
	private TextView	stopWatchEnable;
	private CheckBox stopWatchCheckBox;
	private LinearLayout stopWatchEnableLayout;
	
	private TextView	cardioPrefillEnableTitle;
	private TextView	cardioPrefillEnable;
	private CheckBox	cardioPrefillCheckBox;
	private LinearLayout	cardioPrefillEnableLayout;

	private TextView	strengthPrefillEnableTitle;
	private TextView	strengthPrefillEnable;
	private CheckBox   strengthPrefillCheckBox;
	private LinearLayout  strengthPrefillEnableLayout;

	private TextView	strengthPrefillPosTitle;
	private TextView	strengthPrefillPos;
	private LinearLayout   strengthPrefillPosLayout;

	private TextView	strengthAutoCopyEnableTitle;
	private TextView	strengthAutoCopyEnable;
	private CheckBox   strengthAutoCopyCheckBox;
	private LinearLayout  strengthAutoCopyEnableLayout;

	private TextView	rate;
	private TextView	rateTitle;
	private LinearLayout	rateLayout;

	private TextView	socialMediaEnableTitle;
	private TextView	socialMediaEnable;
	private CheckBox socialMediaCheckBox;
	private LinearLayout socialMediaEnableLayout;
	
	private TextView	log;
	private TextView	logTitle;
	private LinearLayout	logLayout;
	
	private TextView	exerciseLastCompletedTitle;
	private TextView	exerciseLastCompleted;
	private CheckBox exerciseLastCompletedCheckBox;
	private LinearLayout exerciseLastCompletedLayout;
	
	private TextView startDayOfWeekTitle;
	private TextView startDayOfWeek;
	private LinearLayout startDayOfWeekLayout;
	
	private View notificationSoundLine;
	
	/**
	 * Becomes true when this instance starts with a themeChange extra, which
	 * setTheme(DialogInterface, boolean) puts on the intent before recreate(). The back key copies
	 * it into the result.
	 */
	private boolean themeChange = false;
	
	/**
	 * Text colours resolved from theme attributes in onCreate and used to show a dependent row as
	 * active or greyed out. Each is -1 if its colour resource cannot be found.
	 */
	private int settingEnabled;
	private int settingDisabled;
	
	private TextView repeat;
	private TextView repeatTitle;
	private LinearLayout repeatLoyout;
	
	private LinearLayout miscLayout;
	
	/**
	 * These lists turn stored preference values into labels by position: the strength and cardio
	 * graph indexes, and the first day of week from 0 for Sunday to 6 for Saturday. A stored index
	 * outside a list makes get() throw IndexOutOfBoundsException.
	 */
	private ArrayList<String> graphStrengthTypeList;
	private ArrayList<String> graphCardioTypeList;
	private ArrayList<String> startDayOfWeekList;
	
	/**
	 * "System" and "Light" must match exactly; any other stored value, including an unknown one,
	 * falls to the dark style. This must run before super.onCreate and setContentView so the
	 * inflated views use the chosen style.
	 */
	private void setTheme() {
		if (appPrefs.getCurrentAppTheme().equals("System")) {
			setTheme(R.style.AppThemeDayNight);
		} else if (appPrefs.getCurrentAppTheme().equals("Light")) {
			setTheme(R.style.AppTheme);
		} else {
			setTheme(R.style.AppThemeDark);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences are created first because the theme, the colours and every row below depend
		// on them.
		appPrefs = new Preferences(this);
		
		setTheme();

		// Resolved after setTheme() so the attributes are read from the style chosen above rather
		// than from the default theme.
		settingEnabled = getAttributeColor(this, R.attr.apptextColor);
		settingDisabled = getAttributeColor(this, R.attr.settingsDisabled);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		
		mContext = this;
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// Free installs load ads into the container, while paid installs hide the whole ad area.
		// myAds is only created on the free path, and onConfigurationChanged uses it under the
		// same isPaid() check.
		if (!appPrefs.isPaid()) {
			myAds = new Ads(this);
			myAds.loadAds((LinearLayout) findViewById(R.id.adViewContainer), (TextView)
				findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
		} else {
			LinearLayout ads = (LinearLayout) findViewById(R.id.adViewLayout);
			ads.setVisibility(View.GONE);
		}
		
		Log.d(TAG, "theme change: "+themeChange);
		
		// check for themeChange
		Bundle extras = getIntent().getExtras();
		// setTheme(DialogInterface, boolean) puts this extra on the intent before recreate(), so
		// after a theme switch the new instance still knows a change is pending.
		if (extras != null) {
			if (extras.containsKey("themeChange")) {
				themeChange = extras.getBoolean("themeChange");
				Log.d(TAG, "bundle extras");
				Log.d(TAG, "theme change: "+themeChange);
			}
		} 
		
		themeLayout = (LinearLayout) findViewById(R.id.themeLayout);
		theme = (TextView) findViewById(R.id.theme);
		
		unitsLayout = (LinearLayout) findViewById(R.id.unitsLayout);
		units = (TextView) findViewById(R.id.unit);

		cloudAccountLayout = (LinearLayout) findViewById(R.id.cloudAccountLayout);
		cloudAccountTitle = (TextView) findViewById(R.id.cloudAccountTitle);
		cloudAccount = (TextView) findViewById(R.id.cloudAccount);

		deleteAccountLayout = (LinearLayout) findViewById(R.id.deleteAccountLayout);
		deleteAccountTitle = (TextView) findViewById(R.id.deleteAccountTitle);
		deleteAccount = (TextView) findViewById(R.id.deleteAccount);

		autoBackUpLayout = (LinearLayout) findViewById(R.id.autoBackUpLayout);
		autoBackUpTitle = (TextView) findViewById(R.id.autoBackUpTitle);
		autoBackUp = (TextView) findViewById(R.id.autoBackUp);
		autoBackUpCheckBox = (CheckBox) findViewById(R.id.autoBackUpCheckBox);

		screenOnLayout = (LinearLayout) findViewById(R.id.screenOnLayout);
		screenOnTitle = (TextView) findViewById(R.id.screenOnTitle);
		screenOn = (TextView) findViewById(R.id.screenOn);
		screenOnCheckBox = (CheckBox) findViewById(R.id.screenOnCheckBox);

		lockScreenOnLayout = (LinearLayout) findViewById(R.id.lockScreenOnLayout);
		lockScreenOnTitle = (TextView) findViewById(R.id.lockScreenOnTitle);
		lockScreenOn = (TextView) findViewById(R.id.lockScreenOn);
		lockScreenOnCheckBox = (CheckBox) findViewById(R.id.lockScreenOnCheckBox);

		defaultGraphRangeLayout = (LinearLayout) findViewById(R.id.defaultGraphRangeLayout);
		defaultGraphRangeTitle = (TextView) findViewById(R.id.defaultGraphRangeTitle);
		defaultGraphRange = (TextView) findViewById(R.id.defaultGraphRange);
		defaultGraphRangeLabel = (TextView) findViewById(R.id.defaultGraphRangeLabel);

		defaultStrengthGraphLayout = (LinearLayout) findViewById(R.id.defaultStrengthGraphLayout);
		defaultStrengthGraphTitle = (TextView) findViewById(R.id.defaultStrengthGraphTitle);
		defaultStrengthGraph = (TextView) findViewById(R.id.defaultStrengthGraph);

		defaultCardioGraphLayout = (LinearLayout) findViewById(R.id.defaultCardioGraphLayout);
		defaultCardioGraphTitle = (TextView) findViewById(R.id.defaultCardioGraphTitle);
		defaultCardioGraph = (TextView) findViewById(R.id.defaultCardioGraph);

		regressionGraphLineLayout = (LinearLayout) findViewById(R.id.regressionGraphLineLayout);
		regressionGraphLineTitle = (TextView) findViewById(R.id.regressionGraphLineTitle);
		regressionGraphLine = (TextView) findViewById(R.id.regressionGraphLine);
		regressionGraphLineCheckBox = (CheckBox) findViewById(R.id.regressionGraphLineCheckBox);

		repsWeightButtonsOnLayout = (LinearLayout) findViewById(R.id.repsWeightButtonsOnLayout);
		repsWeightButtonsOnTitle = (TextView) findViewById(R.id.repsWeightButtonsOnTitle);
		repsWeightButtonsOn = (TextView) findViewById(R.id.repsWeightButtonsOn);
		repsWeightButtonsOnCheckBox = (CheckBox) findViewById(R.id.repsWeightButtonsOnCheckBox);

		weightIncrementLayout = (LinearLayout) findViewById(R.id.weightIncrementLayout);
		weightIncrementTitle = (TextView) findViewById(R.id.weightIncrementTitle);
		weightIncrement = (TextView) findViewById(R.id.weightIncrement);
		
		timerEnableLayout = (LinearLayout) findViewById(R.id.timerEnableLayout);
		timerEnableTitle = (TextView) findViewById(R.id.timerEnableTitle);
		timerEnable = (TextView) findViewById(R.id.timerEnable);
		timerCheckBox = (CheckBox) findViewById(R.id.timerCheckBox);
		
		soundEnableLayout = (LinearLayout) findViewById(R.id.soundEnableLayout);
		soundEnableTitle = (TextView) findViewById(R.id.soundEnableTitle);
		soundEnable = (TextView) findViewById(R.id.soundEnable);
		soundEnableCheckBox = (CheckBox) findViewById(R.id.soundEnableCheckBox);

		notificationSoundLayout = (LinearLayout) findViewById(R.id.notificationSoundLayout);
		notificationSoundTitle = (TextView) findViewById(R.id.notificationSoundTitle);
		notificationSound = (TextView) findViewById(R.id.notificationSound);
		
		notificationSoundLine = (View) findViewById(R.id.notificationSoundLine);

		repeatLoyout = (LinearLayout) findViewById(R.id.repeatLoyout);
		repeatTitle = (TextView) findViewById(R.id.repeatTitle);
		repeat = (TextView) findViewById(R.id.repeat);
		
		vibrateEnableLayout = (LinearLayout) findViewById(R.id.vibrateEnableLayout);
		vibrateEnableTitle = (TextView) findViewById(R.id.vibrateEnableTitle);
		vibrateEnable = (TextView) findViewById(R.id.vibrateEnable);
		vibrateEnableCheckBox = (CheckBox) findViewById(R.id.vibrateEnableCheckBox);
		
		autoTimerEnableLayout = (LinearLayout) findViewById(R.id.autoTimerEnableLayout);
		autoTimerEnableTitle = (TextView) findViewById(R.id.autoTimerEnableTitle);
		autoTimerEnable = (TextView) findViewById(R.id.autoTimerEnable);
		autoTimerEnableCheckBox = (CheckBox) findViewById(R.id.autoTimerEnableCheckBox);
		
		globalTimerEnableLayout = (LinearLayout) findViewById(R.id.globalTimerEnableLayout);
		globalTimerEnableTitle = (TextView) findViewById(R.id.globalTimerEnableTitle);
		globalTimerEnable = (TextView) findViewById(R.id.globalTimerEnable);
		globalTimerEnableCheckBox = (CheckBox) findViewById(R.id.globalTimerEnableCheckBox);
		
		stopWatchEnableLayout = (LinearLayout) findViewById(R.id.stopWatchEnableLayout);
		stopWatchEnableTitle = (TextView) findViewById(R.id.stopWatchEnableTitle);
		stopWatchEnable = (TextView) findViewById(R.id.stopWatchEnable);
		stopWatchCheckBox = (CheckBox) findViewById(R.id.stopWatchCheckBox);
		
		cardioPrefillEnableLayout= (LinearLayout) findViewById(R.id.cardioPrefillEnableLayout);
		cardioPrefillEnableTitle= (TextView) findViewById(R.id.cardioPrefillEnableTitle);
		cardioPrefillEnable = (TextView) findViewById(R.id.cardioPrefillEnable);
		cardioPrefillCheckBox = (CheckBox) findViewById(R.id.cardioPrefillCheckBox);

		strengthPrefillEnableLayout= (LinearLayout) findViewById(R.id.strengthPrefillEnableLayout);
		strengthPrefillEnableTitle= (TextView) findViewById(R.id.strengthPrefillEnableTitle);
		strengthPrefillEnable = (TextView) findViewById(R.id.strengthPrefillEnable);
		strengthPrefillCheckBox = (CheckBox) findViewById(R.id.strengthPrefillCheckBox);

		strengthPrefillPosLayout= (LinearLayout) findViewById(R.id.strengthPrefillPosLayout);
		strengthPrefillPosTitle= (TextView) findViewById(R.id.strengthPrefillPosTitle);
		strengthPrefillPos = (TextView) findViewById(R.id.strengthPrefillPos);

		strengthAutoCopyEnableLayout= (LinearLayout) findViewById(R.id.strengthAutoCopyEnableLayout);
		strengthAutoCopyEnableTitle= (TextView) findViewById(R.id.strengthAutoCopyEnableTitle);
		strengthAutoCopyEnable = (TextView) findViewById(R.id.strengthAutoCopyEnable);
		strengthAutoCopyCheckBox = (CheckBox) findViewById(R.id.strengthAutoCopyCheckBox);
		
		miscLayout = (LinearLayout) findViewById(R.id.miscLayout);

		rateLayout = (LinearLayout) findViewById(R.id.rateLayout);
		rateTitle = (TextView) findViewById(R.id.rateTitle);
		rate = (TextView) findViewById(R.id.rate);

		logLayout = (LinearLayout) findViewById(R.id.logLayout);
		logTitle = (TextView) findViewById(R.id.logTitle);
		log = (TextView) findViewById(R.id.log);

		socialMediaEnableLayout = (LinearLayout) findViewById(R.id.socialMediaEnableLayout);
		socialMediaEnableTitle = (TextView) findViewById(R.id.socialMediaEnableTitle);
		socialMediaEnable = (TextView) findViewById(R.id.socialMediaEnable);
		socialMediaCheckBox = (CheckBox) findViewById(R.id.socialMediaCheckBox);

		exerciseLastCompletedLayout = (LinearLayout) findViewById(R.id.exerciseLastCompletedLayout);
		exerciseLastCompletedTitle = (TextView) findViewById(R.id.exerciseLastCompletedTitle);
		exerciseLastCompleted = (TextView) findViewById(R.id.exerciseLastCompleted);
		exerciseLastCompletedCheckBox = (CheckBox) findViewById(R.id.exerciseLastCompletedCheckBox);
		
		startDayOfWeekLayout = (LinearLayout) findViewById(R.id.startDayOfWeekLayout);
		startDayOfWeekTitle = (TextView) findViewById(R.id.startDayOfWeekTitle);
		startDayOfWeek = (TextView) findViewById(R.id.startDayOfWeek);

		// The summary follows the same mapping as setTheme(): any stored name other than System or
		// Light is shown as Dark.
		if (appPrefs.getCurrentAppTheme().equals("System")) {
			theme.setText("System Default");
		} else if (appPrefs.getCurrentAppTheme().equals("Light")) {
			theme.setText("Light");
		} else {
			theme.setText("Dark");
		}
		
		// isStandard() true shows Imperial and false shows Metric; setUnits() repeats this after
		// the units dialog.
		if (appPrefs.isStandard()) {
			units.setText("Imperial");
		} else {
			units.setText("Metric");
		}
		
		// The cloud row text reflects the login state. The click handler and onActivityResult
		// rewrite the same two strings when that state changes.
		if (appPrefs.getLoggedIn()) {
			cloudAccountTitle.setText("Cloud Account (logged in)");
			cloudAccount.setText("Click to logout");
		}
		else {
			cloudAccountTitle.setText("Cloud Account (logged out)");
			cloudAccount.setText("Click to login");
		}

		deleteAccountTitle.setText("Delete Cloud Account");
		deleteAccount.setText("Click to delete your cloud account and associated data");

		autoBackUpTitle.setText("Auto backup");
		autoBackUp.setText("Auto backup database to the cloud on app exit");
		autoBackUpCheckBox.setChecked(appPrefs.getAutoBackUp());

		screenOnTitle.setText("Keep screen on");
		screenOn.setText("Keep screen on when app is open");
		screenOnCheckBox.setChecked(appPrefs.getKeepScreenOn());

		lockScreenOnTitle.setText("Lock screen access");
		lockScreenOn.setText("Enter exercises and routines from lock screen");
		lockScreenOnCheckBox.setChecked(appPrefs.getLockScreenOn());

		defaultGraphRangeTitle.setText("Default graph range");
		defaultGraphRange.setText(Integer.toString(appPrefs.getDefaultGraphRange()));
		defaultGraphRangeLabel.setText("day(s)");

		// The order must match the stored index: 0 is Max weight and 8 is 1RM Epley, so a stored
		// value of 3 shows Total weight.
		graphStrengthTypeList = new ArrayList<>();
		graphStrengthTypeList.add("Max weight");
		graphStrengthTypeList.add("Min weight");
		graphStrengthTypeList.add("Avg weight");
		graphStrengthTypeList.add("Total weight");
		graphStrengthTypeList.add("Max reps");
		graphStrengthTypeList.add("Min reps");
		graphStrengthTypeList.add("Avg reps");
		graphStrengthTypeList.add("Total reps");
		graphStrengthTypeList.add("1RM Epley");
		defaultStrengthGraphTitle.setText("Default strength graph");
		defaultStrengthGraph.setText(graphStrengthTypeList.get(appPrefs.getDefaultStrengthGraph()));

		// Index 0 is Duration and 4 is Speed, so a stored 1 shows Distance.
		graphCardioTypeList = new ArrayList<>();
		graphCardioTypeList.add("Duration");
		graphCardioTypeList.add("Distance");
		graphCardioTypeList.add("Heart");
		graphCardioTypeList.add("Calories");
		graphCardioTypeList.add("Speed");
		defaultCardioGraphTitle.setText("Default cardio graph");
		defaultCardioGraph.setText(graphCardioTypeList.get(appPrefs.getDefaultCardioGraph()));

		regressionGraphLineTitle.setText("Show trendline");
		regressionGraphLine.setText("Show linear regression trendline");
		regressionGraphLineCheckBox.setChecked(appPrefs.getShowRegressionLine());

		repsWeightButtonsOnTitle.setText("Show increment buttons");
		repsWeightButtonsOn.setText("Show quick increment buttons");
		repsWeightButtonsOnCheckBox.setChecked(appPrefs.getIncrementButtonsOn());

		weightIncrementTitle.setText("Increment weight");
		// A stored 0 means tenths, 1 means one and 2 means five; any other value, such as 7, falls
		// back to the by-one text, as setWeightIncrement() does.
		if (appPrefs.getWeightIncrements() == 0) {
			weightIncrement.setText("Increment weight by tenths");
		} else if (appPrefs.getWeightIncrements() == 1) {
			weightIncrement.setText("Increment weight by one");
		} else if (appPrefs.getWeightIncrements() == 2) {
			weightIncrement.setText("Increment weight by five");
		} else {
			weightIncrement.setText("Increment weight by one");
		}
		
		timerEnableTitle.setText("Timer");
		timerEnable.setText("Enable countdown timer for strength exercises");
		timerCheckBox.setChecked(appPrefs.getShowTimer());

		soundEnableTitle.setText("Sound");
		soundEnable.setText("Enable alert sound");
		soundEnableCheckBox.setChecked(appPrefs.getSound());

		notificationSoundTitle.setText("Notification");
		
		// set notification sound title here
		if (!appPrefs.getNotification().equals("") && !appPrefs.getNotification().equalsIgnoreCase("Silent") && appPrefs.getNotificationTitle().equals("")) {
			String temp = "";
			Uri notification = Uri.parse(appPrefs.getNotification());
			Ringtone r = RingtoneManager.getRingtone(mContext, notification);
			try {
				temp = r != null ? r.getTitle(mContext) : "";
				appPrefs.setNotificationTitle(temp);
			} catch (SecurityException e) {
				appPrefs.setNotificationTitle("");
			}
		}

		// An empty preference means no tone has been chosen yet, so the default notification tone
		// is stored along with its title. If no ringtone resolves for that default, the setting
		// becomes Silent instead. The title stays empty if getTitle throws SecurityException.
		if (appPrefs.getNotification().equals("")) {
			String temp = "";
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(mContext, notification);

			if (r != null) {
				try {
					temp = r.getTitle(mContext);
				} catch (SecurityException e) {
				}
				appPrefs.setNotification(notification.toString());
				appPrefs.setNotificationTitle(temp);
				notificationSound.setText(appPrefs.getNotificationTitle());
			} else {
				appPrefs.setNotification("Silent");
				appPrefs.setNotificationTitle("Silent");
				notificationSound.setText("Silent");
			}
		} else {
			// Silent is matched ignoring case and is shown without any ringtone lookup. Any other
			// stored URI has its title looked up again and stored on each visit, replacing the
			// title found above.
			if (appPrefs.getNotification().equalsIgnoreCase("Silent")) {
				notificationSound.setText("Silent");
			} else {
				String temp = "";
				Uri notification = Uri.parse(appPrefs.getNotification());
				// getRingtone may return null for a URI that no longer resolves; the title is
				// then left empty.
				Ringtone r = RingtoneManager.getRingtone(mContext, notification);
				try {
					temp = r != null ? r.getTitle(mContext) : "";
				} catch (SecurityException e) {
				}
				appPrefs.setNotificationTitle(temp);
				notificationSound.setText(appPrefs.getNotificationTitle());
			}
		}

		repeatTitle.setText("Repeat");

		// The plural is used only above one: 3 gives "3 Rings", while 1 gives "1 Ring" and 0 gives
		// "0 Ring".
		if (appPrefs.getNotificationRepeat() > 1) {
			repeat.setText(appPrefs.getNotificationRepeat() + " Rings");
		} else {
			repeat.setText(appPrefs.getNotificationRepeat() + " Ring");
		}

		vibrateEnableTitle.setText("Vibrate");
		vibrateEnable.setText("Enable alert vibration");
		vibrateEnableCheckBox.setChecked(appPrefs.getVibrateTimer());
		
		autoTimerEnableTitle.setText("Auto Start");
		autoTimerEnable.setText("Auto start timer after set is added");
		autoTimerEnableCheckBox.setChecked(appPrefs.getAutoTimer());
		
		globalTimerEnableTitle.setText("Global Timer");
		globalTimerEnable.setText("Timer uses last used setting on all exercises");
		globalTimerEnableCheckBox.setChecked(appPrefs.getGlobalTimer());
		
		stopWatchEnableTitle.setText("Stopwatch");
		stopWatchEnable.setText("Enable stopwatch for cardio exercises");
		stopWatchCheckBox.setChecked(appPrefs.getShowStopWatch());
		
		cardioPrefillEnableTitle.setText("Cardio Autofill");
		cardioPrefillEnable.setText("Auto fill data from last workout for cardio exercises");
		cardioPrefillCheckBox.setChecked(appPrefs.getPrefillCardio());

		strengthPrefillEnableTitle.setText("Strength Autofill");
		strengthPrefillEnable.setText("Auto fill set data from last completed workout");
		strengthPrefillCheckBox.setChecked(appPrefs.getPrefillStrength());

		strengthPrefillPosTitle.setText("Strength Autofill Set");
		if (appPrefs.getPrefillStrengthPos()) {
			strengthPrefillPos.setText("Use first set from last completed workout");
		} else {
			strengthPrefillPos.setText("Use last set from last completed workout");
		}

		strengthAutoCopyEnableTitle.setText("Strength Auto Copy");
		strengthAutoCopyEnable.setText("Auto copy all sets from last completed workout");
		strengthAutoCopyCheckBox.setChecked(appPrefs.getAutoCopyStrength());

		rateTitle.setText("Rate Simple Workout Log");
		rate.setText("If you love Simple Workout Log, do us a favor and rate it!");

		logTitle.setText("Show changelog");
		log.setText("Display a list of all recent changes");

		socialMediaEnableTitle.setText("Social Media");
		socialMediaEnable.setText("Enable share button");
		socialMediaCheckBox.setChecked(appPrefs.getShowSocialMedia());

		exerciseLastCompletedTitle.setText("Last Completed");
		exerciseLastCompleted.setText("Show last completed on exercise tab");
		exerciseLastCompletedCheckBox.setChecked(appPrefs.getShowLastCompleted());

		// Index 0 is Sunday, matching the stored first day, so a stored 1 shows Monday.
		startDayOfWeekList = new ArrayList<>();
		startDayOfWeekList.add("Sunday");
		startDayOfWeekList.add("Monday");
		startDayOfWeekList.add("Tuesday");
		startDayOfWeekList.add("Wednesday");
		startDayOfWeekList.add("Thursday");
		startDayOfWeekList.add("Friday");
		startDayOfWeekList.add("Saturday");
		startDayOfWeekTitle.setText("First Day of Week");
		startDayOfWeek.setText(startDayOfWeekList.get(appPrefs.getCalendarStartDate()));

		// Opening a choice dialog changes nothing on this screen. The row text only changes when
		// one of the public setters, such as setTheme(DialogInterface, boolean) or setUnits(), is
		// called.
		themeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View settingThemeClick) {
				FragmentManager themePicker = getFragmentManager();
				SettingsThemeDialog.newInstance().show(themePicker, "settingsThemeDialog");
			}
		});

		unitsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View settingUnitClick) {
				FragmentManager unitPicker = getFragmentManager();
				SettingsUnitsDialog.newInstance().show(unitPicker, "settingUnitsDialog");
			}
		});
		
		// When logged in, a tap logs out at once and updates the text. Otherwise login starts with
		// request code 100, and the row only changes when onActivityResult sees a successful
		// result.
		cloudAccountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View cloudSyncClick) {
				if (appPrefs.getLoggedIn()) {
					appPrefs.logout();
					cloudAccountTitle.setText("Cloud Account (logged out)");
					cloudAccount.setText("Click to login");
				} else {
					Intent intent = new Intent(mContext, Login.class);
					startActivityForResult(intent, 100);
				}
			}
		});

		// Deletion runs in its own activity under request code 500. A logout follows only if that
		// activity returns accountDeleted set to true.
		deleteAccountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View cloudSyncClick) {
				Intent intent = new Intent(mContext, DeleteAccount.class);
				startActivityForResult(intent, 500);
			}
		});

		// Switching auto backup on needs a login. Without one, login starts with keeploggedin set
		// and request code 300, and the checkbox stays off until that result arrives. With a
		// login, stay-logged-in is forced on before backup is enabled, and the exit hint dialog is
		// shown.
		autoBackUpLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View notificationClick) {
				if (autoBackUpCheckBox.isChecked()) {
					appPrefs.setAutoBackUp(false);
					autoBackUpCheckBox.setChecked(false);
				} else {
					if (!appPrefs.getLoggedIn()) {
						Intent intent = new Intent(mContext, Login.class);
						intent.putExtra("keeploggedin", true);
						startActivityForResult(intent, 300);
					} else {
						appPrefs.setStayLoggedIn(true);
						appPrefs.setAutoBackUp(true);
						autoBackUpCheckBox.setChecked(true);
						showAutoBackupDialog();
					}
				}
			}
		});

		// Toggle rows treat the checkbox's current state as the truth and write the opposite value
		// to both the preference and the checkbox. The two therefore stay equal as long as
		// onCreate loaded them equal.
		screenOnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View screenClick) {
				if (screenOnCheckBox.isChecked()) {
					appPrefs.setKeepScreenOn(false);
					screenOnCheckBox.setChecked(false);
				} else {
					appPrefs.setKeepScreenOn(true);
					screenOnCheckBox.setChecked(true);
				}
			}
		});

		//  LOCK SCREEN ACCESS :
		lockScreenOnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View lockScreenClick) {
				if (lockScreenOnCheckBox.isChecked()) {
					appPrefs.setLockScreenOn(false);
					lockScreenOnCheckBox.setChecked(false);
				} else {
					appPrefs.setLockScreenOn(true);
					lockScreenOnCheckBox.setChecked(true);
				}
			}
		});

		defaultGraphRangeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View cardioGraphRangeClick) {
				FragmentManager timePicker = getFragmentManager();
				DefaultGraphRangeDialog.newInstance().show(timePicker, "defaultGraphRangeDialog");
			}
		});

		defaultStrengthGraphLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View graphTypeClick) {
				FragmentManager timePicker = getFragmentManager();
				DefaultStrengthGraphDialog.newInstance().show(timePicker, "defaultStrengthGraphDialog");
			}
		});

		defaultCardioGraphLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View graphTypeClick) {
				FragmentManager timePicker = getFragmentManager();
				DefaultCardioGraphDialog.newInstance().show(timePicker, "defaultCardioGraphDialog");
			}
		});

		regressionGraphLineLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View regressionLineClick) {
				if (regressionGraphLineCheckBox.isChecked()) {
					appPrefs.setShowRegressionLine(false);
					regressionGraphLineCheckBox.setChecked(false);
				} else {
					appPrefs.setShowRegressionLine(true);
					regressionGraphLineCheckBox.setChecked(true);
				}
			}
		});

		// Also enables or greys out the increment-size row, which only matters while the buttons
		// are shown. setClickable(false) stops that row from handling taps.
		repsWeightButtonsOnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View unitClick) {
				if (repsWeightButtonsOnCheckBox.isChecked()) {
					appPrefs.setIncrementButtonsOn(false);
					repsWeightButtonsOnCheckBox.setChecked(false);
					weightIncrementLayout.setClickable(false);
					weightIncrementTitle.setTextColor(settingDisabled);
					weightIncrement.setTextColor(settingDisabled);
				} else {
					appPrefs.setIncrementButtonsOn(true);
					repsWeightButtonsOnCheckBox.setChecked(true);
					weightIncrementLayout.setClickable(true);
					weightIncrementTitle.setTextColor(settingEnabled);
					weightIncrement.setTextColor(settingEnabled);
				}
			}
		});

		weightIncrementLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View unitClick) {
				FragmentManager unitPicker = getFragmentManager();
				SettingsWeightIncrementDialog.newInstance().show(unitPicker, "settingsWeightIncrementDialog");
			}
		});

		// Turning the timer off greys out and blocks the sound, tone, repeat, vibrate, auto start
		// and global timer rows, and disables their checkboxes. Turning it on restores them, but
		// the tone and repeat rows return only if sound is still checked, so the sound dependency
		// holds.
		timerEnableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View timerClick) {
				if (timerCheckBox.isChecked()) {
					appPrefs.setShowTimer(false);
					timerCheckBox.setChecked(false);
					soundEnableLayout.setClickable(false);
					soundEnableTitle.setTextColor(settingDisabled);
					soundEnable.setTextColor(settingDisabled);
					soundEnableCheckBox.setEnabled(false);
					notificationSoundLayout.setClickable(false);
					notificationSoundTitle.setTextColor(settingDisabled);
					notificationSound.setTextColor(settingDisabled);
					repeatLoyout.setClickable(false);
					repeatTitle.setTextColor(settingDisabled);
					repeat.setTextColor(settingDisabled);
					vibrateEnableLayout.setClickable(false);
					vibrateEnableTitle.setTextColor(settingDisabled);
					vibrateEnable.setTextColor(settingDisabled);
					vibrateEnableCheckBox.setEnabled(false);
					autoTimerEnableLayout.setClickable(false);
					autoTimerEnableTitle.setTextColor(settingDisabled);
					autoTimerEnable.setTextColor(settingDisabled);
					autoTimerEnableCheckBox.setEnabled(false);
					globalTimerEnableLayout.setClickable(false);
					globalTimerEnableTitle.setTextColor(settingDisabled);
					globalTimerEnable.setTextColor(settingDisabled);
					globalTimerEnableCheckBox.setEnabled(false);
				} else {
					appPrefs.setShowTimer(true);
					timerCheckBox.setChecked(true);
					soundEnableLayout.setClickable(true);
					soundEnableTitle.setTextColor(settingEnabled);
					soundEnable.setTextColor(settingEnabled);
					soundEnableCheckBox.setEnabled(true);
					
					if (soundEnableCheckBox.isChecked()) {
						notificationSoundLayout.setClickable(true);
						notificationSoundTitle.setTextColor(settingEnabled);
						notificationSound.setTextColor(settingEnabled);
						repeatLoyout.setClickable(true);
						repeatTitle.setTextColor(settingEnabled);
						repeat.setTextColor(settingEnabled);
					}
					
					vibrateEnableLayout.setClickable(true);
					vibrateEnableTitle.setTextColor(settingEnabled);
					vibrateEnable.setTextColor(settingEnabled);
					vibrateEnableCheckBox.setEnabled(true);
					autoTimerEnableLayout.setClickable(true);
					autoTimerEnableTitle.setTextColor(settingEnabled);
					autoTimerEnable.setTextColor(settingEnabled);
					autoTimerEnableCheckBox.setEnabled(true);
					globalTimerEnableLayout.setClickable(true);
					globalTimerEnableTitle.setTextColor(settingEnabled);
					globalTimerEnable.setTextColor(settingEnabled);
					globalTimerEnableCheckBox.setEnabled(true);

					// On API 33 and later the timer needs POST_NOTIFICATIONS. The explanation
					// dialog appears only while getNotificationDialog() is true, and it is marked
					// as shown before it appears, so later enables launch the system request
					// directly. Pressing OK and cancelling the dialog both lead to the request;
					// below API 33 nothing is asked.
					if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
						if (Build.VERSION.SDK_INT >= 33) {
							if (appPrefs.getNotificationDialog()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle("Notification Access");
								builder.setMessage("Simple Workout Log requires notification access in order for the timer to work correctly. Please tap allow on the next page for the best experience.");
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
								builder.create().show();
							} else {
								requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
							}
						}
					}
				}
			}
		});
		
		// Opens the system tone picker with request code 200. The preselected tone is the default
		// tone for an empty setting, none for Silent, and the stored URI otherwise.
		notificationSoundLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vibrateClick) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
		        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		        
		        if (appPrefs.getNotification().equals("")) {
		        	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		        } else {
		        	if (appPrefs.getNotification().equalsIgnoreCase("Silent")) {
		        		// The cast selects the Parcelable overload of putExtra so the null value
		        		// can be passed.
		        		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
		        	} else {
		        		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(appPrefs.getNotification()));
		        	}
		        }
		        
		        // Called through mContext because this code runs inside the listener; the result
		        // arrives at request code 200 in onActivityResult.
		        mContext.startActivityForResult(intent, 200);
			}
		});
		
		// Sound gates only the tone and repeat rows; vibrate and the other timer rows do not
		// depend on it.
		soundEnableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View soundClick) {
				if (soundEnableCheckBox.isChecked()) {
					appPrefs.setSound(false);
					soundEnableCheckBox.setChecked(false);
					notificationSoundLayout.setClickable(false);
					notificationSoundTitle.setTextColor(settingDisabled);
					notificationSound.setTextColor(settingDisabled);
					repeatLoyout.setClickable(false);
					repeatTitle.setTextColor(settingDisabled);
					repeat.setTextColor(settingDisabled);
				} else {
					appPrefs.setSound(true);
					soundEnableCheckBox.setChecked(true);
					notificationSoundLayout.setClickable(true);
					notificationSoundTitle.setTextColor(settingEnabled);
					notificationSound.setTextColor(settingEnabled);					
					repeatLoyout.setClickable(true);
					repeatTitle.setTextColor(settingEnabled);
					repeat.setTextColor(settingEnabled);
				}
			}
		});

		// The chosen count is shown again only when setRepeat() runs, which uses the same singular
		// and plural rule as onCreate.
		repeatLoyout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View repeatClick) {
				FragmentManager unitPicker = getFragmentManager();
				SettingsRepeatDialog.newInstance().show(unitPicker, "settingsRepeatDialog");
			}
		});
		
		vibrateEnableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vibrateClick) {
				if (vibrateEnableCheckBox.isChecked()) {
					appPrefs.setVibrateTimer(false);
					vibrateEnableCheckBox.setChecked(false);
				} else {
					appPrefs.setVibrateTimer(true);
					vibrateEnableCheckBox.setChecked(true);
				}
			}
		});
		
		autoTimerEnableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vibrateClick) {
				if (autoTimerEnableCheckBox.isChecked()) {
					appPrefs.setAutoTimer(false);
					autoTimerEnableCheckBox.setChecked(false);
				} else {
					appPrefs.setAutoTimer(true);
					autoTimerEnableCheckBox.setChecked(true);
				}
			}
		});

		globalTimerEnableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vibrateClick) {
				if (globalTimerEnableCheckBox.isChecked()) {
					appPrefs.setGlobalTimer(false);
					globalTimerEnableCheckBox.setChecked(false);
				} else {
					appPrefs.setGlobalTimer(true);
					globalTimerEnableCheckBox.setChecked(true);
				}
			}
		});
		
		stopWatchEnableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vibrateClick) {
				if (stopWatchCheckBox.isChecked()) {
					appPrefs.setShowStopWatch(false);
					stopWatchCheckBox.setChecked(false);
				} else {
					appPrefs.setShowStopWatch(true);
					stopWatchCheckBox.setChecked(true);

					// Same permission flow as the timer row, with stopwatch text. Both rows share
					// the one-time dialog flag, so whichever is enabled first shows the
					// explanation and the other goes straight to the system request.
					if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
						if (Build.VERSION.SDK_INT >= 33) {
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
								builder.create().show();
							} else {
								requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
							}
						}
					}
				}
			}
		});

		cardioPrefillEnableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vibrateClick) {
				if (cardioPrefillCheckBox.isChecked()) {
					appPrefs.setPrefillCardio(false);
					cardioPrefillCheckBox.setChecked(false);
				} else {
					appPrefs.setPrefillCardio(true);
					cardioPrefillCheckBox.setChecked(true);
				}
			}
		});

		// Strength autofill gates the set-position row, which is greyed out and blocked while
		// autofill is off.
		strengthPrefillEnableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View strengthPrefillClick) {
				if (strengthPrefillCheckBox.isChecked()) {
					appPrefs.setPrefillStrength(false);
					strengthPrefillCheckBox.setChecked(false);
					strengthPrefillPosLayout.setClickable(false);
					strengthPrefillPosTitle.setTextColor(settingDisabled);
					strengthPrefillPos.setTextColor(settingDisabled);
				} else {
					appPrefs.setPrefillStrength(true);
					strengthPrefillCheckBox.setChecked(true);
					strengthPrefillPosLayout.setClickable(true);
					strengthPrefillPosTitle.setTextColor(settingEnabled);
					strengthPrefillPos.setTextColor(settingEnabled);
				}
			}
		});

		strengthPrefillPosLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View strengthPrefillPosClick) {
				FragmentManager unitPicker = getFragmentManager();
				SettingsPrefillDialog.newInstance().show(unitPicker, "settingsPrefillDialog");
			}
		});

		strengthAutoCopyEnableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View strengthAutoCopyClick) {
				if (strengthAutoCopyCheckBox.isChecked()) {
					appPrefs.setAutoCopyStrength(false);
					strengthAutoCopyCheckBox.setChecked(false);
				} else {
					appPrefs.setAutoCopyStrength(true);
					strengthAutoCopyCheckBox.setChecked(true);
				}
			}
		});

		// Opens the store page for the paid or free package, depending on isPaid(). If no app
		// handles the market link, the exception is only logged.
		rateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View rateClick) {
				try {
					if (appPrefs.isPaid()) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME_PRO)));
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
					}
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No activity found to open store page");
				}
			}
		});

		// The dialog is kept in WhatsNewFrag and shown under the tag IncrementDialog.
		logLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View logClick) {
				FragmentManager whatsNewPicker = getFragmentManager();
				WhatsNewFrag = WhatsNewDialog.newInstance();
				WhatsNewFrag.show(whatsNewPicker, "IncrementDialog");
			}
		});

		socialMediaEnableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View shareClick) {
				if (socialMediaCheckBox.isChecked()) {
					appPrefs.setShowSocialMedia(false);
					socialMediaCheckBox.setChecked(false);
				} else {
					appPrefs.setShowSocialMedia(true);
					socialMediaCheckBox.setChecked(true);
				}
			}
		});

		exerciseLastCompletedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View lastCompletedClick) {
				if (exerciseLastCompletedCheckBox.isChecked()) {
					appPrefs.setShowLastCompleted(false);
					exerciseLastCompletedCheckBox.setChecked(false);
				} else {
					appPrefs.setShowLastCompleted(true);
					exerciseLastCompletedCheckBox.setChecked(true);
				}
			}
		});
		
		startDayOfWeekLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View startDayOfWeekClick) {
				FragmentManager dayOfWeekPicker = getFragmentManager();
				StartDayOfWeekDialog.newInstance().show(dayOfWeekPicker, "startDayOfWeekDialog");
			}
		});
		
		// Applies the dependency rules once each checkbox holds its stored value. It runs after
		// all listeners are attached because setOnClickListener makes a view clickable again,
		// which would undo any earlier setClickable(false).
		if (!timerCheckBox.isChecked()) {
			soundEnableLayout.setClickable(false);
			soundEnableTitle.setTextColor(settingDisabled);
			soundEnable.setTextColor(settingDisabled);
			soundEnableCheckBox.setEnabled(false);
			notificationSoundLayout.setClickable(false);
			notificationSoundTitle.setTextColor(settingDisabled);
			notificationSound.setTextColor(settingDisabled);
			repeatLoyout.setClickable(false);
			repeatTitle.setTextColor(settingDisabled);
			repeat.setTextColor(settingDisabled);
			vibrateEnableLayout.setClickable(false);
			vibrateEnableTitle.setTextColor(settingDisabled);
			vibrateEnable.setTextColor(settingDisabled);
			vibrateEnableCheckBox.setEnabled(false);
			autoTimerEnableLayout.setClickable(false);
			autoTimerEnableTitle.setTextColor(settingDisabled);
			autoTimerEnable.setTextColor(settingDisabled);
			autoTimerEnableCheckBox.setEnabled(false);
			globalTimerEnableLayout.setClickable(false);
			globalTimerEnableTitle.setTextColor(settingDisabled);
			globalTimerEnable.setTextColor(settingDisabled);
			globalTimerEnableCheckBox.setEnabled(false);
		}
		
		// With the timer on but sound off, only the tone and repeat rows are greyed out here.
		if (!soundEnableCheckBox.isChecked()) {
			notificationSoundLayout.setClickable(false);
			notificationSoundTitle.setTextColor(settingDisabled);
			notificationSound.setTextColor(settingDisabled);
			repeatLoyout.setClickable(false);
			repeatTitle.setTextColor(settingDisabled);
			repeat.setTextColor(settingDisabled);
		}

		// This row sets both the enabled and the disabled state explicitly, so it always matches
		// the autofill checkbox.
		if (!strengthPrefillCheckBox.isChecked()) {
			strengthPrefillPosLayout.setClickable(false);
			strengthPrefillPosTitle.setTextColor(settingDisabled);
			strengthPrefillPos.setTextColor(settingDisabled);
		} else {
			strengthPrefillPosLayout.setClickable(true);
			strengthPrefillPosTitle.setTextColor(settingEnabled);
			strengthPrefillPos.setTextColor(settingEnabled);
		}

		if (!repsWeightButtonsOnCheckBox.isChecked()) {
			weightIncrementLayout.setClickable(false);
			weightIncrementTitle.setTextColor(settingDisabled);
			weightIncrement.setTextColor(settingDisabled);
		}

	}
	
	/**
	 * Registered as a field initialiser so that registration happens before the activity starts,
	 * as AndroidX requires. The callback reacts only to a denial, by showing a toast.
	 */
	private ActivityResultLauncher<String> requestPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
			isGranted -> {
				if (!isGranted) {
					Toast.makeText(mContext, "Notfications will not work if disabled in Android settings.", Toast.LENGTH_LONG).show();
				}
			}
	);
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Reloads ads for the new display on free installs and keeps the ad area hidden on paid ones,
	 * then passes the change to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (!appPrefs.isPaid()) {
			myAds.reloadAds((LinearLayout) findViewById(R.id.adViewContainer), (TextView)
					findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
		} else {
			LinearLayout ads = (LinearLayout) findViewById(R.id.adViewLayout);
			ads.setVisibility(View.GONE);
		}
		
		Log.d(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);		
	}
	
	/**
	 * Dispatches by request code: 100 is login, 200 is the tone picker, 300 is the login started
	 * by the auto backup row, and 500 is account deletion. Code 400 is accepted and ignored. The
	 * login and deletion branches need RESULT_OK and the named extra before they change any state.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == 100) { // cloud account login 
			if (resultCode == RESULT_OK && intent.hasExtra("username")) {
				// The keeplogged extra decides stay-logged-in, and the user name is stored before
				// login() is called.
				appPrefs.setStayLoggedIn(intent.getBooleanExtra("keeplogged", false));
				appPrefs.setUser(intent.getStringExtra("username"));
				appPrefs.login();
				cloudAccountTitle.setText("Cloud Account (logged in)");
				cloudAccount.setText("Click to logout");
			}
		} else if (RESULT_OK == resultCode && requestCode == 200) { // change tone 
			Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			
			// A null picked URI is stored as Silent, and so is a URI that has no ringtone behind
			// it.
			if (uri != null) {
				Ringtone r = RingtoneManager.getRingtone(mContext, uri);
				if (r != null) {
					String title = r.getTitle(mContext);
					appPrefs.setNotification(uri.toString());
					appPrefs.setNotificationTitle(title);
					notificationSound.setText(title);
					
					// A non-default tone is test-prepared with a MediaPlayer, which is released
					// whether or not preparing succeeds. If preparing throws, the value is treated
					// as a file path. When that path does not exist, or checking it throws, API 23
					// to 28 request WRITE_EXTERNAL_STORAGE with code 10 if it is not yet granted.
					// The tone stays saved in every case.
					if (!uri.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))) {
						try {
							MediaPlayer mMediaPlayer = new MediaPlayer();
							try {
								mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mMediaPlayer.setDataSource(getApplication(), Uri.parse(appPrefs.getNotification()));
								mMediaPlayer.prepare();
							} finally {
								mMediaPlayer.release();
							}
						} catch (Exception e) {
							try {
							File file = new File(appPrefs.getNotification());
						
							if (!file.exists()) {
								// force permissions request
								if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
									if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
										}
									}
								}
							}
							
							} catch (Exception e1) {
								if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
									if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
										}
									}
								}
							}
						}
					}
				} else {
					appPrefs.setNotification("Silent");
					appPrefs.setNotificationTitle("Silent");
					notificationSound.setText("Silent");
				}			
			} else {
				appPrefs.setNotification("Silent");
				appPrefs.setNotificationTitle("Silent");
				notificationSound.setText("Silent");
			}
		} else if (requestCode == 300) { // cloud account login for auto backup
			// Same login handling as code 100, then it switches auto backup on and shows the exit
			// hint, completing the tap that started the login.
			if (resultCode == RESULT_OK && intent.hasExtra("username")) {
				appPrefs.setStayLoggedIn(intent.getBooleanExtra("keeplogged", false));
				appPrefs.setUser(intent.getStringExtra("username"));
				appPrefs.login();
				cloudAccountTitle.setText("Cloud Account (logged in)");
				cloudAccount.setText("Click to logout");
				appPrefs.setAutoBackUp(true);
				autoBackUpCheckBox.setChecked(true);
				showAutoBackupDialog();
			}
		} else if (requestCode == 400) {
		} else if (requestCode == 500) { // delete cloud account
			// Only a true accountDeleted extra logs out; a false one leaves the login in place.
			if (resultCode == RESULT_OK && intent.hasExtra("accountDeleted")) {
				if (intent.getBooleanExtra("accountDeleted", false)) {
					appPrefs.logout();
					cloudAccountTitle.setText("Cloud Account (logged out)");
					cloudAccount.setText("Click to login");
				}
			}

		}
	}
	
	public void setUnits() {
		if (appPrefs.isStandard()) {
			units.setText("Imperial");
		} else {
			units.setText("Metric");
		}
	}
	
	/**
	 * Dismisses the theme dialog, refreshes the summary, and recreates the activity when the theme
	 * changed. The summary here reads System rather than System Default.
	 */
	public void setTheme(DialogInterface dialog, boolean sameTheme) {
		dialog.dismiss();
		
		// re-check theme for summary
		if (appPrefs.getCurrentAppTheme().equals("System")) {
			theme.setText("System");
		} else if (appPrefs.getCurrentAppTheme().equals("Light")) {
			theme.setText("Light");
		} else {
			theme.setText("Dark");
		}

		// A same-theme choice keeps the activity as it is. Otherwise, if a change is already
		// recorded and the new theme equals getAppTheme(), the extra is removed, so the recreated
		// screen returns no flag; switching away and then back to that value leaves nothing to
		// report. Any other change puts the extra, and recreate() lets the next onCreate read it.
		if (!sameTheme) {
			if (themeChange == true) {
				if (appPrefs.getCurrentAppTheme().equals(appPrefs.getAppTheme())) {
					if (getIntent().hasExtra("themeChange")) {
						getIntent().removeExtra("themeChange");
					}
					recreate();
				} else {
					getIntent().putExtra("themeChange", true);
					recreate();
				}
			} else {
				getIntent().putExtra("themeChange", true);
				recreate();
			}
		}
	}

	/**
	 * Shown each time auto backup is switched on; the OK button has no listener and only closes
	 * the dialog.
	 */
	public void showAutoBackupDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Auto Backup");
		builder.setMessage("In order for auto backup to work, you must exit the app using \"back\" instead of \"home\" or swiping the app closed.");
		builder.setPositiveButton("Ok", null);
		builder.create().show();
	}

	public void setRepeat() {
		if (appPrefs.getNotificationRepeat() > 1) {
			repeat.setText(appPrefs.getNotificationRepeat() + " Rings");
		} else {
			repeat.setText(appPrefs.getNotificationRepeat() + " Ring");
		}
	}

	/**
	 * Updates only the label; the preference itself is not touched here.
	 */
	public void setDefaultGraphRange(int range) {
		defaultGraphRange.setText(Integer.toString(range));
	}

	/**
	 * range is an index into graphStrengthTypeList: 8 shows 1RM Epley, and any value outside 0 to
	 * 8 throws.
	 */
	public void setDefaultStrengthGraph(int range) {
		defaultStrengthGraph.setText(graphStrengthTypeList.get(range));

	}

	/**
	 * Index 0 to 4 maps Duration through Speed; any other value throws.
	 */
	public void setDefaultCardioGraph(int range) {
		defaultCardioGraph.setText(graphCardioTypeList.get(range));
	}

	public void setWeightIncrement() {
		if (appPrefs.getWeightIncrements() == 0) {
			weightIncrement.setText("Increment weight by tenths");
		} else if (appPrefs.getWeightIncrements() == 1) {
			weightIncrement.setText("Increment weight by one");
		} else if (appPrefs.getWeightIncrements() == 2) {
			weightIncrement.setText("Increment weight by five");
		} else {
			weightIncrement.setText("Increment weight by one");
		}
	}

	/**
	 * true selects the first set and false the last set, matching the text set in onCreate.
	 */
	public void setPrefill() {
		if (appPrefs.getPrefillStrengthPos()) {
			strengthPrefillPos.setText("Use first set from last completed workout");
		} else {
			strengthPrefillPos.setText("Use last set from last completed workout");
		}
	}

	/**
	 * day runs from 0 for Sunday to 6 for Saturday; any other value throws.
	 */
	public void setStartDayOfWeek(int day) {
		startDayOfWeek.setText(startDayOfWeekList.get(day));
	}

	/**
	 * The back key always finishes with RESULT_OK and adds themeChange only when it is set, which
	 * lets the caller see whether the theme changed. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent returnIntent = new Intent();
	    	
	    	if (themeChange == true) {
	    		returnIntent.putExtra("themeChange", true);
	    	}
	    	
	    	setResult(RESULT_OK, returnIntent);
	    	finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Code 10 comes from the storage request made after a failed tone test. A cancelled request
	 * gives empty arrays, which counts as a denial and shows the toast; other codes go to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 10: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
				} else {
					Toast.makeText(mContext, "Permission required for custom notification sounds", Toast.LENGTH_LONG).show();
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}
	
	/**
	 * Resolves a theme attribute to its colour resource and loads it, returning -1 (opaque white
	 * as ARGB) when the resource is not found. The attribute must point to a colour resource: an
	 * inline colour value gives resource id 0, which makes getColor throw and lands in the catch.
	 */
	public int getAttributeColor(Context context, int attrColor) {
		// attribute
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(attrColor, typedValue, true);
		int colorRes = typedValue.resourceId;
		int color = -1;
		
		try {
			// color
			color = context.getResources().getColor(colorRes);
		} catch (Resources.NotFoundException e) {
			Log.w(TAG, "Not found color resource by id: " + colorRes);
		}
		
		return color;
	}
}
