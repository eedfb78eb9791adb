package com.meldavel.zumostep;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";

  public static final String APPLICATION_ID = "com.meldavel.zumostep";

  public static final int VERSION_CODE = 37;

  public static final String VERSION_NAME = "0.15.2";

  public static final boolean DEBUG = false;

  public static final boolean WEBSITE_UPDATES_ENABLED = true;
}
