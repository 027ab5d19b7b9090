package io.oblevik.runtime.model.def;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * An attribute of a context type: its type is an engine type name (string, number, date...) or
 * the name of another tuple of the bundle, single or a collection, optionally mapped to a column.
 * The binding is the name of a SandboxAttrGmoPersistence constant (NO, YES, GENERIC); it is never
 * null.
 */
@Getter
@ToString
@EqualsAndHashCode
public class AttributeDef {

    public static final String DEFAULT_BINDING = "NO";

    private final String name;
    private final String type;
    private final boolean collection;
    private final String description;
    private final String columnName;
    private final String gmoBinding;
    private final String suggestedValueProvider;
    private final String suggestedValueSettings;

    @Builder
    public AttributeDef(String name, String type, boolean collection, String description, String columnName,
                        String gmoBinding, String suggestedValueProvider, String suggestedValueSettings) {
        this.name = name;
        this.type = type;
        this.collection = collection;
        this.description = description;
        this.columnName = columnName;
        this.gmoBinding = gmoBinding == null ? DEFAULT_BINDING : gmoBinding;
        this.suggestedValueProvider = suggestedValueProvider;
        this.suggestedValueSettings = suggestedValueSettings;
    }
}
