package cn.telroren.gateway;

/**
 * Build flavor constants.
 */
public final class BuildConfig {
  // region generated
  public static final String APPLICATION_ID = "cn.telroren.gateway.studio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "studio";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.0.8";
  public static final String DEFAULT_SERVER_URL = "https://gateway-server.example";
  public static final boolean INCLUDE_STUDIO = true;
  public static final boolean DEBUG = false;
  // endregion
}
