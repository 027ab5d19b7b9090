/*
 * Immutable value for one editor suggestion, with getters generated by Lombok. It holds the
 * display text, the value to insert, a description, a SuggestionMode and optional left and right
 * decorators. The shorter constructors set both decorators to null and the mode to APPEND.
 */
package io.oblevik.core.mp.service.function.rhino.suggester;

import java.util.Locale;

import lombok.Getter;

/**
 * Single suggestion in editor
 */
@Getter
public class RhinoSuggestion {

    private final String display;
    private final String value;
    private final String description;
    private final SuggestionMode mode;
    private final String leftDecorator;
    private final String rightDecorator;

    public RhinoSuggestion(String display, String value, String description, SuggestionMode mode, String left, String right) {
        this.display = display;
        this.value = value;
        this.description = description;
        this.mode = mode;
        this.leftDecorator = left;
        this.rightDecorator = right;
    }

    public RhinoSuggestion(String display, String value, String description, SuggestionMode mode) {
        this(display, value, description, mode, null, null);
    }

    public RhinoSuggestion(String display, String value, String description) {
        this(display, value, description, SuggestionMode.APPEND);
    }

    /**
     * Ignores the locale and returns the stored text; RhinoLocalizedSuggestion overrides this to
     * translate.
     */
    public String getDescription(Locale locale) {
        return description;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces "display : value // description", and a null part prints as "null".
        sb.append(display).append(" : ").append(value).append(" // ").append(description);
        return sb.toString();
    }
}
