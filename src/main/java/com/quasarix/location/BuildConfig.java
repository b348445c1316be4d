package com.quasarix.location;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.quasarix.location";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 167;
  public static final String VERSION_NAME = "1.165";
  public static final String VERSION_CHECK_URL = "https://updates.example/version.json";
}
