/*
 * Binds the XML text of a type's nature to a constant. XmlEnumValue, value() and constant name are
 * identical, so value() round-trips through fromValue.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * XML form of {@link io.oblevik.core.domain.objects.TypeNature}: the constants carry the same names.
 */
@XmlType(name = "typeNature")
@XmlEnum
public enum TypeNature {

    @XmlEnumValue("PRODUCT") PRODUCT("PRODUCT"),
    @XmlEnumValue("COVER") COVER("COVER"),
    @XmlEnumValue("INSURANCE_OBJECT") INSURANCE_OBJECT("INSURANCE_OBJECT"),
    @XmlEnumValue("COMPLEX_COVER") COMPLEX_COVER("COMPLEX_COVER");

    private final String value;

    TypeNature(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Scans all four constants with exact, case-sensitive comparison; null or unknown text throws
     * IllegalArgumentException naming it.
     */
    public static TypeNature fromValue(String value) {
        for (TypeNature constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
