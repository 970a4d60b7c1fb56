package com.valdario.nextlimit.core.data;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String LIBRARY_PACKAGE_NAME = "com.valdario.nextlimit.core.data";

  public static final String BUILD_TYPE = "debug";

  public static final String OFFLINE_DATA_BASE_URL = "https://offline-data.example/osm/public-osm/data/";

  public static final String ROAD_DATA_BASE_URL = "";
}
