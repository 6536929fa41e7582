package com.prinotor.android.ParkingSMS;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.prinotor.android.ParkingSMS";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.3";
  public static final int VERSION_CODE = 6003001;
}
