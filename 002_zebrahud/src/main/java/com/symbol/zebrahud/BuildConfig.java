package com.symbol.zebrahud;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.symbol.zebrahud";
  public static final String BUILD_TYPE = "release";
}
