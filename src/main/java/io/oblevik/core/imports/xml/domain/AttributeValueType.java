/*
 * Binds the XML text naming what an attribute value refers to. Each constant's XmlEnumValue,
 * value() and name are identical, so fromValue(x) and valueOf(x) pick the same constant.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * XML form of {@link io.oblevik.core.domain.objects.DomainObjectTypeAttributeValueType}: same constant names.
 */
@XmlType(name = "attributeValueType")
@XmlEnum
public enum AttributeValueType {

    @XmlEnumValue("FUNCTION") FUNCTION("FUNCTION"),
    @XmlEnumValue("UTIL_FUNCTION") UTIL_FUNCTION("UTIL_FUNCTION"),
    @XmlEnumValue("PARAMETER") PARAMETER("PARAMETER"),
    @XmlEnumValue("LITERAL") LITERAL("LITERAL"),
    @XmlEnumValue("FLOW") FLOW("FLOW");

    private final String value;

    AttributeValueType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Linear scan over all five constants; any unmatched text, including lower case such as
     * "flow", throws IllegalArgumentException.
     */
    public static AttributeValueType fromValue(String value) {
        for (AttributeValueType constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
