package io.oblevik.runtime.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A collection (DomainTypeCollection) of a domain type. For the virtual root object, a
 * collection without id whose children are the root collections.
 */
@Getter
public class DomainObjectTypeImpl implements DomainObjectType {

    private final Integer id;
    private final String code;
    private final String name;
    private final String collectionType;
    private final boolean multiple;
    private final List<DomainObjectType> childrenTypes = new ArrayList<>();

    public DomainObjectTypeImpl(Integer id, String code, String name, String collectionType, boolean multiple) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.collectionType = collectionType;
        this.multiple = multiple;
    }

    public void addChildType(DomainObjectType childType) {
        childrenTypes.add(childType);
    }

    @Override
    public String toString() {
        return "DomainObjectType[" + code + ", type=" + collectionType + ", id=" + id + "]";
    }
}
