package com.norroto;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.moderna.html5";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 28422;
  public static final String VERSION_NAME = "4.0.14";
}
