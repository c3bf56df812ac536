package nz.co.solrovik.skyconrad;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "nz.co.solrovik.skyconrad";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 371;
    public static final String VERSION_NAME = "2.10.1_371";
    public static final String ACCOUNT_CODE = "YOUR_ACCOUNT_CODE";
    public static final String APPD_KEY = "YOUR_APPD_KEY";
    public static final String VIRTUOSO_AUTHORITY = "nz.co.solrovik.skyconrad.virtuoso.content.provider";
}
