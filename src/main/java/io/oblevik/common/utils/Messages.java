package io.oblevik.common.utils;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

/**
 * Texts of the common messages bundle (base name io.oblevik.common.utils.CommonMessages), formatted
 * with MessageFormat. A missing bundle or key never throws: the key and its arguments are returned.
 */
@Slf4j
public final class Messages {

    static final String BUNDLE = "io.oblevik.common.utils.CommonMessages";

    private Messages() {
    }

    public static String message(String key, Object... args) {
        String pattern = pattern(key, Locale.getDefault());
        if (pattern == null) {
            return args == null || args.length == 0 ? key : key + " " + Arrays.toString(args);
        }
        return args == null || args.length == 0 ? pattern : new MessageFormat(pattern, Locale.getDefault()).format(args);
    }

    private static String pattern(String key, Locale locale) {
        try {
            return ResourceBundle.getBundle(BUNDLE, locale).getString(key);
        } catch (MissingResourceException e) {
            log.warn("missing message {}", key);
            return null;
        }
    }
}
