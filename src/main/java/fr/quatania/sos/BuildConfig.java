package fr.quatania.sos;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "fr.quatania.sos.mobile.accountpilot";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 147;
    public static final String VERSION_NAME = "0.8.17-beta";
    public static final boolean ACCOUNT_PILOT = true;
}
