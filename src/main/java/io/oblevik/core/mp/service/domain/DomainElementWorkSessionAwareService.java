package io.oblevik.core.mp.service.domain;

import io.oblevik.core.mp.api.dto.domain.DomainElementDto;

import java.util.List;
import java.util.Map;

/**
 * Element lookups keyed by a work session id, covering all region versions.
 */
public interface DomainElementWorkSessionAwareService {
    List<DomainElementDto> getAllElementsInAllVersions(int workSessionId);

    List<DomainElementDto> getAllElementsInAllVersionsWithoutUnassigned(int workSessionId, Integer parentId, String elementCode, Map<String, Integer> typeCounters);

    List<DomainElementDto> findAllChildElements(Integer parentId);
}
