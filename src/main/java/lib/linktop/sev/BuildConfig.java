package lib.linktop.sev;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "lib.linktop.sev";
  public static final String BUILD_TYPE = "release";
  public static final long VERSION_CODE = 1660529297L;
  public static final String VERSION_NAME = "2.6.4";
}
