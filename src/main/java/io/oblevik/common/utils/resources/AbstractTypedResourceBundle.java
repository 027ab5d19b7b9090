package io.oblevik.common.utils.resources;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * A resource bundle whose values are of type T, backed by a map.
 *
 * @param <T> type of the values
 */
@Slf4j
public abstract class AbstractTypedResourceBundle<T> extends ResourceBundle {

    /**
     * Loads the bundle through the typed control. When no file exists for the locale chain, an empty
     * bundle is returned instead of throwing.
     */
    @SuppressWarnings("unchecked")
    public static <T> AbstractTypedResourceBundle<T> getTypedBundle(String baseName, TypedResourceBundle.TypedControl<T> control, Locale locale) {
        try {
            return (AbstractTypedResourceBundle<T>) ResourceBundle.getBundle(baseName, locale, control);
        } catch (MissingResourceException e) {
            log.warn("no typed resource bundle {} for locale {}", baseName, locale);
            return new TypedSingleResourceBundle<>();
        }
    }

    protected abstract Map<String, T> getValues();

    @Override
    protected Object handleGetObject(String key) {
        return getValues().get(key);
    }

    @Override
    protected Set<String> handleKeySet() {
        return getValues().keySet();
    }

    @Override
    public Enumeration<String> getKeys() {
        return Collections.enumeration(keySet());
    }
}
