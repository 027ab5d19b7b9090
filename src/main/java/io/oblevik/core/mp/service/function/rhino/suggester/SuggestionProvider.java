/*
 * Static holder that resolves suggestion descriptions by key and locale. initialize loads the
 * template, stores the two bundle base names and empties both caches, so lookups made before it
 * have no names to load from. suggestionMessage checks the rendered YAML bundle for the locale
 * first. Only when the key is missing there does it read the properties bundle. Both kinds of
 * bundle are built lazily and cached per locale in concurrent maps.
 */
package io.oblevik.core.mp.service.function.rhino.suggester;

import freemarker.template.Configuration;
import freemarker.template.Template;

import io.oblevik.common.utils.resources.AbstractTypedResourceBundle;
import io.oblevik.common.utils.resources.ResourceUtils;
import io.oblevik.common.utils.resources.TypedSingleResourceBundle;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class SuggestionProvider {

    /**
     * Rendered YAML bundles cached per locale, built on first lookup.
     */
    private static final ConcurrentMap<Locale, AbstractTypedResourceBundle<String>> bundles = new ConcurrentHashMap<>();
    /**
     * Properties bundles cached per locale, used only for keys absent from the YAML bundle.
     */
    private static final ConcurrentMap<Locale, ResourceBundle> fallbackBundles = new ConcurrentHashMap<>();

    /**
     * Null when loading failed, in which case bundleFor stores a plain TypedSingleResourceBundle
     * instead of a YAML bundle.
     */
    private static Template template;
    private static String suggestionsResource;
    private static String suggestionsDeprecatedResource;

    private SuggestionProvider() {
        throw new UnsupportedOperationException();
    }

    static void initialize(String templateResource, String suggestionsResource, String suggestionsDeprecatedResource) {
        log.debug("Fetching suggestion template");
        template = getSuggestionTemplate(templateResource);
        if (template == null) {
            log.warn("Suggestion template not available, ignoring suggestions defined in YAML format");
        }
        SuggestionProvider.suggestionsResource = suggestionsResource;
        SuggestionProvider.suggestionsDeprecatedResource = suggestionsDeprecatedResource;
        bundles.clear();
        fallbackBundles.clear();
    }

    private static Template getSuggestionTemplate(String templateResource) {
        try (var reader = ResourceUtils.getBufferedReader(templateResource)) {
            // The template gets no name and uses FreeMarker 2.3.28 compatibility settings.
            var configuration = new Configuration(Configuration.VERSION_2_3_28);
            return new Template(null, reader, configuration);
        } catch (IOException e) {
            log.error("Error reading suggestions template", e);
            // Null is reported by initialize as a warning rather than thrown.
            return null;
        }
    }

    private static AbstractTypedResourceBundle<String> bundleFor(Locale locale) {
        return bundles.computeIfAbsent(locale, loc -> {
            if (template == null) {
                // The raw cast is needed because TypedSingleResourceBundle is created without a
                // type argument.
                return (AbstractTypedResourceBundle) new TypedSingleResourceBundle();
            }
            return AbstractTypedResourceBundle.getTypedBundle(suggestionsResource, new SuggestionBundleControl(new SuggestionRenderer(template)), loc);
        });
    }

    private static ResourceBundle fallbackBundleFor(Locale locale) {
        // The no-fallback control reads only properties files and never falls back to the default
        // locale; a missing bundle throws MissingResourceException.
        return fallbackBundles.computeIfAbsent(locale, loc -> ResourceBundle.getBundle(suggestionsDeprecatedResource, loc,
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)));
    }

    static String suggestionMessage(String key) {
        return suggestionMessage(key, Locale.getDefault());
    }

    static String suggestionMessage(String key, Locale locale) {
        var bundle = bundleFor(locale);
        // The key set is checked first because getString throws on a missing key instead of
        // returning null.
        if (bundle.keySet().contains(key)) {
            return bundle.getString(key);
        }
        // Also throws MissingResourceException when the key is absent from this bundle.
        return fallbackBundleFor(locale).getString(key);
    }

}
