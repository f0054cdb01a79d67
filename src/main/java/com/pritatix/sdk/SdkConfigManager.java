package com.pritatix.sdk;

import com.pritatix.sdk.util.PropertiesUtil;

/**
 * The SDK's server addresses, from its settings file (PropertiesUtil) as url.NAME=address.
 */
public class SdkConfigManager {
    private static final String URL_KEY = "url.";
    private static final SdkConfigManager INSTANCE = new SdkConfigManager();

    public static SdkConfigManager getInstanse() {
        return INSTANCE;
    }

    /**
     * The address of the named api, null when the settings hold none.
     */
    public String getUrlApi(String name) {
        return PropertiesUtil.getPropertiesValue(URL_KEY + name);
    }
}
