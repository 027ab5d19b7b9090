/*
 * Turns one suggestion's raw YAML map into text. Jackson converts the map into a
 * SuggestionContent.Suggestion, which is paired with the bundle's headings and passed through the
 * template into a string. IO and template errors reach the caller, where SuggestionBundleControl
 * catches them entry by entry.
 */
package io.oblevik.core.mp.service.function.rhino.suggester;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import io.oblevik.core.mp.service.function.rhino.suggester.SuggestionContent.Headings;
import io.oblevik.core.mp.service.function.rhino.suggester.SuggestionContent.Suggestion;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import tools.jackson.databind.ObjectMapper;

class SuggestionRenderer {

    private static final int SUGGESTION_READ_BUFFER_SIZE = 5000;

    private final Template template;
    private final ObjectMapper mapper = new ObjectMapper();

    SuggestionRenderer(Template template) {
        this.template = template;
    }

    String render(Map<?, ?> suggestionMap, Headings headings) throws IOException, TemplateException {
        var suggestion = mapper.convertValue(suggestionMap, Suggestion.class);
        var content = new SuggestionContent(suggestion, headings);
        // 5000 is only the starting capacity; the writer grows for longer output.
        var writer = new StringWriter(SUGGESTION_READ_BUFFER_SIZE);
        template.process(content, writer);
        return writer.toString();
    }

}
