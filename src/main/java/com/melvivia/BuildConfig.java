package com.melvivia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.melvivia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final String BASE_API_URL = "https://backend.example";
  public static final String SDK_VERSION = "0.0.6-beta";
}
