package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;
import lombok.Getter;
import lombok.Setter;

/**
 * An attribute defined on the element itself; a null refType is a literal.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "domainExtraAttribute", propOrder = {"code", "name", "description", "attrType", "refType", "attrValue"})
public class DomainExtraAttribute {

    private String code;
    private String name;
    private String description;
    private String attrType;
    private AttributeValueType refType;
    private String attrValue;
}
