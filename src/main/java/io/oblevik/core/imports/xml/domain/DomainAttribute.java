package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;
import lombok.Getter;
import lombok.Setter;

/**
 * Value of a type attribute on an element; a null refType is a literal.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "domainAttribute", propOrder = {"attributeCode", "refType", "refName"})
public class DomainAttribute {

    private String attributeCode;
    private AttributeValueType refType;
    private String refName;
}
