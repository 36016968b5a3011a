package com.renleno.player;

public final class BuildConfig {
  public static final String VERSION_NAME = "1.1.4.119";
  public static final int VERSION_CODE = 1101040119;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.renleno.player";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "direct";
}
