package io.oblevik.core.mapper;

import io.oblevik.core.domain.objects.DomainTypeAttribute;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto;

/**
 * Kept a plain interface: its implementation is written out, so no processor may generate one.
 */
public interface DomainTypeAttributeMapper {

    DomainTypeAttribute toEntity(DomainTypeAttributeDto dto);
}
