package com.obmerex.live2;

/**
 * Application build configuration class.
 *
 * <p>This class contains build-time configuration values for the application,
 * including application ID, version information, build type, and debug flags.</p>
 */
public final class BuildConfig {

    /**
     * Flag indicating whether the application is in debug mode.
     *
     * <p>This value is {@code true} for debug builds and {@code false} for release builds.
     * It can be used to conditionally enable debugging features, logging, or other
     * debug-related functionality.</p>
     */
    public static final boolean DEBUG = false;

    /**
     * The application's unique identifier.
     *
     * <p>This is the package name used to uniquely identify the application
     * on devices.</p>
     */
    public static final String APPLICATION_ID = "com.obmerex.live2";

    /**
     * The build variant for this build.
     *
     * <p>Common values include "debug" and "release".</p>
     */
    public static final String BUILD_TYPE = "release";

    /**
     * The application's version code.
     *
     * <p>An integer value used internally by Android to determine when one version
     * is more recent than another. Higher values indicate newer versions.</p>
     */
    public static final int VERSION_CODE = 9;

    /**
     * The application's human-readable version name.
     *
     * <p>This is the version string displayed to users, such as "1.0" or "2.1.3".</p>
     */
    public static final String VERSION_NAME = "2.0.9";

    /**
     * The base URL for API endpoints.
     */
    public static final String BASE_URL = "https://admin.streaming-service.example/api/v2/";

    /**
     * The username for API authentication.
     */
    public static final String USERNAME = "YOUR_API_USERNAME";

    /**
     * The password for API authentication.
     */
    public static final String PASSWORD = "YOUR_API_PASSWORD";

    /**
     * The OneSignal App ID for push notifications.
     */
    public static final String ONESIGNAL_APPID = "YOUR_ONESIGNAL_APP_ID";

    /**
     * The Ably API key for real-time messaging.
     */
    public static final String ABLY_KEY = "YOUR_ABLY_API_KEY";
}
