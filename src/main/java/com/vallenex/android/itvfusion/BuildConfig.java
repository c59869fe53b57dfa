package com.vallenex.android.itvfusion;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "gy.dreamtv.mobile.android.devices";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "enetworks_dreamtvTelvinex";
  public static final String FLAVOR_branding = "enetworks_dreamtv";
  public static final String FLAVOR_player = "telvinex";
  public static final String GOOGLE_PLAY_SERVICES_VERSION = "19.0.0";
  public static final String PLAYER_VERSION = "";
  public static final String VIDEO_NAME_PHONE = "";
  public static final String VIDEO_NAME_TABLET = "";
  public static final int VERSION_CODE = 7815235;
  public static final String VERSION_NAME = "2.5.0-10235_7a53fb6f2";
}
