/*
 * Holds one node of a domain object tree: id, code, name and parentId are fixed at construction,
 * while the type and both attribute lists are filled in afterwards by DomainObjectTreeDto.
 * parentId is what DomainObjectTreeDto.getChildrenOf matches on to find this node's children.
 */
package io.oblevik.core.mp.api.dto.domain.integration;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Getter
@RequiredArgsConstructor
public class DomainObjectElementDto {

    private final Integer id;

    private final String code;

    private final String name;

    private final Integer parentId;

    /**
     * Left null by the constructor and set later by DomainObjectTreeDto.addTypes, so an element
     * with no matching type keeps a null type.
     */
    @Setter
    private DomainObjectElementTypeDto type;

    /**
     * Starts empty and only grows through addAttribute, so duplicates are kept in arrival order.
     */
    private List<DomainObjectElementAttributeDto> attributes = new ArrayList<>();

    private List<DomainObjectElementTypeAttributeDto> typeAttributes = new ArrayList<>();

    private List<DomainObjectElementDto> children = new ArrayList<>();

    public void addAttribute(DomainObjectElementAttributeDto attr) {
        this.attributes.add(attr);
    }

    public void addTypeAttribute(DomainObjectElementTypeAttributeDto attr) {
        this.typeAttributes.add(attr);
    }

}
