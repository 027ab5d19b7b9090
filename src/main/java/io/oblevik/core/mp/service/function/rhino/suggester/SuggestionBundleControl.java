/*
 * Resource bundle control that loads suggestion bundles only from files in the "yml" format and
 * turns each YAML entry into rendered text. readMap parses the stream as keys mapped to property
 * maps. It then pulls the shared headings from the reserved headings entry and renders every other
 * entry with SuggestionRenderer using those headings. The resulting bundle maps each key to its
 * rendered string.
 */
package io.oblevik.core.mp.service.function.rhino.suggester;

import io.oblevik.common.utils.resources.TypedResourceBundle;
import io.oblevik.core.mp.service.function.rhino.suggester.SuggestionContent.Headings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.dataformat.yaml.YAMLMapper;

@Slf4j
public class SuggestionBundleControl extends TypedResourceBundle.TypedControl<String> {

    private static final String HEADING_KEY = "suggester.suggestion.headings";
    private static final List<String> FORMATS = Collections.singletonList("yml");

    private final SuggestionRenderer renderer;
    /**
     * Used only to convert the parsed headings map into a Headings object.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final ObjectMapper yamlMapper = YAMLMapper.builder().build();

    SuggestionBundleControl(SuggestionRenderer renderer) {
        super(FORMATS);
        this.renderer = renderer;
    }

    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
        // Returning null stops bundle lookup from retrying with the default locale when no file
        // exists for the requested one.
        return null;
    }

    @Override
    protected Map<String, String> readMap(BufferedInputStream inputStream) throws IOException {
        Map<String, Map<String, Object>> props = yamlMapper.readValue(inputStream, new TypeReference<Map<String, Map<String, Object>>>() {});
        var headings = readHeadings(props);
        return renderSuggestions(props, headings);
    }

    private Map<String, String> renderSuggestions(Map<String, Map<String, Object>> props, Headings headings) {
        // The headings entry is filtered out so it is never rendered as a suggestion itself.
        return props.entrySet().stream()
            .filter(e -> !HEADING_KEY.equals(e.getKey()))
            .collect(Collectors.toMap(Entry::getKey,
                e -> renderSuggestion(e.getKey(), e.getValue(), headings)));
    }

    private Headings readHeadings(Map<String, Map<String, Object>> props) {
        return mapper.convertValue(props.get(HEADING_KEY), Headings.class);
    }

    private String renderSuggestion(String key, Map<String, Object> suggestion, Headings headings) {
        try {
            return renderer.render(suggestion, headings);
        } catch (Exception ex) {
            log.error("Error rendering suggestion HTML for key {}", key, ex);
            return "!" + key + "!";
        }
    }

}
