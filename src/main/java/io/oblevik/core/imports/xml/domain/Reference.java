/*
 * Link to another element, bound from XML fields in propOrder sequence.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;
import lombok.Getter;
import lombok.Setter;

/**
 * A reference to another element, by path "/coll[CODE]/coll2[CODE2]/".
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "reference", propOrder = {"path", "collectionCode", "collectionTypeCode"})
public class Reference {

    // Each segment pairs a collection code with an element code, e.g. "/covers[FIRE]/".
    private String path;
    private String collectionCode;
    private String collectionTypeCode;
}
