package com.dalmetix.wallet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalmetix.wallet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xiaomi";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.9.2";
  public static final boolean LOG_ENABLED = false;
}
