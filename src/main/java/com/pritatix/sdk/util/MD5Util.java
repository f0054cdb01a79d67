/*
 * Hashes text with MD5 over its UTF-8 bytes and writes each digest byte as two upper-case hex
 * digits, so byte 0x0A gives "0A"; a missing MD5 algorithm surfaces as IllegalStateException.
 */
package com.pritatix.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * The MD5 of the text's UTF-8 bytes, as 32 upper-case hex digits.
     */
    public static String getMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
