/*
 * Wraps one private Android SharedPreferences file in typed getters and setters for the app's
 * settings and saved state. Each getter reads one key and returns a fixed default when that key is
 * absent, so a fresh install sees those defaults without any setup step. Each setter stages its
 * puts on one shared editor and calls commit before returning, so the write finishes synchronously
 * and nothing stays staged between calls. A few methods tie keys together: paired flags are
 * written in a single commit, the tenths setting is derived from weightIncrements, and per-ID
 * timer values fall back to the global timer.
 */
package com.melsavik.workoutlog;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Instances keep no copies of values: every getter reads through to the preferences object. A
 * value committed through one instance is therefore seen by later reads through any other instance
 * opened on the same file name.
 */
public class Preferences {
	/**
	 * Read side of the store; every getter goes through it and passes its own default for a
	 * missing key.
	 */
	private SharedPreferences appSharedPrefs;
	/**
	 * Created once in the constructor and reused by every setter. Because each setter ends with
	 * commit, puts staged by one method are never carried into another method's write.
	 */
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Name of the backing file. Changing it points every instance at a different file, so all
	 * getters would fall back to their defaults.
	 */
	private static final String APP_SHARED_PREFS = "com.melsavik.workoutlog_preferences";
	
	/**
	 * context must be non-null. MODE_PRIVATE limits the file to this app, and the single editor is
	 * obtained here rather than once per setter.
	 */
	public Preferences(Context context){
		appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS,Context.MODE_PRIVATE);
		prefsEditor = appSharedPrefs.edit();
	}
	
	//new UI
	public boolean getLoadNewUI(){
		// Reads false until setLoadNewUI(true) has been committed.
		return appSharedPrefs.getBoolean("loadNewUI", false);
	}
	
	public void setLoadNewUI(boolean value){
		// Takes its value as a parameter, unlike several setters below that can only write one
		// fixed value.
		prefsEditor.putBoolean("loadNewUI", value);
		prefsEditor.commit();
	}
	
	//if is paid
	public boolean isPaid(){
		// Reads false when never set; setNotPaid and setIsPaid both write this same paid key.
		return appSharedPrefs.getBoolean("paid", false);
	}
	
	//set not paid
	public void setNotPaid(){
		prefsEditor.putBoolean("paid", false);
		prefsEditor.commit();
	}
	
	//set paid
	public void setIsPaid(){
		prefsEditor.putBoolean("paid", true);
		prefsEditor.commit();
	}
	
	//if first time running
	public boolean isNew(){
		// Defaults to true, so a first launch reads true. setNew is the only writer and it only
		// ever writes false, so once it has been called no method here turns the flag back to
		// true.
		return appSharedPrefs.getBoolean("isNew", true);
	}
	
	//set is not first time running anymore
	public void setNew() {
		prefsEditor.putBoolean("isNew", false);
		prefsEditor.commit();
	}
	
	//get app version
	public float getAppVersion() {
		// Stored as a float, 0 when never set. Every key must keep one type, because getFloat
		// throws ClassCastException if the stored value has another type.
		return appSharedPrefs.getFloat("appVersion", 0);
	}
	
	//set app version
	public void setAppVersion(float value) {
		prefsEditor.putFloat("appVersion", value);
		prefsEditor.commit();
	}
	
	//get database version
	public int getDBVersion() {
		// Reads 0 until setDBVersion stores a version number.
		return appSharedPrefs.getInt("dbVersion", 0);
	}
	
	//set database version
	public void setDBVersion(int value) {
		prefsEditor.putInt("dbVersion", value);
		prefsEditor.commit();
	}
	
	//tabs
	public boolean isTabs() {
		// Defaults to true while isSlider defaults to false, so before either setter runs exactly
		// one of the two reads true.
		return appSharedPrefs.getBoolean("tabs", true);
	}
	
	//slider
	public boolean isSlider() {
		return appSharedPrefs.getBoolean("slider", false);
	}
	
	/**
	 * Both keys go into one commit, so tabs and slider always stay opposite; setSlider writes the
	 * mirror image.
	 */
	public void setTabs() {
		prefsEditor.putBoolean("tabs", true);
		prefsEditor.putBoolean("slider", false);
		prefsEditor.commit();
	}
	
	public void setSlider() {
		prefsEditor.putBoolean("tabs", false);
		prefsEditor.putBoolean("slider", true);
		prefsEditor.commit();
	}
	
	//standard
	public boolean isStandard() {
		// Defaults to true and isMetric to false, matching the tabs and slider pair: before any
		// setter runs exactly one of them is true.
		return appSharedPrefs.getBoolean("standard", true);
	}
	
	//metric
	public boolean isMetric() {
		return appSharedPrefs.getBoolean("metric", false);
	}
	
	/**
	 * Both keys go into one commit, so standard and metric never read the same value; setMetric
	 * writes the mirror image.
	 */
	public void setStandard() {
		prefsEditor.putBoolean("standard", true);
		prefsEditor.putBoolean("metric", false);
		prefsEditor.commit();
	}
	
	public void setMetric() {
		prefsEditor.putBoolean("standard", false);
		prefsEditor.putBoolean("metric", true);
		prefsEditor.commit();
	}
	
	//get logged in
	public boolean getLoggedIn(){
		// Reads false until login commits true.
		return appSharedPrefs.getBoolean("loggedin", false);
	}
	
	//login
	public void login(){
		prefsEditor.putBoolean("loggedin", true);
		prefsEditor.commit();
	}
	
	//logout and clear the stored user
	public void logout(){
		// All three keys go into one commit, so no reader sees a logged-out state that still holds
		// the user name. The empty name matches getUser's default, so afterwards getUser returns
		// what it returns on a fresh install.
		prefsEditor.putBoolean("loggedin", false);
		prefsEditor.putBoolean("stayLoggedIn", false);
		prefsEditor.putString("username", "");
		prefsEditor.commit();
	}
	
	//if the user wants to stay logged in
	public void setStayLoggedIn(boolean stayLoggedIn){
		// Kept separate from loggedin; login does not touch it, while logout resets it to false.
		prefsEditor.putBoolean("stayLoggedIn", stayLoggedIn);
		prefsEditor.commit();
	}
	
	//get if the user wants to stay logged in
	public boolean getStayLoggedIn() {
		return appSharedPrefs.getBoolean("stayLoggedIn", false);
	}
	
	public void setUser(String user){
		prefsEditor.putString("username", user);
		prefsEditor.commit();
	}
	
	public String getUser(){
		// Returns an empty string, never null, both before setUser is first called and after
		// logout.
		return appSharedPrefs.getString("username", "");
	}

	public boolean getDontShow(){
		// Reads false when never set; setDontShow and clearDontShow both write this one key.
		return appSharedPrefs.getBoolean("dontshowagain", false);
	}
	
	public void setDontShow(boolean dontshowagain){
		prefsEditor.putBoolean("dontshowagain", dontshowagain);
		prefsEditor.commit();
	}
	
	public boolean getNotificationDialog(){
		// Defaults to true, and setNotificationDialog can only write false, so the flag can be
		// turned off once and no method here turns it back on.
		return appSharedPrefs.getBoolean("notificationDialog", true);
	}
	
	public void setNotificationDialog(){
		prefsEditor.putBoolean("notificationDialog", false);
		prefsEditor.commit();
	}
	
	public boolean getLoveIt(){
		// Reads false until setLoveIt stores a value.
		return appSharedPrefs.getBoolean("loveIt", false);
	}
	
	public void setLoveIt(boolean loveit){
		prefsEditor.putBoolean("loveIt", loveit);
		prefsEditor.commit();
	}
	
	public void clearDontShow(){
		// Has the same effect as setDontShow(false).
		prefsEditor.putBoolean("dontshowagain", false);
		prefsEditor.commit();
	}
	
	public void ignoreRate(){
		// Takes no argument and always writes true.
		prefsEditor.putBoolean("ignoreRate", true);
		prefsEditor.commit();
	}
	
	public Long getDateLaunch() {
		// The primitive long is boxed on return, so the result is never null; 0 means no launch
		// date has been stored.
		return appSharedPrefs.getLong("date_firstLaunch", 0);
	}
	
	public void setDateLaunch(long date) {
		prefsEditor.putLong("date_firstLaunch", date);
		prefsEditor.commit();
	}
	
	public Long getLaunchCount() {
		// Boxed the same way, and 0 until setLaunchCount stores a count.
		return appSharedPrefs.getLong("launch_count", 0);
	}
	
	public void setLaunchCount(long launch_count) {
		prefsEditor.putLong("launch_count", launch_count);
		prefsEditor.commit();
	}
	
	public void setGraphRotate(boolean rotate){
		prefsEditor.putBoolean("graphRotate", rotate);
		prefsEditor.commit();
	}
	
	public boolean getGraphRotate(){
		// Defaults to true when unset.
		return appSharedPrefs.getBoolean("graphRotate", true);
	}
	
	public void setGraphOptions(
			boolean minWeight,
			boolean avgWeight,
			boolean maxWeight,
			boolean totalWeight,
			boolean minReps,
			boolean avgReps,
			boolean maxReps,
			boolean totalReps,
			boolean time,
			boolean distance,
			boolean heartRate,
			boolean calories,
			boolean speed,
			boolean weight){
		
		// Key names and order must match the indexes read in getGraphOptions. The last six keys
		// carry a graph prefix while the weight and rep keys do not.
		prefsEditor.putBoolean("minWeight", minWeight);
		prefsEditor.putBoolean("avgWeight", avgWeight);
		prefsEditor.putBoolean("maxWeight", maxWeight);
		prefsEditor.putBoolean("totalWeight", totalWeight);
		prefsEditor.putBoolean("minReps", minReps);
		prefsEditor.putBoolean("avgReps", avgReps);
		prefsEditor.putBoolean("maxReps", maxReps);
		prefsEditor.putBoolean("totalReps", totalReps);
		prefsEditor.putBoolean("graphTime", time);
		prefsEditor.putBoolean("graphDistance", distance);
		prefsEditor.putBoolean("graphHeartRate", heartRate);
		prefsEditor.putBoolean("graphCalories", calories);
		prefsEditor.putBoolean("graphSpeed", speed);
		prefsEditor.putBoolean("graphWeight", weight);
		// A single commit for all fourteen flags, so a reader never sees a mix of old and new
		// graph options.
		prefsEditor.commit();
	}
	
	public boolean[] getGraphOptions(){
		// Slot i matches the i-th parameter of setGraphOptions: 0 to 3 are min, avg, max and total
		// weight, 4 to 7 the same for reps, and 8 to 13 are time, distance, heart rate, calories,
		// speed and weight. On a fresh install only slots 3, 8 and 13 are true.
		boolean[] options = new boolean[14];
		options[0] = appSharedPrefs.getBoolean("minWeight", false);
		options[1] = appSharedPrefs.getBoolean("avgWeight", false);
		options[2] = appSharedPrefs.getBoolean("maxWeight", false);
		options[3] = appSharedPrefs.getBoolean("totalWeight", true);
		options[4] = appSharedPrefs.getBoolean("minReps", false);
		options[5] = appSharedPrefs.getBoolean("avgReps", false);
		options[6] = appSharedPrefs.getBoolean("maxReps", false);
		options[7] = appSharedPrefs.getBoolean("totalReps", false);
		options[8] = appSharedPrefs.getBoolean("graphTime", true);
		options[9] = appSharedPrefs.getBoolean("graphDistance", false);
		options[10] = appSharedPrefs.getBoolean("graphHeartRate", false);
		options[11] = appSharedPrefs.getBoolean("graphCalories", false);
		options[12] = appSharedPrefs.getBoolean("graphSpeed", false);
		options[13] = appSharedPrefs.getBoolean("graphWeight", true);
		
		return options;
	}
	
	public void setGraphRotateMessage(boolean rotate){
		prefsEditor.putBoolean("graphRotateMessage", rotate);
		prefsEditor.commit();
	}
	
	public boolean getGraphRotateMessage(){
		// The message flag defaults to true while the matching shown flag below defaults to false.
		// The tap-to-edit and tap-to-link pairs use the same defaults.
		return appSharedPrefs.getBoolean("graphRotateMessage", true);
	}
	
	public void setGraphRotateShown(boolean rotate){
		prefsEditor.putBoolean("graphRotateShown", rotate);
		prefsEditor.commit();
	}
	
	public boolean getGraphRotateShown(){
		return appSharedPrefs.getBoolean("graphRotateShown", false);
	}
	
	public void setTapToEditMessage(boolean tap){
		prefsEditor.putBoolean("tapToEditMessage", tap);
		prefsEditor.commit();
	}
	
	public boolean getTapToEditMessage(){
		// Defaults to true; getTapToEditShown defaults to false.
		return appSharedPrefs.getBoolean("tapToEditMessage", true);
	}
	
	public void setTapToEditShown(boolean tap){
		prefsEditor.putBoolean("tapToEditShown", tap);
		prefsEditor.commit();
	}
	
	public boolean getTapToEditShown(){
		return appSharedPrefs.getBoolean("tapToEditShown", false);
	}
	
	public void setHistoryDetail(boolean detail){
		prefsEditor.putBoolean("historyDetail", detail);
		prefsEditor.commit();
	}
	
	public boolean getHistoryDetail(){
		// Defaults to true when unset.
		return appSharedPrefs.getBoolean("historyDetail", true);
	}
	
	public void setCopySet(boolean detail){
		prefsEditor.putBoolean("copySet", detail);
		prefsEditor.commit();
	}
	
	public boolean getCopySet(){
		// Defaults to true, while getCopyExercise defaults to false.
		return appSharedPrefs.getBoolean("copySet", true);
	}
	
	public void setCopyExercise(boolean detail){
		prefsEditor.putBoolean("copyExercise", detail);
		prefsEditor.commit();
	}
	
	public boolean getCopyExercise(){
		return appSharedPrefs.getBoolean("copyExercise", false);
	}
	
	public void setStrengthListPos(int detail){
		// Stored as an int; the strength, cardio and history positions each use their own key.
		prefsEditor.putInt("strengthListPos", detail);
		prefsEditor.commit();
	}
	
	public int getStrengthListPos(){
		// Reads 0 when no position has been stored.
		return appSharedPrefs.getInt("strengthListPos", 0);
	}
	
	public void setCardioListPos(int detail){
		prefsEditor.putInt("cardioListPos", detail);
		prefsEditor.commit();
	}
	
	public int getCardioListPos(){
		return appSharedPrefs.getInt("cardioListPos", 0);
	}
	
	public void setHistoryListPos(int detail){
		prefsEditor.putInt("historyListPos", detail);
		prefsEditor.commit();
	}
	
	public int getHistoryListPos(){
		return appSharedPrefs.getInt("historyListPos", 0);
	}
	
	public boolean getShowIncrementDialog(){
		// The stored key itself begins with get. The getter and the setter share this exact
		// string, so renaming it in only one of them would split them and lose stored values.
		return appSharedPrefs.getBoolean("getShowIncrementDialog", true);
	}
	
	public void setgetShowIncrementDialog(boolean show){
		prefsEditor.putBoolean("getShowIncrementDialog", show);
		prefsEditor.commit();
	}
	
	public boolean getIncrementButtonsOn(){
		// The key repWeightButtons differs from the method name; the getter and setter both use it
		// and it defaults to true.
		return appSharedPrefs.getBoolean("repWeightButtons", true);
	}
	
	public void setIncrementButtonsOn(boolean on){
		prefsEditor.putBoolean("repWeightButtons", on);
		prefsEditor.commit();
	}
	
	// Tenths is weight increment 0, the choice Settings stores under weightIncrements.
	public boolean getIncrementByTenths(){
		// Derived rather than stored: it reads weightIncrements and compares it with 0. Since
		// weightIncrements defaults to 1, a fresh install returns false.
		return getWeightIncrements() == 0;
	}
	
	public void setIncrementByTenths(boolean on){
		// Also writes incrementbytenths, but getIncrementByTenths does not read that key; its
		// answer comes only from weightIncrements.
		prefsEditor.putBoolean("incrementbytenths", on);
		// Turning tenths on forces weightIncrements to 0. Turning it off resets the value to 1
		// only when it is currently 0, so a stored choice such as 3 survives
		// setIncrementByTenths(false) unchanged.
		if(on){
			prefsEditor.putInt("weightIncrements", 0);
		} else if(getWeightIncrements() == 0){
			// getWeightIncrements reads the committed file, not the puts staged above. Here that
			// is the stored choice, because weightIncrements has not been put in this branch.
			prefsEditor.putInt("weightIncrements", 1);
		}
		prefsEditor.commit();
	}
	
	public int getWeightIncrements(){
		// Defaults to 1. The value 0 is what getIncrementByTenths treats as the tenths setting.
		return appSharedPrefs.getInt("weightIncrements", 1);
	}
	
	public void setWeightIncrements(int increment){
		// Writing 0 here turns tenths on just as setIncrementByTenths(true) does, except that the
		// incrementbytenths flag is left unchanged.
		prefsEditor.putInt("weightIncrements", increment);
		prefsEditor.commit();
	}
	
	public boolean getShowTimer(){
		// Defaults to true when unset.
		return appSharedPrefs.getBoolean("showTimer", true);
	}
	
	public void setShowTimer(boolean sound){
		prefsEditor.putBoolean("showTimer", sound);
		prefsEditor.commit();
	}
	
	public boolean getVibrateTimer(){
		// Defaults to false, as do autoTimer and globalTimer below.
		return appSharedPrefs.getBoolean("vibrateTimer", false);
	}
	
	public void setVibrateTimer(boolean on){
		prefsEditor.putBoolean("vibrateTimer", on);
		prefsEditor.commit();
	}
	
	public boolean getAutoTimer(){
		return appSharedPrefs.getBoolean("autoTimer", false);
	}
	
	public void setAutoTimer(boolean on){
		prefsEditor.putBoolean("autoTimer", on);
		prefsEditor.commit();
	}
	
	public boolean getGlobalTimer(){
		// getSavedTimer(String) and setSavedTimer(String, int, int) both read this key straight
		// from the file rather than calling this getter.
		return appSharedPrefs.getBoolean("globalTimer", false);
	}
	
	public void setGlobalTimer(boolean on){
		prefsEditor.putBoolean("globalTimer", on);
		prefsEditor.commit();
	}
	
	public int[] getSavedTimer(){
		// Returns [minutes, seconds] of the global timer, with 2 and 0 when unset, so a fresh
		// install yields a two-minute timer.
		int[] time = new int[2];
		time[0] = appSharedPrefs.getInt("minutes", 2);
		time[1] = appSharedPrefs.getInt("seconds", 0);
		
		return time;
	}
	
	public int[] getSavedTimer(String ID){
		int[] time = new int[2];
		
		// When globalTimer is on, the per-ID keys are ignored completely, even when they exist.
		if(appSharedPrefs.getBoolean("globalTimer", false)){
			time[0] = appSharedPrefs.getInt("minutes", 2);
			time[1] = appSharedPrefs.getInt("seconds", 0);
		} else {
			// Per-ID lookup that falls back to the global value and then to 2 or 0. Example: with
			// globalTimer off, the global timer stored as 3 and 30, and no minutes_7 key,
			// getSavedTimer("7") returns [3, 30]; after setSavedTimer("7", 1, 15) it returns [1,
			// 15]. Minutes and seconds fall back separately, so if only one per-ID key exists the
			// two values come from different sources.
			time[0] = appSharedPrefs.getInt("minutes_" + ID, appSharedPrefs.getInt("minutes", 2));
			time[1] = appSharedPrefs.getInt("seconds_" + ID, appSharedPrefs.getInt("seconds", 0));
		}
		
		return time;
	}
	
	public void setSavedTimer(int minutes, int seconds){
		// Writes only the global keys. Per-ID keys are left untouched, so with globalTimer off an
		// ID that has its own keys still reads them.
		prefsEditor.putInt("minutes", minutes);
		prefsEditor.putInt("seconds", seconds);
		prefsEditor.commit();
	}
	
	public void setSavedTimer(String ID, int minutes, int seconds){
		// The per-ID keys are written even in global mode, so turning globalTimer off later brings
		// back the last value set for each ID.
		prefsEditor.putInt("minutes_" + ID, minutes);
		prefsEditor.putInt("seconds_" + ID, seconds);
		
		// In global mode the same values also become the global timer, which is what
		// getSavedTimer(ID) returns for every ID while the mode stays on.
		if(appSharedPrefs.getBoolean("globalTimer", false)){
			prefsEditor.putInt("minutes", minutes);
			prefsEditor.putInt("seconds", seconds);
		}
		prefsEditor.commit();
	}	
	
	
	
	public boolean getSound(){
		// Defaults to true when unset.
		return appSharedPrefs.getBoolean("sound", true);
	}
	
	public void setSound(boolean sound){
		prefsEditor.putBoolean("sound", sound);
		prefsEditor.commit();
	}
	
	public String getNotification(){
		// Returns an empty string when unset, as does getNotificationTitle.
		return appSharedPrefs.getString("notification", "");
	}
	
	public void setNotification(String sound){
		prefsEditor.putString("notification", sound);
		prefsEditor.commit();
	}
	
	public String getNotificationTitle(){
		return appSharedPrefs.getString("notificationTitle", "");
	}
	
	public void setNotificationTitle(String sound){
		prefsEditor.putString("notificationTitle", sound);
		prefsEditor.commit();
	}
	
	public boolean getShowStopWatch(){
		// Defaults to true when unset.
		return appSharedPrefs.getBoolean("showStopWatch", true);
	}
	
	public void setShowStopWatch(boolean on){
		prefsEditor.putBoolean("showStopWatch", on);
		prefsEditor.commit();
	}
	
	public boolean getIsSave(){
		// The getter name ends in Save but the setter is setIsSaved; both use the key isSaved,
		// which defaults to false.
		return appSharedPrefs.getBoolean("isSaved", false);
	}
	
	public void setIsSaved(boolean on){
		prefsEditor.putBoolean("isSaved", on);
		prefsEditor.commit();
	}
	
	public boolean getIsSaveNew(){
		// A separate key from isSaved; the two flags are stored independently.
		return appSharedPrefs.getBoolean("isSavedNew", false);
	}
	
	public void setIsSavedNew(boolean on){
		prefsEditor.putBoolean("isSavedNew", on);
		prefsEditor.commit();
	}
	
	public String getSavedType(){
		// The saved keys from here on hold one stored entry, but each setter commits on its own.
		// Writing a whole entry therefore takes one commit per field, and a reader between them
		// can see a mix of old and new fields.
		return appSharedPrefs.getString("savedType", "");
	}
	
	public void setSavedType(String type) {
		prefsEditor.putString("savedType", type);
		prefsEditor.commit();
	}
	
	public String getSavedID(){
		return appSharedPrefs.getString("savedID", "");
	}
	
	public void setSavedID(String ID) {
		prefsEditor.putString("savedID", ID);
		prefsEditor.commit();
	}
	
	public String getSavedName(){
		return appSharedPrefs.getString("savedName", "");
	}
	
	public void setSavedName(String name) {
		prefsEditor.putString("savedName", name);
		prefsEditor.commit();
	}
	
	public String getSavedDataString(){
		return appSharedPrefs.getString("savedDataString", "");
	}
	
	public void setSavedDataString(String dataString) {
		prefsEditor.putString("savedDataString", dataString);
		prefsEditor.commit();
	}
	
	public String getSavedComment(){
		return appSharedPrefs.getString("savedComment", "");
	}
	
	public void setSavedComment(String savedComment) {
		prefsEditor.putString("savedComment", savedComment);
		prefsEditor.commit();
	}
	
	public String getSavedTime(){
		return appSharedPrefs.getString("savedTime", "");
	}
	
	public void setSavedTime(String time) {
		prefsEditor.putString("savedTime", time);
		prefsEditor.commit();
	}
	
	public String getSavedDate(){
		return appSharedPrefs.getString("savedDate", "");
	}
	
	public void setSavedDate(String date) {
		prefsEditor.putString("savedDate", date);
		prefsEditor.commit();
	}
	
	public boolean getIsSavedRoutine(){
		// Defaults to false when unset.
		return appSharedPrefs.getBoolean("savedIsRoutine", false);
	}
	
	public void setIsSavedRoutine(boolean isRoutine) {
		prefsEditor.putBoolean("savedIsRoutine", isRoutine);
		prefsEditor.commit();
	}
	
	public int getSavedRoutineID(){
		// Stored as an int, unlike savedID, which is a string; each key must keep its type.
		return appSharedPrefs.getInt("savedRoutineID", 0);
	}
	
	public void setSavedRoutineID(int id) {
		prefsEditor.putInt("savedRoutineID", id);
		prefsEditor.commit();
	}
	
	public int getSavedRoutineLoc(){
		// Reads 0 when no location has been stored.
		return appSharedPrefs.getInt("savedRoutineLoc", 0);
	}
	
	public void setSavedRoutineLoc(int loc) {
		prefsEditor.putInt("savedRoutineLoc", loc);
		prefsEditor.commit();
	}
	
	public boolean getKeepScreenOn(){
		// Defaults to false, as does lockScreenOn.
		return appSharedPrefs.getBoolean("keepScreenOn", false);
	}
	
	public void setKeepScreenOn(boolean on){
		prefsEditor.putBoolean("keepScreenOn", on);
		prefsEditor.commit();
	}
	
	public boolean getLockScreenOn(){
		return appSharedPrefs.getBoolean("lockScreenOn", false);
	}
	
	public void setLockScreenOn(boolean on){
		prefsEditor.putBoolean("lockScreenOn", on);
		prefsEditor.commit();
	}
	
	public int getNotificationRepeat(){
		// Defaults to 1 when unset.
		return appSharedPrefs.getInt("notificationRepeat", 1);
	}
	
	public void setNotificationRepeat(int repeat){
		prefsEditor.putInt("notificationRepeat", repeat);
		prefsEditor.commit();
	}
	
	public void setTapToLinkMessage(boolean tap){
		prefsEditor.putBoolean("tapToLinkMessage", tap);
		prefsEditor.commit();
	}
	
	public boolean getTapToLinkMessage(){
		// Defaults to true; getTapToLinkShown defaults to false.
		return appSharedPrefs.getBoolean("tapToLinkMessage", true);
	}
	
	public void setTapToLinkShown(boolean tap){
		prefsEditor.putBoolean("tapToLinkShown", tap);
		prefsEditor.commit();
	}
	
	public boolean getTapToLinkShown(){
		return appSharedPrefs.getBoolean("tapToLinkShown", false);
	}
	
	public String getTrialDate(){
		// Returns an empty string when unset. It is stored independently of onTrial, so setting
		// one never changes the other.
		return appSharedPrefs.getString("trialDate", "");
	}
	
	public void setTrialDate(String date){
		prefsEditor.putString("trialDate", date);
		prefsEditor.commit();
	}
	
	//Trial
	public boolean getOnTrial(){
		// Defaults to false when unset.
		return appSharedPrefs.getBoolean("onTrial", false);
	}
	
	//Trial
	public void setOnTrial(boolean on){
		prefsEditor.putBoolean("onTrial", on);
		prefsEditor.commit();
	}
	
	public boolean getUpdateShown(){
		return appSharedPrefs.getBoolean("updateShown", false);
	}
	
	public void setUpdateShown(){
		// Takes no argument and always writes true; no method here sets the flag back to false.
		prefsEditor.putBoolean("updateShown", true);
		prefsEditor.commit();	
	}
	
	public boolean getShowSuperSetMessage(){
		// Defaults to true when unset.
		return appSharedPrefs.getBoolean("showSuperSetMessage", true);
	}
	
	public void setShowSuperSetMessage(boolean on){
		prefsEditor.putBoolean("showSuperSetMessage", on);
		prefsEditor.commit();
	}
	
	public boolean isBeta(){
		// Defaults to false when unset.
		return appSharedPrefs.getBoolean("isBeta", false);
	}
	
	public void setBeta(boolean beta){
		prefsEditor.putBoolean("isBeta", beta);
		prefsEditor.commit();
	}
	
	public long getAdTime(){
		// Stored as a long and 0 until setAdTime stores a value.
		return appSharedPrefs.getLong("adTime", 0);
	}
	
	public void setAdTime(long time){
		prefsEditor.putLong("adTime", time);
		prefsEditor.commit();
	}
	
	public int getLastMessage(){
		// Reads 0 when no value has been stored.
		return appSharedPrefs.getInt("lastMessage", 0);
	}
	
	public void setLastMessage(int value){
		prefsEditor.putInt("lastMessage", value);
		prefsEditor.commit();
	}
	
	public boolean getShowSocialMedia(){
		// showSocialMedia, showFB and showGPlus are separate keys that each default to true;
		// setting one does not change the others.
		return appSharedPrefs.getBoolean("showSocialMedia", true);
	}
	
	public void setShowSocialMedia(boolean on){
		prefsEditor.putBoolean("showSocialMedia", on);
		prefsEditor.commit();
	}
	
	public boolean getShowLastCompleted(){
		return appSharedPrefs.getBoolean("showLastCompleted", true);
	}
	
	public void setShowLastCompleted(boolean on){
		prefsEditor.putBoolean("showLastCompleted", on);
		prefsEditor.commit();
	}
	
	public boolean getShowFB(){
		return appSharedPrefs.getBoolean("showFB", true);
	}
	
	public void setShowFB(boolean on){
		prefsEditor.putBoolean("showFB", on);
		prefsEditor.commit();
	}
	
	public boolean getShowGPlus(){
		return appSharedPrefs.getBoolean("showGPlus", true);
	}
	
	public void setShowGPlus(boolean on){
		prefsEditor.putBoolean("showGPlus", on);
		prefsEditor.commit();
	}
	
	public boolean getAutoBackUp(){
		// Defaults to false when unset.
		return appSharedPrefs.getBoolean("autoBackUp", false);
	}
	
	public void setAutoBackUp(boolean on){
		prefsEditor.putBoolean("autoBackUp", on);
		prefsEditor.commit();
	}
	
	public boolean getMessageDownloaded(){
		// Defaults to false when unset.
		return appSharedPrefs.getBoolean("messageDownloaded", false);
	}
	
	public void setMessageDownloaded(boolean value){
		prefsEditor.putBoolean("messageDownloaded", value);
		prefsEditor.commit();
	}
	
	public String getMessages(){
		// The method names are plural but the key is message; both methods use that exact string.
		return appSharedPrefs.getString("message", "");
	}
	
	public void setMessages(String value){
		prefsEditor.putString("message", value);
		prefsEditor.commit();
	}
	
	public int getDefaultGraphRange(){
		// Returns 90 when no range has been stored.
		return appSharedPrefs.getInt("defaultGraphRange", 90);
	}
	
	public void setDefaultGraphRange(int value){
		prefsEditor.putInt("defaultGraphRange", value);
		prefsEditor.commit();
	}
	
	public int getDefaultStrengthGraph(){
		// Both default graph selections read 0 when unset.
		return appSharedPrefs.getInt("defaultStrengthGraph", 0);
	}
	
	public void setDefaultStrengthGraph(int value){
		prefsEditor.putInt("defaultStrengthGraph", value);
		prefsEditor.commit();
	}
	
	public int getDefaultCardioGraph(){
		return appSharedPrefs.getInt("defaultCardioGraph", 0);
	}
	
	public void setDefaultCardioGraph(int value){
		prefsEditor.putInt("defaultCardioGraph", value);
		prefsEditor.commit();
	}
	
	public boolean getShowRegressionLine(){
		// Defaults to true when unset.
		return appSharedPrefs.getBoolean("showRegressionLine", true);
	}
	
	public void setShowRegressionLine(boolean value){
		prefsEditor.putBoolean("showRegressionLine", value);
		prefsEditor.commit();
	}
	
	public String getCurrentExerciseID() {
		// Unlike the other string getters, the current exercise and routine reads default to null,
		// so callers must handle null before the first set.
		return appSharedPrefs.getString("exerciseid", null);
	}
	
	public void setCurrentExerciseID(String id) {
		prefsEditor.putString("exerciseid", id);
		prefsEditor.commit();
	}
	
	public String getCurrentExerciseName() {
		return appSharedPrefs.getString("exerciseName", null);
	}
	
	public void setCurrentExerciseName(String name) {
		prefsEditor.putString("exerciseName", name);
		prefsEditor.commit();
	}
	
	public String getCurrentRoutineID() {
		return appSharedPrefs.getString("routineid", null);
	}
	
	public void setCurrentRoutineID(String id) {
		prefsEditor.putString("routineid", id);
		prefsEditor.commit();
	}
	
	public String getCurrentRoutineName() {
		return appSharedPrefs.getString("routineName", null);
	}
	
	public void setCurrentRoutineName(String name) {
		prefsEditor.putString("routineName", name);
		prefsEditor.commit();
	}
	
	public int getCurrentLoc() {
		// The location and the superset location each read 0 when unset.
		return appSharedPrefs.getInt("loc", 0);
	}
	
	public void setCurrentLoc(int loc) {
		prefsEditor.putInt("loc", loc);
		prefsEditor.commit();
	}
	
	public int getCurrentSuperSetLoc() {
		return appSharedPrefs.getInt("superSetLoc", 0);
	}
	
	public void setCurrentSuperSetLoc(int superSetLoc) {
		prefsEditor.putInt("superSetLoc", superSetLoc);
		prefsEditor.commit();
	}
	
	public String getAppTheme(){
		// appTheme and appCurrentTheme are separate keys that both default to Dark; no method here
		// copies one into the other.
		return appSharedPrefs.getString("appTheme", "Dark");
	}
	
	public void setAppTheme(String theme){
		prefsEditor.putString("appTheme", theme);
		prefsEditor.commit();
	}
	
	public String getCurrentAppTheme(){
		return appSharedPrefs.getString("appCurrentTheme", "Dark");
	}
	
	public void setCurrentAppTheme(String theme){
		prefsEditor.putString("appCurrentTheme", theme);
		prefsEditor.commit();
	}
	
	public boolean getAppThemeChange(){
		// Defaults to false when unset.
		return appSharedPrefs.getBoolean("appThemeChange", false);
	}
	
	public void setAppThemeChange(boolean change){
		prefsEditor.putBoolean("appThemeChange", change);
		prefsEditor.commit();
	}
	
	public boolean getPrefillStrength(){
		// Defaults to false, as do autoCopyStrength and prefillCardio, while prefillStrengthPos
		// defaults to true.
		return appSharedPrefs.getBoolean("prefillStrength", false);
	}
	
	public void setPrefillStrength(boolean on){
		prefsEditor.putBoolean("prefillStrength", on);
		prefsEditor.commit();
	}
	
	public boolean getPrefillStrengthPos(){
		// Defaults to true when unset.
		return appSharedPrefs.getBoolean("prefillStrengthPos", true);
	}
	
	public void setPrefillStrengthPos(boolean on){
		prefsEditor.putBoolean("prefillStrengthPos", on);
		prefsEditor.commit();
	}
	
	public boolean getAutoCopyStrength(){
		return appSharedPrefs.getBoolean("autoCopyStrength", false);
	}
	
	public void setAutoCopyStrength(boolean on){
		prefsEditor.putBoolean("autoCopyStrength", on);
		prefsEditor.commit();
	}
	
	public boolean getPrefillCardio(){
		return appSharedPrefs.getBoolean("prefillCardio", false);
	}
	
	public void setPrefillCardio(boolean on){
		prefsEditor.putBoolean("prefillCardio", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate100(){
		// Plate flags come in two sets: keys with no suffix and keys ending in kg, each with its
		// own defaults. On a fresh install the unsuffixed set reads true for 45, 35, 25, 10, 5 and
		// 2dot5.
		return appSharedPrefs.getBoolean("plate100", false);
	}
	
	public void setPlate100(boolean on){
		prefsEditor.putBoolean("plate100", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate55(){
		return appSharedPrefs.getBoolean("plate55", false);
	}
	
	public void setPlate55(boolean on){
		prefsEditor.putBoolean("plate55", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate45(){
		return appSharedPrefs.getBoolean("plate45", true);
	}
	
	public void setPlate45(boolean on){
		prefsEditor.putBoolean("plate45", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate35(){
		return appSharedPrefs.getBoolean("plate35", true);
	}
	
	public void setPlate35(boolean on){
		prefsEditor.putBoolean("plate35", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate25(){
		return appSharedPrefs.getBoolean("plate25", true);
	}
	
	public void setPlate25(boolean on){
		prefsEditor.putBoolean("plate25", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate20(){
		return appSharedPrefs.getBoolean("plate20", false);
	}
	
	public void setPlate20(boolean on){
		prefsEditor.putBoolean("plate20", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate15(){
		return appSharedPrefs.getBoolean("plate15", false);
	}
	
	public void setPlate15(boolean on){
		prefsEditor.putBoolean("plate15", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate10(){
		return appSharedPrefs.getBoolean("plate10", true);
	}
	
	public void setPlate10(boolean on){
		prefsEditor.putBoolean("plate10", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate5(){
		return appSharedPrefs.getBoolean("plate5", true);
	}
	
	public void setPlate5(boolean on){
		prefsEditor.putBoolean("plate5", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate2dot5(){
		return appSharedPrefs.getBoolean("plate2dot5", true);
	}
	
	public void setPlate2dot5(boolean on){
		prefsEditor.putBoolean("plate2dot5", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate1dot25(){
		return appSharedPrefs.getBoolean("plate1dot25", false);
	}
	
	public void setPlate1dot25(boolean on){
		prefsEditor.putBoolean("plate1dot25", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate50kg(){
		// On a fresh install the kg set reads true for 25kg, 20kg, 15kg, 10kg, 5kg, 2dot5kg and
		// 1dot25kg, and false for the rest.
		return appSharedPrefs.getBoolean("plate50kg", false);
	}
	
	public void setPlate50kg(boolean on){
		prefsEditor.putBoolean("plate50kg", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate25kg(){
		return appSharedPrefs.getBoolean("plate25kg", true);
	}
	
	public void setPlate25kg(boolean on){
		prefsEditor.putBoolean("plate25kg", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate20kg(){
		return appSharedPrefs.getBoolean("plate20kg", true);
	}
	
	public void setPlate20kg(boolean on){
		prefsEditor.putBoolean("plate20kg", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate15kg(){
		return appSharedPrefs.getBoolean("plate15kg", true);
	}
	
	public void setPlate15kg(boolean on){
		prefsEditor.putBoolean("plate15kg", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate10kg(){
		return appSharedPrefs.getBoolean("plate10kg", true);
	}
	
	public void setPlate10kg(boolean on){
		prefsEditor.putBoolean("plate10kg", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate7dor5kg(){
		// This getter and setPlate7dot5kg both use the key plate7dor5kg, so they agree with each
		// other. Changing the string in only one of them would leave the stored value behind under
		// the old key.
		return appSharedPrefs.getBoolean("plate7dor5kg", false);
	}
	
	public void setPlate7dot5kg(boolean on){
		prefsEditor.putBoolean("plate7dor5kg", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate5kg(){
		return appSharedPrefs.getBoolean("plate5kg", true);
	}
	
	public void setPlate5kg(boolean on){
		prefsEditor.putBoolean("plate5kg", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate2dot5kg(){
		return appSharedPrefs.getBoolean("plate2dot5kg", true);
	}
	
	public void setPlate2dot5kg(boolean on){
		prefsEditor.putBoolean("plate2dot5kg", on);
		prefsEditor.commit();
	}
	
	public boolean getPlate1dot25kg(){
		return appSharedPrefs.getBoolean("plate1dot25kg", true);
	}
	
	public void setPlate1dot25kg(boolean on){
		prefsEditor.putBoolean("plate1dot25kg", on);
		prefsEditor.commit();
	}
	
	public boolean getPlatedot5kg(){
		return appSharedPrefs.getBoolean("platedot5kg", false);
	}
	
	public void setPlatedot5kg(boolean on){
		prefsEditor.putBoolean("platedot5kg", on);
		prefsEditor.commit();
	}
	
	public boolean getPlatedot25kg(){
		return appSharedPrefs.getBoolean("platedot25kg", false);
	}
	
	public void setPlatedot25kg(boolean on){
		prefsEditor.putBoolean("platedot25kg", on);
		prefsEditor.commit();
	}
	
	public int getCalendarStartDate(){
		// Reads 0 when unset.
		return appSharedPrefs.getInt("calendarStartDate", 0);
	}
	
	public void setCalendarStartDate(int startDate){
		prefsEditor.putInt("calendarStartDate", startDate);
		prefsEditor.commit();
	}
	
	public boolean getTimerServiceRunning(){
		// The value lives in the file, so it outlasts the process and reads whatever was last
		// committed. It defaults to false.
		return appSharedPrefs.getBoolean("timerServiceRunning", false);
	}
	
	public void setTimerServiceRunning(boolean isRunning){
		prefsEditor.putBoolean("timerServiceRunning", isRunning);
		prefsEditor.commit();
	}
	
	public boolean getSendCrashReport(){
		// Defaults to true when unset.
		return appSharedPrefs.getBoolean("sendCrashReport", true);
	}
	
	public void setSendCrashReport(boolean on){
		prefsEditor.putBoolean("sendCrashReport", on);
		prefsEditor.commit();
	}
	
}
