package uni.UNIA85034E;

/** Application build configuration. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "uni.UNIA85034E";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String OAK = "YOUR_OAK";
  public static final int VERSION_CODE = 126;
  public static final String VERSION_NAME = "1.0.0";
  public static final String UTSVersion = "41383530333445";
}
