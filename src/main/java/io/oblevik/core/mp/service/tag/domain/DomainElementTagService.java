/*
 * Contract for checking read and write rights on domain elements by element ids, by a list of
 * their tags, or by a whole element DTO.
 */
package io.oblevik.core.mp.service.tag.domain;

import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;

import java.util.List;

public interface DomainElementTagService {

    boolean hasWriteAccessByIds(List<Integer> deIds);

    boolean hasReadAccess(List<Integer> deIds);

    boolean hasWriteAccess(List<TagDto> deTags);

    boolean hasReadAccess(DomainElementDto domainElementDto);
}
