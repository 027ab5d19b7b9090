/*
 * Builds a map from script variable prefixes such as "ctx." or "math." to the sorted suggestions
 * of the runtime class behind each variable, and serves it through Suggester. The static block
 * fills the map once, when the class loads and before any instance exists, using a RhinoDescriptor
 * per class. The constructor separately configures SuggestionProvider with the template path and
 * two bundle names, which also empties its per-locale caches.
 */
package io.oblevik.core.mp.service.function.rhino.suggester;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.function.log.RuntimeLogger;
import io.oblevik.runtime.rhino.RhinoDate;
import io.oblevik.runtime.rhino.RhinoDomain;
import io.oblevik.runtime.rhino.RhinoOblevik;
import io.oblevik.runtime.rhino.RhinoMath;
import io.oblevik.runtime.rhino.RhinoStr;
import io.oblevik.runtime.rhino.RhinoType;
import io.oblevik.runtime.rhino.RhinoUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Construct suggestions. Maps variable (and "dot") prefix to list of suggestions associated with the variable.
 * Current implementation is based on list of supported variables with matching bean and their static suggestion descriptors.
 */
@Service
public class SuggesterImpl implements Suggester {

    /**
     * Base name of the YAML bundle whose entries are rendered through the template.
     */
    private static final String SUGGESTIONS_BUNDLE_NAME = "io.oblevik.core.suggestions";
    /**
     * Base name of the properties bundle read when the YAML bundle lacks a key.
     */
    private static final String SUGGESTIONS_DEPRECATED_BUNDLE_NAME = "io.oblevik.core.suggestionsDeprecated";
    /**
     * Resource path of the template handed to SuggestionProvider.
     */
    private static final String TEMPLATE_RESOURCE_FILENAME = "io/oblevik/core/suggestionTemplate.ftl";

    /**
    * Map from variable ("dot") to collection of suggestions
    */
    private static final Map<String, List<RhinoSuggestion>> VARIABLE_MAP = new HashMap<>();

    static {
        // get direct field and method suggestions
        RhinoDescriptor ctxDescr = new RhinoDescriptor(OblevikContext.class);
        RhinoDescriptor oblevikDescr = new RhinoDescriptor(RhinoOblevik.class);
        RhinoDescriptor logDescr = new RhinoDescriptor(RuntimeLogger.class);
        RhinoDescriptor dateDescr = new RhinoDescriptor(RhinoDate.class);
        RhinoDescriptor mathDescr = new RhinoDescriptor(RhinoMath.class);
        RhinoDescriptor strDescr = new RhinoDescriptor(RhinoStr.class);
        RhinoDescriptor utilDescr = new RhinoDescriptor(RhinoUtil.class);
        RhinoDescriptor typeDescr = new RhinoDescriptor(RhinoType.class);
        RhinoDescriptor domainDescr = new RhinoDescriptor(RhinoDomain.class);
        // Each key ends in a dot, matching what is typed before a member name, as in "ctx."
        // followed by a field.
        VARIABLE_MAP.put("ctx.", ctxDescr.getSuggestions());
        VARIABLE_MAP.put("oblevik.", oblevikDescr.getSuggestions());
        VARIABLE_MAP.put("log.", logDescr.getSuggestions());
        VARIABLE_MAP.put("date.", dateDescr.getSuggestions());
        VARIABLE_MAP.put("math.", mathDescr.getSuggestions());
        VARIABLE_MAP.put("str.", strDescr.getSuggestions());
        VARIABLE_MAP.put("util.", utilDescr.getSuggestions());
        VARIABLE_MAP.put("type.", typeDescr.getSuggestions());
        VARIABLE_MAP.put("domain.", domainDescr.getSuggestions());
    }

    public SuggesterImpl() {
        // Runs on every new instance, so each one re-initializes SuggestionProvider and drops the
        // bundles it has cached.
        SuggestionProvider.initialize(TEMPLATE_RESOURCE_FILENAME, SUGGESTIONS_BUNDLE_NAME, SUGGESTIONS_DEPRECATED_BUNDLE_NAME);
    }

    @Override
    public Map<String, List<RhinoSuggestion>> getSuggestionsByPrefix() {
        // Every call returns the same static map instance, not a copy.
        return VARIABLE_MAP;
    }

}
