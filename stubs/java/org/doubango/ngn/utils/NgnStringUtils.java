// Stand-in for the doubango SIP/media engine (org.doubango.ngn.utils.NgnStringUtils): no network or media.
package org.doubango.ngn.utils;

public class NgnStringUtils {
    private static final String EMPTY = "";

    public static String emptyValue() {
        return EMPTY;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * The number in value, or defaultValue when value is not a decimal int.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
