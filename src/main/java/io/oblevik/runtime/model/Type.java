package io.oblevik.runtime.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Kind of an element, or of what a domain attribute value refers to. The prefix is the one used
 * in raw sources ("$f calc").
 */
@Getter
@RequiredArgsConstructor
public enum Type {

    FUNCTION("$f"),
    UTIL_FUNCTION("$u"),
    PARAMETER("$p"),
    LITERAL(""),
    FLOW("$w");

    private final String prefix;

    /**
     * The type named by a stored reference type (FUNCTION, PARAMETER...); null or blank gives
     * LITERAL.
     */
    public static Type fromName(String name) {
        return name == null || name.isBlank() ? LITERAL : Type.valueOf(name.trim());
    }
}
