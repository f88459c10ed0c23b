package com.callarex.hoggy2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.callarex.hoggy2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm";
  public static final int VERSION_CODE = 1316;
  public static final String VERSION_NAME = "1.5.0";
  public static final boolean APP_SHORT_COMMANDS = true;
}
