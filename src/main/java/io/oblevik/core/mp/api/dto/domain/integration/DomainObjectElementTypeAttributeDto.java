/*
 * Describes one attribute that an element's type defines, kept in final fields; objectId is the
 * key DomainObjectTreeDto.addTypeAttributes uses to pick the owning element.
 */
package io.oblevik.core.mp.api.dto.domain.integration;

import io.oblevik.core.domain.objects.DomainObjectTypeAttributeValueType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DomainObjectElementTypeAttributeDto {

    private final Integer id;

    private final int typeAttributeId;

    private final int objectId;

    private final String code;

    private final String description;

    private final String refName;

    private final DomainObjectTypeAttributeValueType refType;

}
