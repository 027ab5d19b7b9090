/*
 * Wraps the list of nested domain elements; JAXB fills the field directly, and the getter creates
 * the list on first access.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Element "children" of an element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "childElement")
public class ChildElement {

    private List<DomainElement> childElement;

    /**
     * Live list, never null.
     */
    public List<DomainElement> getChildElement() {
        // An element without children gets an empty list here, so callers can iterate or add
        // without null checks.
        if (childElement == null) {
            childElement = new ArrayList<>();
        }
        return childElement;
    }
}
