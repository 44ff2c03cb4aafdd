package ke.co.eclass.mobile;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.3.10-preview";
    public static final int VERSION_CODE = 17;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String SITE_URL = "https://learning-portal.example/";
    public static final String BUILD_TYPE = "debug";
    public static final String APPLICATION_ID = "ke.co.eclass.mobile.preview";
    public static final boolean PLAY_BILLING_ENABLED = false;
}
