package com.elrator.vira;

/**
 * Автогенерируемый класс констант для текущей сборки приложения.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.elrator.vira";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.9";
  public static final int VERSION_CODE = 10;
  public static final String VIRA_NATIVE_AD_UNIT = "ca-app-pub-3940256099942544/2247696110";
  public static final boolean VIRA_ADS_PRODUCTION = Boolean.parseBoolean("false");
}
