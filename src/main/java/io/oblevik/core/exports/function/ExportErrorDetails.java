/*
 * Immutable, serializable pair of failing class name and description; Lombok generates the
 * two-field constructor, getters, equals and toString.
 */
package io.oblevik.core.exports.function;

import java.io.Serializable;

import lombok.Data;

@Data
public final class ExportErrorDetails implements Serializable {

    private static final long serialVersionUID = -7096029937258048319L;
    private final String erronousClassName;
    private final String errorDescription;
}
