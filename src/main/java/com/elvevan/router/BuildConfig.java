package com.elvevan.router;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.elvevan.router";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1.0_20230117_beta";
  public static final boolean IS_DEBUG = false;
}
