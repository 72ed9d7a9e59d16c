package com.alrolix.lcommon.util;

/**
 * String helpers that the standard library does not offer on its own.
 */
public class StringUtil {

    /**
     * Returns the text without the white space at its end.
     */
    public static String trimTrailingWhiteSpace(String text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * Returns the text without the white space at its start.
     */
    public static String trimLeadingWhiteSpace(String text) {
        int start = 0;
        while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        return text.substring(start);
    }

    private StringUtil() {
    }
}
