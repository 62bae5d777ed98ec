package com.dalsaria.euthenia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalsaria.euthenia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "3.3.1";
  public static final boolean ENABLE_LOG = true;
  public static final boolean ENABLE_TRACE = false;
}
