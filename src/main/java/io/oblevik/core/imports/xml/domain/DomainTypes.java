/*
 * Wrapper for all types in the file; the getter returns a live list, creating it when empty.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Element "domainTypes".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "domainTypes")
public class DomainTypes {

    private List<DomainType> domainType;

    /**
     * Live list, never null.
     */
    public List<DomainType> getDomainType() {
        if (domainType == null) {
            domainType = new ArrayList<>();
        }
        return domainType;
    }
}
