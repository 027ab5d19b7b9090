package io.oblevik.core.mp.service.domain;

import io.oblevik.core.imports.xml.domain.DomainElements;
import io.oblevik.core.imports.xml.domain.DomainTypes;

import java.util.List;

/**
 * The implementation names the second parameter of findAllElements productId, not regionId.
 */
public interface DomainExpImpService {

    DomainElements findAllElements(String profile, Integer regionId, String currentProfileCode);

    DomainTypes findTypes(String profile);

    List<String> getRegionCodes(String profileCode, String currentProfileCode);

    String getCurrentRootTypeCode(String code, String profileCode);
}
