/*
 * Every method returns a plain list of DomainElementDto. The filtered variant adds a parent id, a
 * region code and a map from region code to version number, while findAllChildElements uses only a
 * parent id.
 */
package io.oblevik.core.mp.service.domain;

import io.oblevik.core.mp.api.dto.domain.DomainElementDto;

import java.util.List;
import java.util.Map;

/**
 * Element lookups keyed by a collection id, covering all region versions.
 */
public interface DomainElementWorkSessionAwareService {
    List<DomainElementDto> getAllElementsInAllVersions(int collectionId);

    List<DomainElementDto> getAllElementsInAllVersionsWithoutUnassigned(int collectionId, Integer parentId, String regionCode, Map<String, Integer> mapOfRegionCodeAndActiveVersion);

    List<DomainElementDto> findAllChildElements(Integer parentId);
}
