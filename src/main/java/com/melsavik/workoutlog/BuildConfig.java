package com.melsavik.workoutlog;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melsavik.workoutlog";
  public static final String BUILD_TYPE = "workoutlogv2";
  public static final String VERSION_NAME = "3.9.81";
  public static final int VERSION_CODE = 1186;
}
