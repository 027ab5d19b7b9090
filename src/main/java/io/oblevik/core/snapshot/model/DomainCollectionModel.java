/*
 * Immutable value for a collection's name, flags, order and type code.
 */
package io.oblevik.core.snapshot.model;

import lombok.Value;

@Value
public class DomainCollectionModel {
    String name;
    boolean multiple;
    boolean visible;
    int order;
    String collectionTypeCode;
}
