/*
 * Holds one domain type, whether it is a root type, and its collections and attribute types in
 * maps keyed by code that keep insertion order.
 */
package io.oblevik.core.snapshot.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One domain type with its collections and attributes keyed by code.
 */
@Getter
@EqualsAndHashCode
public class DomainTypeModel {

    private final String name;
    private final boolean rootType;
    private final Map<String, DomainCollectionModel> collections = new LinkedHashMap<>();
    private final Map<String, DomainAttributeTypeModel> attributes = new LinkedHashMap<>();

    public DomainTypeModel(String name, boolean rootType) {
        this.name = name;
        this.rootType = rootType;
    }

    public void addCollection(String code, DomainCollectionModel collection) {
        // Putting an existing code replaces its value but keeps its original position.
        collections.put(code, collection);
    }

    void addAttribute(String code, DomainAttributeTypeModel attribute) {
        // Package-private, so only code in this package can add attribute types.
        attributes.put(code, attribute);
    }
}
