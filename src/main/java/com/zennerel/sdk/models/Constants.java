package com.zennerel.sdk.models;

public class Constants {

    public static final String SDK_VERSION = "5.4.1.1";

    /** The log tag for the library */
    public static final String LOG_TAG = "Merge";

    public static final String ShareFileName = "MergeSdk";

    public static final String GameEmergencyShareFileName = "GameEmergency";

    /** The name of the properties file */
    public static final String PROPERTIES_FILE = "merge_developer_config.properties";

    /** The name of the config xml file */
    public static final String CONFIG_XML_FILE = "merge_plugin_config.xml";
}
