package com.fendaria.wisecat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fendaria.wisecat1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Wisecat1";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "4.0.11";
}
