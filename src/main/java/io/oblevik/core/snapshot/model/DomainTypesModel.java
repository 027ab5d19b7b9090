/*
 * Holds one profile's domain types keyed by type code in insertion order. A repeated code replaces
 * the earlier type, and isEmpty reports whether no type was added.
 */
package io.oblevik.core.snapshot.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The domain types of one profile, keyed by type code.
 */
@Getter
@EqualsAndHashCode
public class DomainTypesModel {

    private final String profileCode;
    private final Map<String, DomainTypeModel> types = new LinkedHashMap<>();

    public DomainTypesModel(String profileCode) {
        this.profileCode = profileCode;
    }

    public void addType(String typeCode, DomainTypeModel type) {
        types.put(typeCode, type);
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }
}
