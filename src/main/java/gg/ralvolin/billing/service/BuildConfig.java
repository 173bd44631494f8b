package gg.ralvolin.billing.service;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "gg.ralvolin.billing.service";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.36";
  public static final int VERSION_CODE = 46;

}
