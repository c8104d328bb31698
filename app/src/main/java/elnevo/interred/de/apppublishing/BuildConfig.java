package elnevo.interred.de.apppublishing;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.test.swp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "swp";
  public static final int VERSION_CODE = 238;
  public static final String VERSION_NAME = "103.202110111413";
}
