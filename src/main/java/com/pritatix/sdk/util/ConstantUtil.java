package com.pritatix.sdk.util;

public class ConstantUtil {
    /**
     * The SDK's log tag.
     */
    public static final String TAG = "PritatixSdk";
}
