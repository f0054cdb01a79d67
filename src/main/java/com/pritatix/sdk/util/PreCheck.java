package com.pritatix.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks on input text, made before it is used or sent.
 */
public class PreCheck {
    private static final Pattern NUM = Pattern.compile("[0-9]+");
    /**
     * A mainland (second-generation) ID number: 6-digit area code, birth date yyyyMMdd, 3-digit
     * sequence, check digit (X for 10).
     */
    private static final Pattern ID_CARD = Pattern.compile("[1-9][0-9]{5}(18|19|20)[0-9]{9}[0-9Xx]");
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CODES = "10X98765432";

    /**
     * Only decimal digits, at least one.
     */
    public static boolean isNum(String str) {
        return str != null && NUM.matcher(str).matches();
    }

    /**
     * True when any of the texts is null, empty or only white space.
     */
    public static boolean isAnyBlank(String... strs) {
        for (String str : strs) {
            if (str == null || str.trim().length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like isAnyBlank, and the text "null" (any case) counts as blank too.
     */
    public static boolean isAnyBlankOrNull(String... strs) {
        for (String str : strs) {
            if (isAnyBlank(str) || "null".equalsIgnoreCase(str.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An 18-character mainland ID number with a real birth date and a matching check digit.
     */
    public static boolean isIdCard(String idCard) {
        if (idCard == null || !ID_CARD.matcher(idCard).matches()) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setLenient(false);
        try {
            format.parse(idCard.substring(6, 14));
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < ID_WEIGHTS.length; i++) {
            sum += (idCard.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return ID_CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
    }
}
