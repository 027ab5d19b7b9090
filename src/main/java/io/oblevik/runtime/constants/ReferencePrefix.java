package io.oblevik.runtime.constants;

import java.util.List;

/**
 * Prefixes of reference sources: "$f name" (function), "$p name" (parameter), "$u name" (util
 * function), "$w name" (flow). Each prefix is three characters long, the space included.
 */
public final class ReferencePrefix {

    public static final String FUNCTION = "$f ";
    public static final String PARAMETER = "$p ";
    public static final String UTIL_FUNCTION = "$u ";
    public static final String FLOW = "$w ";

    private static final List<String> ALL = List.of(FUNCTION, PARAMETER, UTIL_FUNCTION, FLOW);

    private ReferencePrefix() {
    }

    /**
     * True when the trimmed source starts with one of the prefixes and names something after it.
     */
    public static boolean isReference(String source) {
        if (source == null) {
            return false;
        }
        String trimmed = source.trim();
        return trimmed.length() > 3 && ALL.stream().anyMatch(trimmed::startsWith);
    }
}
