/*
 * Insertion modes a suggestion can carry; RhinoSuggestion defaults to APPEND.
 */
package io.oblevik.core.mp.service.function.rhino.suggester;

public enum SuggestionMode {
    APPEND,
    OVERWRITE,
    QUOTATION
}
