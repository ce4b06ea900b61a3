package com.zalrito.joujou;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalrito.joujou";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "joujou";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "1.4.4";
  public static final boolean LOG_DEBUG = false;
}
