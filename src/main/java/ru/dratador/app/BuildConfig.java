package ru.dratador.app;

/**
 * Build-time configuration constants.
 */
public final class BuildConfig {
  public static final String API_BASE_URL = "${backend.url}";
  public static final String UPDATE_SITE_URL = "${update.site}";
  public static final String AUTH_LINK_HOST = "${auth.link.host}";
  public static final boolean DEBUG = false;
  public static final boolean HMS_CONFIGURED = true;
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "0.13.0";
  public static final String APPLICATION_ID = "ru.dratador.app";
  public static final String BUILD_TYPE = "release";
}
