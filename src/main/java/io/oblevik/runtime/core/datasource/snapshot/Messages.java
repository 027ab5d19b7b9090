package io.oblevik.runtime.core.datasource.snapshot;


import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Static lookup of the texts in the "messages" resource bundle. It runs in static initializers,
 * so nothing here throws: a missing bundle or key gives the key itself (with its arguments).
 */
public final class Messages {

    private static final String BUNDLE_NAME = "messages";
    /**
     * Languages whose texts are accepted as variants by {@link #multiMessage(String)}.
     */
    private static final List<Locale> VARIANT_LOCALES = List.of(Locale.ROOT, Locale.ENGLISH, new Locale("pl"));

    private Messages() {
    }

    public static String message(String key, Object... args) {
        String pattern = lookup(key, Locale.getDefault());
        if (pattern == null) {
            return args == null || args.length == 0 ? key : key + " " + Arrays.toString(args);
        }
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }

    /**
     * The text of the key in every known language, without repetitions; the key itself when no
     * text exists.
     */
    public static List<String> multiMessage(String key) {
        List<String> result = new ArrayList<>();
        for (Locale locale : VARIANT_LOCALES) {
            String text = lookup(key, locale);
            if (text != null && !result.contains(text)) {
                result.add(text);
            }
        }
        if (result.isEmpty()) {
            result.add(key);
        }
        return result;
    }

    /**
     * Text of an enum constant under the key "&lt;EnumSimpleName&gt;.&lt;CONSTANT&gt;"; the constant name when missing.
     */
    public static String enumMessage(Enum<?> constant) {
        String key = constant.getDeclaringClass().getSimpleName() + "." + constant.name();
        String text = lookup(key, Locale.getDefault());
        return text == null ? constant.name() : text;
    }

    private static String lookup(String key, Locale locale) {
        if (key == null) {
            return null;
        }
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
            return bundle.containsKey(key) ? bundle.getString(key) : null;
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
