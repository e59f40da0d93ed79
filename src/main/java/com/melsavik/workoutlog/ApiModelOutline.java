/*
 * Static helpers that each forward one platform call to the object passed in and return whatever
 * that call returns. They cover notification channel creation, starting foreground services,
 * registering receivers with flags, runtime permission requests and promoting a service to the
 * foreground. The class holds no state, so the methods can be called in any order. Overloads
 * differ only in the receiver type, and the result, exceptions and side effects are those of the
 * forwarded call.
 */
package com.melsavik.workoutlog;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;

public final class ApiModelOutline {

  /**
   * The three arguments go to the NotificationChannel constructor unchanged, so the allowed
   * importance values are the platform's.
   */
  public static NotificationChannel createNotificationChannel(java.lang.String channelId, java.lang.CharSequence channelName, int importance) {
    return new NotificationChannel(channelId, channelName, importance);
  }

  /**
   * Each startForegroundService overload returns the ComponentName that the receiver's own
   * startForegroundService produces for the intent.
   */
  public static ComponentName startForegroundService(com.melsavik.workoutlog.CardioActivity cardioActivity, android.content.Intent intent) {
    return cardioActivity.startForegroundService(intent);
  }

  public static ComponentName startForegroundService(com.melsavik.workoutlog.RunRoutine runRoutine, android.content.Intent intent) {
    return runRoutine.startForegroundService(intent);
  }

  public static ComponentName startForegroundService(com.melsavik.workoutlog.StrengthActivity strengthActivity, android.content.Intent intent) {
    return strengthActivity.startForegroundService(intent);
  }

  /**
   * The flags are passed through untouched, and the method returns whatever intent
   * registerReceiver reports for the filter.
   */
  public static Intent registerReceiver(com.melsavik.workoutlog.MainActivity mainActivity, android.content.BroadcastReceiver receiver, android.content.IntentFilter filter, int flags) {
    return mainActivity.registerReceiver(receiver, filter, flags);
  }

  public static void empty() {
  }

  /**
   * Each requestPermissions overload hands the permission array and request code to the receiver.
   * The grant result arrives later through that receiver's result callback, not as a return value.
   */
  public static void requestPermissions(com.melsavik.workoutlog.CardioGraphFragment cardioGraphFragment, java.lang.String[] strings, int requestCode) {
    cardioGraphFragment.requestPermissions(strings, requestCode);
  }

  public static void requestPermissions(com.melsavik.workoutlog.RunRoutine runRoutine, java.lang.String[] strings, int requestCode) {
    runRoutine.requestPermissions(strings, requestCode);
  }

  public static void requestPermissions(com.melsavik.workoutlog.Settings settings, java.lang.String[] strings, int requestCode) {
    settings.requestPermissions(strings, requestCode);
  }

  public static void requestPermissions(com.melsavik.workoutlog.ShareOptionsDialog shareOptionsDialog, java.lang.String[] strings, int requestCode) {
    shareOptionsDialog.requestPermissions(strings, requestCode);
  }

  /**
   * Promotes the service with the notification id, notification and service type exactly as
   * supplied; the TimerService overload works the same way.
   */
  public static void startForeground(com.melsavik.workoutlog.StopWatchService stopWatchService, int notificationId, android.app.Notification notification, int serviceType) {
    stopWatchService.startForeground(notificationId, notification, serviceType);
  }

  public static void requestPermissions(com.melsavik.workoutlog.StrengthActivity strengthActivity, java.lang.String[] strings, int requestCode) {
    strengthActivity.requestPermissions(strings, requestCode);
  }

  public static void requestPermissions(com.melsavik.workoutlog.StrengthGraphFragment strengthGraphFragment, java.lang.String[] strings, int requestCode) {
    strengthGraphFragment.requestPermissions(strings, requestCode);
  }

  public static void startForeground(com.melsavik.workoutlog.TimerService timerService, int notificationId, android.app.Notification notification, int serviceType) {
    timerService.startForeground(notificationId, notification, serviceType);
  }

  public static void requestPermissions(com.melsavik.workoutlog.WeightGraphFragment weightGraphFragment, java.lang.String[] strings, int requestCode) {
    weightGraphFragment.requestPermissions(strings, requestCode);
  }
}
