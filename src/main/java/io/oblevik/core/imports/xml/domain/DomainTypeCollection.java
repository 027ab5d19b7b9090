package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;
import lombok.Getter;
import lombok.Setter;

import java.math.BigInteger;

/**
 * A collection of a type; collectionTypeCode is the code of the type of its elements.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "domainTypeCollection", propOrder = {"code", "name", "multiple", "visible", "order", "collectionTypeCode"})
public class DomainTypeCollection {

    private String code;
    private String name;
    private boolean multiple;
    private boolean visible;
    private BigInteger order;
    private String collectionTypeCode;
}
