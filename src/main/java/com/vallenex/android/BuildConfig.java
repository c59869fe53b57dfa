package com.vallenex.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.vallenex.android";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_DATE_TIME = "2021-01-15 01:35:04";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
