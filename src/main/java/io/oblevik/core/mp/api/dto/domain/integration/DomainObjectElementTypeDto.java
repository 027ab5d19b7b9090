/*
 * Names a type for one element; objectId tells DomainObjectTreeDto.addTypes which element receives
 * it.
 */
package io.oblevik.core.mp.api.dto.domain.integration;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DomainObjectElementTypeDto {

    private final Integer id;

    private final String name;

    private final Integer objectId;

}
