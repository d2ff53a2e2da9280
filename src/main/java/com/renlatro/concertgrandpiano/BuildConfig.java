package com.renlatro.concertgrandpiano;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.renlatro.concertgrandpiano";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1202;
  public static final String VERSION_NAME = "1.202";
}
