/*
 * Runs a foreground stopwatch that counts up once per second from a start time given in the start
 * intent, and shows the running time in an ongoing notification. onStartCommand stores the name
 * and start time, then calls startTimer. On its first run startTimer builds the notification, puts
 * the service in the foreground, takes a partial wake lock and posts mTimer. Each tick of
 * mTimer advances the fields, rebuilds timeString, calls the listener, refreshes the notification
 * and reposts itself. Bound clients reach the instance through StopWatchBinder; onDestroy releases
 * the wake lock and the foreground state.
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
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class StopWatchService extends Service {

	private Context mContext;
	private IBinder mBinder = new StopWatchBinder();
	/**
	 * Only one listener is kept, and registering replaces the previous one; it is called on the
	 * handler's thread on every tick.
	 */
	private Listeners.StopWatchUpdateListener mListener = null;
	private int hours = 0;
	private int minutes = 0;
	private int seconds = 0;
	private String mName;

	private boolean timerRunning = false;
	protected static Preferences appPrefs;

	/**
	 * Created when the service object is constructed, so it posts to the looper of the thread that
	 * creates the service, and mTimer runs there.
	 */
	private Handler mTimerHandler = new Handler();
	private PowerManager.WakeLock wakeLock;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder builder;
	private PendingIntent pendingIntent;
	private CharSequence channelText;
	private String channelID = "timerstopwatch";
	/**
	 * Static, so it outlives a single service instance; it gates both the foreground setup in
	 * startTimer and the tick loop in mTimer, and onDestroy resets it.
	 */
	public static boolean serviceForeground;
	private String TAG = "SWL.StopWatchService";
	/**
	 * The same ID is used for startForeground and for every notify call, so each tick replaces the
	 * foreground notification instead of adding a new one.
	 */
	private int mNotificationID = 1103222157;
	private String timeString;

	private final Runnable mTimer = new Runnable() {

		@Override
		public void run() {
			long timerStart = System.currentTimeMillis();
			// The loop ends once either flag is false, because the runnable then does not repost
			// itself.
			if (timerRunning && serviceForeground) {
				// advance the timer by 1 sec each time it's called

				seconds++;

				// check to see if seconds is more then 59 for minutes
				if (seconds > 59) {
					seconds = 0;// reset the seconds
					minutes++;// update the minutes

					if (minutes > 59) {
						minutes = 0;
						hours++;
					}
				}

				Log.w(TAG, "hr: " + hours + " min: " + minutes + " sec: " + seconds);

				// Each field is zero-padded only when it is below 10, so hours of 100 or more
				// print with three digits, e.g. 123:04:05.
				if (hours < 10) {
					timeString = "0" + hours + ":";
				} else {
					timeString = hours + ":";
				}

				if (minutes < 10) {
					timeString = timeString + "0" + minutes + ":";
				} else {
					timeString = timeString + minutes + ":";
				}

				if (seconds < 10) {
					timeString = timeString + "0" + seconds;
				} else {
					timeString = timeString + seconds;
				}

				if (mListener != null) {
					mListener.onUpdate(hours, minutes, seconds);
				}

				sendNotification();

				// run again after 1sec (subtract the amount of time it took to
				// complete a loop for more consistent timing
				long timerStop = System.currentTimeMillis();
				// The delay is shortened by the time this tick took, so 15 ms of work gives a 985
				// ms delay; a tick longer than a second gives a negative delay, which Handler
				// treats as zero.
				mTimerHandler.postDelayed(this, (1000 - (timerStop - timerStart)));// run
																					// every
																					// 1sec
			}
		}

	};

	@Override
	public void onCreate() {
		super.onCreate();

		Log.w(TAG, "Starting Service");
		mContext = getApplication();
		appPrefs = new Preferences(this);
		
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off so that ticks continue.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				TAG);
		notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d(TAG, "TimerSerivce onStartCommand called");
		
		// getExtras() is dereferenced directly, so the intent must carry extras. Missing keys fall
		// back to an empty name and 00:00:00.
		String name = intent.getExtras().getString("mName", "");
		int h = intent.getExtras().getInt("hours", 0);
		int m = intent.getExtras().getInt("minutes", 0);
		int s = intent.getExtras().getInt("seconds", 0);
		boolean isRoutine = intent.getExtras().getBoolean("isRoutine", false);
		
		// Name and start time are set before startTimer so the first notification already shows
		// them. setTimer does nothing while the timer runs, so a repeated start command cannot
		// reset a running count.
		setName(name);
		setTimer(h, m, s);
		startTimer(isRoutine);


		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	public void registerListener(Listeners.StopWatchUpdateListener listener) {
		mListener = listener;
	}

	public void unregisterListener() {
		mListener = null;
	}
	
	private void setName(String name){
		mName = name;
	}

	private void setTimer(int h, int m, int s) {
		if(!timerRunning){
			hours = h;
			minutes = m;
			seconds = s;
			
			if (hours < 10) {
				timeString = "0" + hours + ":";
			} else {
				timeString = hours + ":";
			}
	
			if (minutes < 10) {
				timeString = timeString + "0" + minutes + ":";
			} else {
				timeString = timeString + minutes + ":";
			}
	
			if (seconds < 10) {
				timeString = timeString + "0" + seconds;
			} else {
				timeString = timeString + seconds;
			}
		}
	}
	
	public int[] getTime(){
		// Returns a new array of hours, minutes and seconds, a snapshot the caller can keep.
		int time[] = new int[]{hours, minutes, seconds};
		
		return time;
	}
	
	public void startTimer(boolean isRoutine) {
		if(!timerRunning){
			//Create the notification
			if(!serviceForeground){
				Intent intent;
				// Tapping the notification opens the routine screen or the cardio screen,
				// depending on isRoutine. CLEAR_TOP with SINGLE_TOP brings an existing instance
				// forward instead of stacking a new one.
				if(isRoutine){
					intent = new Intent(mContext, RunRoutine.class);
				}else{
					intent = new Intent(mContext, CardioActivity.class);
				}
				
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
				// The FLAG_IMMUTABLE constant exists only from API 23.
				if (Build.VERSION.SDK_INT >= 23) {
					pendingIntent = PendingIntent.getActivity(this, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT
									| PendingIntent.FLAG_IMMUTABLE);
				} else {
					pendingIntent = PendingIntent.getActivity(this, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
				}
				
				builder = new NotificationCompat.Builder(mContext, channelID);
				builder.setContentTitle("Simple Workout Log");
				builder.setContentText(mName + " " + timeString);
				builder.setSmallIcon(R.drawable.ic_notification);
				builder.setContentIntent(pendingIntent);
	
				// Channels exist only from API 26. Creating a channel that already exists does
				// nothing, and low importance with no sound keeps the per-second updates silent.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					channelText = getString(R.string.channelname);
					NotificationChannel notificationChannel = new NotificationChannel(channelID,
							channelText, NotificationManager.IMPORTANCE_LOW);
					notificationChannel.setSound(null, null);
					notificationManager.createNotificationChannel(notificationChannel);
					builder.setChannelId(channelID);
				}
	
				Notification notification = builder.build();
				notification.flags |= Notification.FLAG_NO_CLEAR
						| Notification.FLAG_ONGOING_EVENT
						| Notification.FLAG_FOREGROUND_SERVICE;
				
				// The startForeground overload that takes a service type exists only from API 29.
				if (Build.VERSION.SDK_INT >= 29) {
					startForeground(mNotificationID, notification,
							ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
				} else {
					startForeground(mNotificationID, notification);
				}
	
				Log.i(TAG, "Fu Android Keep Awake");
				// The lock is held for as long as the service runs; onDestroy checks isHeld
				// before releasing it.
				wakeLock.acquire();
				serviceForeground = true;
			}
			
			timerRunning = true;
			// The first tick comes one second after start, so the starting time stays on screen
			// for that second.
			mTimerHandler.postDelayed(mTimer, 1000);
		}
	}

	public void stopTimer(){
		// Removing the pending callback and clearing the flag stop ticking at once; stopSelf then
		// leads to onDestroy, which removes the foreground notification.
		mTimerHandler.removeCallbacks(mTimer);
		timerRunning = false;
		
		this.stopSelf();
	}

	public boolean getTimerRunning(){
		return timerRunning;
	}


	private void sendNotification(){
		// builder is null when startTimer skipped the foreground setup because the static flag was
		// already true. In that case it is built here with the same content and channel; otherwise
		// only the text changes.
		if(builder != null){
			builder.setContentText(mName + " " + timeString);
		}else{
			builder = new NotificationCompat.Builder(mContext, channelID);
			builder.setContentTitle("Simple Workout Log");
			builder.setContentText(mName + " " + timeString);
			builder.setSmallIcon(R.drawable.ic_notification);
			builder.setContentIntent(pendingIntent);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				channelText = getString(R.string.channelname);
				NotificationChannel notificationChannel = new NotificationChannel(channelID,
						channelText, NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setSound(null, null);
				notificationManager.createNotificationChannel(notificationChannel);
				builder.setChannelId(channelID);
			}
		}
		
		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_NO_CLEAR
				| Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_FOREGROUND_SERVICE;
		
		notificationManager.notify(mNotificationID, notification);
	}

	@Override
	public void onDestroy() {
		Log.w(TAG, "Service stopped");
		
		mTimerHandler.removeCallbacks(mTimer);
		timerRunning = false;
		
		// Only a service that went into the foreground holds the wake lock and the notification.
		// Resetting the static flag lets the next instance go into the foreground again.
		if(serviceForeground){
			if( wakeLock!=null && wakeLock.isHeld() ){
		        wakeLock.release();
		    }
			
			stopForeground(true);
			
			serviceForeground = false;
		}

		super.onDestroy();
	}

	public class StopWatchBinder extends Binder {
		public StopWatchService getServerInstance() {

			return StopWatchService.this;
		}
	}
}
