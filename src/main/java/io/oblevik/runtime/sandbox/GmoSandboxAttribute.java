package io.oblevik.runtime.sandbox;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * An attribute of a context type: a simple engine type (string, number...) or another type of the sandbox, single
 * or a collection, possibly mapped to a column.
 */
@Getter
@Builder
@ToString
public class GmoSandboxAttribute {

    private final int id;
    private final String name;
    /**
     * The engine type name for a simple attribute, otherwise the name of another entity of the sandbox.
     */
    private final String type;
    private final boolean simpleType;
    private final boolean collection;
    private final String description;
    /**
     * Name of a {@link SandboxAttrGmoPersistence} constant, or null.
     */
    private final String gmoBinding;
    private final String columnName;
    private final GmoSandboxSuggestedValue suggestedValue;

    public boolean isColumnMapping() {
        return columnName != null && !columnName.isBlank();
    }
}
