package com.garrania.support;

/**
 * Paths, file names, defaults and server addresses shared by the update, the alarms and the plugin.
 * The URL and path fields are filled in at run time by LoadingFragment and ServerVersions.
 */
public class Config {
    /** Root of the update server, from the SERVER_ROOT_URL meta-data. */
    public static String URL_ROOT = "";
    /** Local data folder, under the app's files folder; ends with a separator. */
    public static String APP_DATA_PATH = "";
    /** Game server root; PluginGgp appends bindAccount and the CHECK_ORDER_URL meta-data. */
    public static String SERVER_URL = "http://127.0.0.1:18461/";
    public static String ALARM_LIST_URL = "";

    public static final String TEST_CONFIG_FILE = "testConfig.txt";
    /**
     * Stays empty until it is set at run time; only the file name is fixed here.
     */
    public static String TEST_CONFIG_PATH = "";
    public static final String SERVER_VERSION_FILE_NAME = "serverVersions.xml";
    public static String SERVER_VERSION_FILE_PATH = "";

    /** The resource versions: the server's zip, the file in it, and the copy bundled with the app. */
    public static final String RESOURCE_VERSION_FILE_NAME = "resVersion.xml";
    public static final String RESOURCE_VERSION_LOAD_PATH = "resVersion.zip";
    /**
     * The value keeps its leading separator: "/assets/resVersion.xml".
     */
    public static final String RESOURCE_VERSION_SAVE_PATH = "/assets/" + RESOURCE_VERSION_FILE_NAME;

    /** This build's entry in serverVersions.xml; a change of any of them empties the data folder. */
    public static final String TARGET = "android";
    public static final String RESOLUTION = "hd";
    public static final String VER_TAG = "tw";

    /**
     * None of these equals the build's own TARGET, RESOLUTION or VER_TAG, so a default never
     * passes for this build's entry.
     */
    public static final String TARGET_DEFAULT = "";
    public static final String RESOLUTION_DEFAULT = "";
    /**
     * 0 is also what Util.getVersionCode gives for a package that is not installed.
     */
    public static final int APK_VERSION_DEFAULT = 0;
    public static final String VER_TAG_DEFAULT = "";
}
