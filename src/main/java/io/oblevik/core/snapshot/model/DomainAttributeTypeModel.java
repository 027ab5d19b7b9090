/*
 * Package-private immutable value describing an attribute type's name, ordering, group and default
 * reference.
 */
package io.oblevik.core.snapshot.model;

import lombok.Value;

@Value
class DomainAttributeTypeModel {
    String attributeType;
    String name;
    int order;
    int groupOrder;
    String groupName;
    String defaultRefType;
    String defaultRefName;
}
