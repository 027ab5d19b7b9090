/*
 * Immutable value locating an element by codes and path, with its tag names.
 */
package io.oblevik.core.snapshot.model;

import java.util.List;

import lombok.Value;

@Value
public class DomainElementRefModel {
    String collectionCode;
    String collectionTypeCode;
    String elementCode;
    String path;
    List<String> tagsName;
}
