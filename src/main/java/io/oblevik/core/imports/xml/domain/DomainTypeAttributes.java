/*
 * Wrapper for a type's attribute list; JAXB fills the field, and the getter never returns null.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Element "typeAttributes" of a type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "typeAttributes")
public class DomainTypeAttributes {

    private List<DomainTypeAttribute> typeAttribute;

    /**
     * Live list, never null.
     */
    public List<DomainTypeAttribute> getTypeAttribute() {
        // A typeAttributes element with no entries still yields an empty, modifiable list.
        if (typeAttribute == null) {
            typeAttribute = new ArrayList<>();
        }
        return typeAttribute;
    }
}
