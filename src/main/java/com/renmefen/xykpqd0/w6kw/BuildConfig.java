package com.renmefen.xykpqd0.w6kw;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renmefen.xykpqd0.w6kw";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2019;
  public static final String VERSION_NAME = "2.0.18";
}
