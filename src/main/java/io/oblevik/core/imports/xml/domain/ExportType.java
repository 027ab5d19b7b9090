/*
 * Binds the XML text of a file's content kind to a constant. XmlEnumValue, value() and constant
 * name coincide, so fromValue(x) matches valueOf(x).
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * What a domain XML file holds; DEFINITION_ONLY files carry types only.
 */
@XmlType(name = "exportType")
@XmlEnum
public enum ExportType {

    @XmlEnumValue("ALL") ALL("ALL"),
    @XmlEnumValue("SINGLE_PRODUCT") SINGLE_PRODUCT("SINGLE_PRODUCT"),
    @XmlEnumValue("DEFINITION_ONLY") DEFINITION_ONLY("DEFINITION_ONLY");

    private final String value;

    ExportType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Case-sensitive lookup over the three constants; unknown text, e.g. "all", throws
     * IllegalArgumentException.
     */
    public static ExportType fromValue(String value) {
        for (ExportType constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
