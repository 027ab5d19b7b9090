/*
 * One domain type as bound from XML, with its collections and attributes in optional wrapper
 * sections read directly into fields.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;
import lombok.Getter;
import lombok.Setter;

/**
 * A domain type; null typeCollections / typeAttributes mean the section is absent.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "domainType", propOrder = {"code", "name", "description", "profile", "rootType", "typeNature",
        "typeCollections", "typeAttributes"})
public class DomainType {

    private String code;
    private String name;
    private String description;
    private String profile;
    // Primitive boolean, so a missing rootType element reads as false.
    private boolean rootType;
    // Null when the file gives no typeNature element.
    private TypeNature typeNature;
    private DomainTypeCollections typeCollections;
    private DomainTypeAttributes typeAttributes;
}
