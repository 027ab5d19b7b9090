/*
 * Maps the XML text of a type attribute's kind to an enum constant and back. JAXB uses the
 * XmlEnumValue texts; value() returns the same text, and fromValue looks it up.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * XML form of {@link io.oblevik.core.domain.objects.DtaType}; value() is the DtaType name.
 */
@XmlType(name = "attributeType")
@XmlEnum
public enum AttributeType {

    @XmlEnumValue("business") BUSINESS("business"),
    @XmlEnumValue("icon") ICON("icon");

    private final String value;

    AttributeType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Case-sensitive exact match: "Business" or null throws IllegalArgumentException carrying the
     * given text.
     */
    public static AttributeType fromValue(String value) {
        for (AttributeType constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
