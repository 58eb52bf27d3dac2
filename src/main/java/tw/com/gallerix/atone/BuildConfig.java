package tw.com.gallerix.atone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tw.com.gallerix.atone";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.9.6";
  public static final int VERSION_CODE = 312;
}
