/*
 * Reads two device identifiers and returns an empty string, never null or an exception, when one
 * is unavailable: the IMEI from the telephony service, and the hardware address of the interface
 * named wlan0.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device identifiers; each is "" when the device doesn't give it.
 */
public class PhoneUtil {

    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            // Without READ_PHONE_STATE, or on Android 10 and later, the IMEI is refused.
            return "";
        }
    }

    public static String getMac(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Other interfaces, and any reporting no hardware address, are skipped; if none
                // qualifies the loop ends and the empty string follows.
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // The separator goes before every pair but the first, so bytes 0x02 and 0xAB
                    // give "02:AB".
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
