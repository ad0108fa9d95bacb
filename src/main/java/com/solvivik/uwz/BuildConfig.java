package com.solvivik.uwz;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solvivik.uwz";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uwz";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "2.7.7";
  public static final String BASE_URL = "weather-app.example";
  public static final String BASE_URL_STAGING = "stage.weather-app.example";
  public static final String SUB_ID_ONE = "uwz_yearly_one_location";
  public static final String SUB_ID_TWO = "uwz_yearly_two_locations";
}
