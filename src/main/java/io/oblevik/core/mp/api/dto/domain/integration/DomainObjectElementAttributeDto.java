/*
 * Holds one attribute of a domain object element in final fields;
 * DomainObjectTreeDto.addAttributes uses domainObjectId to find the element that owns it.
 */
package io.oblevik.core.mp.api.dto.domain.integration;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DomainObjectElementAttributeDto {

    private final Integer id;

    private final String code;

    private final String type;

    private final String value;

    private final String name;

    private final Integer domainObjectId;

}
