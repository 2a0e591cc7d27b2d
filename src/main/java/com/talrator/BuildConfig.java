package com.talrator;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.talrator";
  public static final String FLAVOR = "arm64";
  public static final int VERSION_CODE = 1000006;
  public static final String VERSION_NAME = "1.0.6";
  // Custom Fields
  public static final String MEDIA_BASE_URL = "https://media.messenger.example";
  public static final boolean STORE_BUILD = false;
  public static final String RELEASES_DOWNLOAD_URL = "https://download.messenger.example/releases/";
}
