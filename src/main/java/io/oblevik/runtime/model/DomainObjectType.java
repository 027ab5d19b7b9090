package io.oblevik.runtime.model;

import java.util.List;

/**
 * A collection of the domain model: its code, the code of the type of its elements, and the
 * collections that elements of that type have in turn.
 */
public interface DomainObjectType {

    String getCode();

    String getName();

    String getCollectionType();

    List<DomainObjectType> getChildrenTypes();
}
