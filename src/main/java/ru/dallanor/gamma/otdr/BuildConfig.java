package ru.dallanor.gamma.otdr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.dallanor.gamma.otdr";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.053";
  public static final int VERSION_CODE = 55;
  public static final long TIMESTAMP = 1741600393975L;
}
