package com.miui.fmservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.miui.fmservice";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20241023;
  public static final String VERSION_NAME = "23.1.2";
}
