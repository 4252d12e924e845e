package com.example.firem3u;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.firem3u.app";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 39;

  public static final String VERSION_NAME = "1.4.29";
}
