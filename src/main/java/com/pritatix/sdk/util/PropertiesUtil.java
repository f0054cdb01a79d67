/*
 * Loads key-value settings from an assets file as UTF-8 on the first lookup and caches them for
 * the process; the method is synchronized, so concurrent first calls load once. A missing or
 * unreadable file is logged and whatever was read, possibly nothing, is cached, so later lookups
 * return null without retrying.
 */
package com.pritatix.sdk.util;

import com.pritatix.sdk.PritatixApplication;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The SDK's settings, read once from the assets file SETTINGS_FILE.
 */
public class PropertiesUtil {
    public static final String SETTINGS_FILE = "pritatix_sdk.properties";
    public static final String GAME = "GAME";
    public static final String CHANNEL_TYPE = "CHANNEL_TYPE";

    private static Properties properties;

    /**
     * Null for a key the settings don't hold.
     */
    public static synchronized String getPropertiesValue(String key) {
        if (properties == null) {
            Properties loaded = new Properties();
            try (InputStream in = PritatixApplication.getAppContext().getAssets().open(SETTINGS_FILE)) {
                loaded.load(new InputStreamReader(in, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            properties = loaded;
        }
        return key == null ? null : properties.getProperty(key);
    }
}
