package elnevo.interred.de.apppublishing.singlepagepdfreader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.test.swp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "swp";
}
