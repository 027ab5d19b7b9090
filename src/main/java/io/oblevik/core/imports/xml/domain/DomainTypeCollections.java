/*
 * Wrapper for a type's collection list; JAXB fills the field directly, and the getter creates it
 * lazily.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Element "typeCollections" of a type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "typeCollections")
public class DomainTypeCollections {

    private List<DomainTypeCollection> typeCollection;

    /**
     * Live list, never null.
     */
    public List<DomainTypeCollection> getTypeCollection() {
        // Creating the list here lets callers add collections to a freshly built object.
        if (typeCollection == null) {
            typeCollection = new ArrayList<>();
        }
        return typeCollection;
    }
}
