/*
 * Suggestion whose description is looked up by key through SuggestionProvider on every call
 * instead of being stored as text. The key itself is also handed to the superclass as its raw
 * description.
 */
package io.oblevik.core.mp.service.function.rhino.suggester;

import java.util.Locale;

/**
 * RhinoSuggestion with localized description
 */
public class RhinoLocalizedSuggestion extends RhinoSuggestion {

    /**
     * Kept here because the inherited description field only holds the raw key.
     */
    private String descriptionKey;

    public RhinoLocalizedSuggestion(String display, String value, String descriptionKey, SuggestionMode mode,
                                    String left, String right) {
        super(display, value, descriptionKey, mode, left, right);
        this.descriptionKey = descriptionKey;
    }

    public RhinoLocalizedSuggestion(String display, String value, String descriptionKey, SuggestionMode mode) {
        this(display, value, descriptionKey, mode, null, null);
    }

    @Override
    public String getDescription() {
        // Resolves the key for the JVM default locale at call time.
        return SuggestionProvider.suggestionMessage(descriptionKey);
    }

    @Override
    public String getDescription(Locale locale) {
        return SuggestionProvider.suggestionMessage(descriptionKey, locale);
    }
}
