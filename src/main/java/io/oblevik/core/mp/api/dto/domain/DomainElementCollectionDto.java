/*
 * Tree element for a collection that also stores its child count, passing true as the last
 * superclass argument exactly when that count is above zero.
 */
package io.oblevik.core.mp.api.dto.domain;

import lombok.Getter;

@Getter
public class DomainElementCollectionDto extends DomainTreeElementDto {

    private final int howManyChildren;

    public DomainElementCollectionDto(final int id, final String code, final String name, final boolean visible, final boolean multiple, final String collectionCode,
            final String collectionParentTypeCode, final boolean isCollection, final int howManyChildren) {
        super(id, code, name, visible, multiple, collectionCode, collectionParentTypeCode, isCollection, howManyChildren > 0);
        this.howManyChildren = howManyChildren;
    }

    /**
     * Narrows the return type so chained calls keep the collection type; it mutates and returns
     * this instance.
     */
    @Override
    public DomainElementCollectionDto withOrder(final int order) {
        this.order = order;
        return this;
    }
}
