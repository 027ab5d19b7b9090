package io.oblevik.core.mp.service.function.rhino.suggester;

import java.util.List;
import java.util.Map;

/**
 * Suggestion engine (maps variable prefixes to their suggestions)
 */
public interface Suggester {

    /**
     * Each key is a variable prefix; its list holds the suggestions offered after it.
     */
    Map<String, List<RhinoSuggestion>> getSuggestionsByPrefix();
}
