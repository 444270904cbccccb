package com.lannovio.etc.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.lannovio.etc.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.1";
}
