package com.symbol.zebrahud;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.symbol.zebrahud";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 200821061;
  public static final String VERSION_NAME = "1.0.200821061";
}
