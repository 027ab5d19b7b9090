/*
 * Holds the top-level elements of the tree; JAXB writes the field directly, and the getter creates
 * an empty list on first access.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Element "domainElements": the root elements of a profile.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "domainElements")
public class DomainElements {

    private List<DomainElement> domainElement;

    /**
     * Live list, never null.
     */
    public List<DomainElement> getDomainElement() {
        // Lets code that reads a file without root elements iterate without a null check.
        if (domainElement == null) {
            domainElement = new ArrayList<>();
        }
        return domainElement;
    }
}
