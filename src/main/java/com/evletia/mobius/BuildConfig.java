package com.evletia.mobius;

/**
 * Automatic BuildConfig file
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evletia.mobius";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.19";
  public static final int VERSION_CODE = 98;
}
