package io.oblevik.runtime.model.def;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A context type of a bundle: name, description, whether it is the root (context model) type,
 * the table its entities are mapped to, and its attributes in order.
 */
@Getter
@ToString
@EqualsAndHashCode
public class TupleDef {

    private final String name;
    private final String description;
    private final boolean root;
    private final String tableName;
    @Getter(lombok.AccessLevel.NONE)
    private final List<AttributeDef> attributes = new ArrayList<>();

    public TupleDef(String name, String description, boolean root, String tableName) {
        this.name = name;
        this.description = description;
        this.root = root;
        this.tableName = tableName;
    }

    /**
     * Adds the attribute; a second attribute of the same name is rejected.
     */
    public TupleDef addAttribute(AttributeDef attribute) {
        if (getAttribute(attribute.getName()) != null) {
            throw new IllegalArgumentException("duplicate attribute " + attribute.getName() + " in type " + name);
        }
        attributes.add(attribute);
        return this;
    }

    public List<AttributeDef> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }

    public AttributeDef getAttribute(String attributeName) {
        for (AttributeDef attribute : attributes) {
            if (attribute.getName().equals(attributeName)) {
                return attribute;
            }
        }
        return null;
    }
}
