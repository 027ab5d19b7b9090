/*
 * Type attribute bound from XML by direct field access, in propOrder sequence.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;
import lombok.Getter;
import lombok.Setter;

import java.math.BigInteger;

/**
 * An attribute of a type with its optional default value (defaultRefType + defaultRefName).
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "domainTypeAttribute", propOrder = {"code", "name", "description", "attributeType", "order",
        "groupOrder", "groupName", "defaultRefName", "defaultRefType"})
public class DomainTypeAttribute {

    private String code;
    private String name;
    private String description;
    private AttributeType attributeType;
    // BigInteger places no size limit on the numbers read from the file.
    private BigInteger order;
    private BigInteger groupOrder;
    private String groupName;
    private String defaultRefName;
    // Together with defaultRefName it names the default value; both null means no default.
    private AttributeValueType defaultRefType;
}
