/*
 * Describes one node of a domain tree: visibility, multiplicity, collection codes, whether the
 * node is a collection or has children, and a display order that can still be changed. The full
 * constructor passes the code to the parent and sets the inherited id and name. The short
 * constructor marks the node as a collection with children. withOrder sets the order and returns
 * the same instance, so it can be chained after construction.
 */
package io.oblevik.core.mp.api.dto.domain;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class DomainTreeElementDto extends AbstractCommonDto {

    private final boolean visible;

    private final boolean multiple;

    private final String collectionCode;

    private final String collectionParentTypeCode;

    private final boolean collection;

    private final boolean hasChildren;

    protected int order;

    public DomainTreeElementDto(int id, String code, String name, boolean visible,
                                boolean multiple, String collectionCode,
                                String collectionParentTypeCode, boolean isCollection, boolean withChildren) {
        super(code);
        this.id = id;
        this.name = name;
        this.visible = visible;
        this.multiple = multiple;
        this.collectionCode = collectionCode;
        this.collectionParentTypeCode = collectionParentTypeCode;
        this.collection = isCollection;
        this.hasChildren = withChildren;
    }

    public DomainTreeElementDto(int id, String code, String name, boolean visible,
                                boolean multiple, String collectionCode,
                                String collectionParentTypeCode) {
        // isCollection and withChildren both default to true here, while the reference subclass
        // passes false for both.
        this(id, code, name, visible, multiple, collectionCode, collectionParentTypeCode, true, true);
    }

    public DomainTreeElementDto withOrder(int order) {
        this.order = order;
        return this;
    }

}
