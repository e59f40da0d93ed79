/*
 * A started and bound service that counts a timer down once a second and shows the remaining time
 * in an ongoing foreground notification. onStartCommand reads the name, minutes, seconds and
 * isRoutine extras, then calls setTimer and startTimer. startTimer goes foreground and posts the
 * mTimer runnable, which decrements the time, rebuilds timeString, reports to any registered
 * listener and reposts itself. At zero, doNotificationTask replaces the countdown notification,
 * posts a separate finished notification when no listener is registered, vibrates and plays a
 * sound according to preferences, then tells the listener or stops the service. Clients bind
 * through TimerBinder to register a listener, read the time or stop the timer.
 */
package com.melsavik.workoutlog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class TimerService extends Service {
	private TimerService mTimerService;
	/**
	 * Returned from onBind; a client casts it to TimerBinder and calls getServerInstance to reach
	 * this service directly.
	 */
	private final IBinder mBinder = new TimerBinder();
	private Listeners.TimerUpdateListener mListener = null;
	
	//localized variables
	private int minutes = 0;
	private int seconds = 0;
	private String mName;
	private boolean timerRunning = false;
	private Handler mTimerHandler = new Handler();
	private String timeString;
	/**
	 * Static, so it is shared across service instances. mTimer ticks only while it is true,
	 * startTimer skips the notification and wake-lock setup when it is already set, and only
	 * onDestroy resets it.
	 */
	public static boolean serviceForeground;
	private Context mContext;
	private PendingIntent pendingIntent;
	private NotificationCompat.Builder builder;
	private String channelID = "timerstopwatch";
	private CharSequence channelText;
	private NotificationManager notificationManager;
	private PowerManager.WakeLock wakeLock;
	private AudioManager audioManager;
	private int audioVolume;
	/**
	 * Static; onCreate fills it and doNotificationTask reads it on its worker thread.
	 */
	protected static Preferences appPrefs;
	private String TAG = "SWL.TimerService";
	
	/** Binder for the TimerService */	
	public class TimerBinder extends Binder {
		public TimerService getServerInstance(){
			return TimerService.this;
		}
	}
	
	/**
	 * Two separate notification IDs, used as they stand: this one for the ongoing countdown that
	 * startForeground uses, and mNotificationIDLED for the finished alert.
	 */
	private final int mNotificationID = 1103222157;
	private final int mNotificationIDLED = 21220311;

	@Override
	public void onCreate(){
		super.onCreate();
		Log.w(TAG, "Starting Service");
		
		mTimerService = this;
		mContext = (Context) this.getApplication();
		appPrefs = new Preferences(this);
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off, so the handler keeps
		// ticking; it is acquired in startTimer.
		if(pm != null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SimpleWorkoutLog:MyWakeLock");
		
		notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		
		Log.d(TAG, "TimerSerivce onStartCommand called");
		
        // Missing extras fall back to defaults: an empty name, 0:00 and not a routine.
        String name = intent.getExtras().getString("mName", "");
        int min = intent.getExtras().getInt("minutes", 0);
        int sec = intent.getExtras().getInt("seconds", 0);
        boolean isRoutine = intent.getExtras().getBoolean("isRoutine", false);
        
        setName(name);
        setTimer(min, sec);
        startTimer(isRoutine);
        
		// START_NOT_STICKY means that if the process is killed, the service is not recreated until
		// it is started again explicitly.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public void registerListener(Listeners.TimerUpdateListener listener){
		mListener = listener;
		// A client that registers after the timer has finished removes the finished notification.
		if (notificationManager != null && !timerRunning) notificationManager.cancel(mNotificationIDLED);
	}
	
	public void unregisterListener(){
		mListener = null;
	}

	private void setName(String name){
		mName = name;
	}
	
	private void setTimer(int min, int sec){
		// Ignored while a countdown runs, so a second start command cannot reset it. Both parts
		// are zero-padded to two digits: 5 min 7 s gives "05:07", and 12 min 30 s gives "12:30".
		if (!timerRunning){
			minutes = min;
			seconds = sec;
			if (minutes < 10) timeString = "0" + minutes + ":";
			else timeString = minutes + ":";
			if (seconds < 10) timeString = timeString + "0" + seconds;
			else timeString = timeString + seconds;
		}
	}
	
	public int[] getTime(){
		int[] time = new int[2];
		time[0] = minutes;
		time[1] = seconds;
		return time;
	}

	private void startTimer(boolean isRoutine){
		if (!timerRunning){
			
			if (!serviceForeground){
				
				Intent intent;
				// Tapping the notification reopens the screen that started the timer; CLEAR_TOP
				// with SINGLE_TOP reuses an existing instance instead of stacking a new one.
				if (isRoutine) intent = new Intent(mContext, RunRoutine.class);
				else  intent = new Intent(mContext, StrengthActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				int flags = PendingIntent.FLAG_UPDATE_CURRENT;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Newer platform releases require a PendingIntent to declare whether it is
					// mutable, and FLAG_IMMUTABLE exists from API 23.
					flags |= PendingIntent.FLAG_IMMUTABLE;
					pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
				} else {
					pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
				}
				
				//Create Notification
				builder = new NotificationCompat.Builder(mContext, channelID);
				builder.setContentTitle("Simple Workout Log");
				builder.setContentText(mName + " " + timeString);
				builder.setSmallIcon(R.drawable.ic_notification);
				builder.setContentIntent(pendingIntent);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					channelText = getString(R.string.channelname);

					// Low importance with no sound keeps the once-a-second text updates quiet;
					// creating a channel with an existing ID again is allowed.
					NotificationChannel notificationChannel = new NotificationChannel(channelID, channelText, NotificationManager.IMPORTANCE_LOW);
					notificationChannel.setSound(null, null);
					notificationManager.createNotificationChannel(notificationChannel);
					builder.setChannelId(channelID);
				}
				Notification notification = builder.build();
				notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
							
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// From API 29 the foreground service type is passed explicitly.
					startForeground(mNotificationID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
				} else {
					startForeground(mNotificationID, notification);
				}
				Log.i(TAG, "Fu Android Keep Awake");
				// The wake lock is held for at most the timer's length plus 10 minutes and is also
				// released in onDestroy.
				wakeLock.acquire((minutes * 60L + seconds) * 1000L + 10*60*1000L /*10 minutes*/);
				
				serviceForeground = true;
			}
			timerRunning = true;
			// The first tick runs one second after the start.
			mTimerHandler.postDelayed(mTimer, 1000);
		}
	}
	
	public void stopTimer(){
		// Only cancels the pending tick; the service stays in the foreground and the notification
		// remains until onDestroy.
		mTimerHandler.removeCallbacks(mTimer);
		timerRunning = false;
	}
	
	public boolean getTimerRunning(){
		return timerRunning;
	}
	
	private void sendNotification(){
		// Reuses the builder from startTimer when one exists, otherwise builds one the same way,
		// and only the text changes.
		if (builder != null) builder.setContentText(mName + " " + timeString);
		else{
			builder = new NotificationCompat.Builder(mContext, channelID);
			builder.setContentTitle("Simple Workout Log");
			builder.setContentText(mName + " " + timeString);
			builder.setSmallIcon(R.drawable.ic_notification);
			builder.setContentIntent(pendingIntent);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				channelText = getString(R.string.channelname);

				NotificationChannel notificationChannel = new NotificationChannel(channelID, channelText, NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setSound(null, null);
				notificationManager.createNotificationChannel(notificationChannel);
				builder.setChannelId(channelID);
			}
		}
		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
		
		// Uses the same ID as startForeground, so the ongoing notification is updated in place
		// rather than duplicated.
		notificationManager.notify(mNotificationID, notification);		
	}
	
	private final Runnable mTimer = new Runnable(){
		@Override
		public void run(){
			// The start time lets the tick subtract its own running time from the next delay.
			long start = System.currentTimeMillis();
		
			// A tick that finds the timer stopped, or the service out of the foreground, does
			// nothing and does not repost.
			if (timerRunning && serviceForeground){
				
				seconds--;
				// Seconds borrow from minutes: 2:00 becomes 1:59. A start at 0:00 would go to
				// -1:59, so it is clamped back to 0:00 and finishes on the first tick.
				if (seconds < 0){
					seconds = 59;
					minutes--;
					if (minutes < 0){
						minutes = 0;
						seconds = 0;
					}
				} 
				Log.w(TAG, "min: " + minutes + " sec: " + seconds);
				if (minutes < 10) timeString = "0" + minutes + ":";
				else timeString = minutes + ":";
				if (seconds < 10) timeString = timeString + "0" + seconds;
				else timeString = timeString + seconds;
				
				if (mListener != null)mListener.onUpdate(minutes, seconds);
				
				// Clearing timerRunning here and not reposting ends the loop; a later start
				// command can then set a new time.
				if (seconds <= 0 && minutes <= 0){
					sendNotification();
					timerRunning = false;
					new doNotificationTask().execute();
				} else{
					sendNotification();
					long end = System.currentTimeMillis();
					// If this tick took 15 ms, the next one is posted after 985 ms, keeping the
					// cadence near one second.
					mTimerHandler.postDelayed(this, 1000 - (end - start));	
				}
			}
		}	
	};
	
	/**
	 * onPreExecute and onPostExecute run on the main thread, and doInBackground runs on a worker
	 * thread.
	 */
	private class doNotificationTask extends AsyncTask<Void, Void, String>{
		private NotificationCompat.Builder lednotificaitonbuilder;
		
		@Override
		protected void onPreExecute(){
			// Removes the countdown notification before the finished alert is raised.
			notificationManager.cancel(mNotificationID);
		}
		@Override
		protected String doInBackground(Void... params){
			//Create Timer Notification
			if (mListener == null){
				// Only when no client is listening does the service post its own finished
				// notification, on a separate "finished" channel with default lights.
				lednotificaitonbuilder = new NotificationCompat.Builder(mContext, "finished");
				lednotificaitonbuilder.setContentTitle("Simple Workout Log");
				lednotificaitonbuilder.setContentText("Timer finished");
				lednotificaitonbuilder.setSmallIcon(R.drawable.ic_notification);
				lednotificaitonbuilder.setContentIntent(pendingIntent);
				lednotificaitonbuilder.setOnlyAlertOnce(true);
				lednotificaitonbuilder.setDefaults(Notification.DEFAULT_LIGHTS);
				lednotificaitonbuilder.setSound(Uri.parse("emplty"));
				lednotificaitonbuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
				int importance;
				// importance is only used when the channel is created, from API 26.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					importance = NotificationManager.IMPORTANCE_DEFAULT;
				} else{
					importance = NotificationManager.IMPORTANCE_NONE;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					String channelName = getString(R.string.channelnameLED);
					NotificationChannel notificationChannel = new NotificationChannel("finished", channelName, importance);
					notificationChannel.setSound(null, null);
					notificationChannel.enableLights(true);
					notificationManager.createNotificationChannel(notificationChannel);
				}
				lednotificaitonbuilder.setChannelId("finished");
				Notification notification = lednotificaitonbuilder.build();
				// The manager is fetched again, and notify is skipped if it comes back null.
				notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				if(notificationManager != null) notificationManager.notify(mNotificationIDLED, notification);
			}	
			//Signal with vibration also
			Vibrator vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 1000 ms when the vibrate preference is on.
			if (appPrefs.getVibrateTimer() && vibrator != null){
					vibrator.vibrate(1000);
			}
			
			//Play sound if so set
			if (!TimerService.appPrefs.getNotification().equals("") && appPrefs.getSound() && !appPrefs.getNotification().equalsIgnoreCase("Silent")){
				MediaPlayer mMediaPlayer = null;
				try {
					audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// Saves the current music volume and halves it for playback, for example 10
					// becomes 5; it is restored after the last repeat or on any error.
					if (audioManager != null) audioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (audioManager != null) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioVolume/2, 0);
					}
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.reset();
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					mMediaPlayer.setDataSource(getApplication(), Uri.parse(appPrefs.getNotification()));
					mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.start();
						}
					});
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						// The counter lives inside this listener, so the sound plays maxCount
						// times in total. With 3, it replays after completions one and two, then
						// releases on the third; with 1 or less, it stops after the first play.
						int count = 0;
						int maxCount = appPrefs.getNotificationRepeat();
				        @Override
				        public void onCompletion(MediaPlayer mMediaPlayer) {
				            count++;
				            if (count < maxCount) {
				            	mMediaPlayer.seekTo(0);
				    			mMediaPlayer.start();
				            } else {
				            	mMediaPlayer.release();
				            	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioVolume, 0);
				        	}
				        }
					});
					// Loads the data source synchronously; a bad URI or playback failure goes to
					// the catch.
					mMediaPlayer.prepare();
				} catch(Exception e) {
					Log.d(TAG,"MediaPlayer Error");
					Log.d(TAG,Log.getStackTraceString(e));
					// On failure, the player is released if it was created, and the volume is put
					// back.
					if (mMediaPlayer != null) mMediaPlayer.release();
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioVolume, 0);
				}
				
			}
			
			return "Finished";
		}
		@Override
		protected void onPostExecute(String result){
			// With a listener registered the client handles the finish; otherwise the service
			// stops itself.
			if (mListener != null) { 
				mListener.onFinish();
			} else {
				mTimerService.stopSelf();
			}
		}
	}
	
	@Override
	public void onDestroy(){
		Log.w(TAG, "Service stopped");
				
		// Stops any pending tick. If the service was in the foreground, it releases the wake lock
		// if still held, removes the notification and clears the static flag, so the next start
		// goes to the foreground again.
		mTimerHandler.removeCallbacks(mTimer);
		timerRunning = false;
		
		if (serviceForeground) {
			if (wakeLock != null && wakeLock.isHeld()){
				wakeLock.release();
			}
			stopForeground(true);
			serviceForeground = false;
		}
		
		super.onDestroy();
	}
	
}
