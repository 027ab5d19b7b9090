package io.oblevik.runtime.helper;

import java.util.Locale;

public final class StrUtil {

    private StrUtil() {
    }

    /**
     * Lower case in the root locale; null stays null.
     */
    public static String lowercase(String text) {
        return text == null ? null : text.toLowerCase(Locale.ROOT);
    }

    /**
     * At most maxLength characters; a cut text ends with "..." within that length.
     */
    public static String trunc(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        if (maxLength <= 3) {
            return text.substring(0, Math.max(maxLength, 0));
        }
        return text.substring(0, maxLength - 3) + "...";
    }
}
