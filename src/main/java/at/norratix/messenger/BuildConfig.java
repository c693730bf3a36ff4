package at.norratix.messenger;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "at.norratix.messenger";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.1.23";
    public static final int VERSION_CODE = 29;

    public static final String API_BASE_URL = "https://api.chat-service.example/";
}
