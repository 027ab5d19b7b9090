package io.oblevik.core.mp.service.domain;

import io.oblevik.core.imports.xml.domain.DomainElements;
import io.oblevik.core.imports.xml.domain.DomainTypes;

import java.util.List;

/**
 * The second parameter of findAllElements, productId, limits the export to the root element with
 * that id; null exports every root.
 */
public interface DomainExpImpService {

    DomainElements findAllElements(String profile, Integer productId, String currentProfileCode);

    DomainTypes findTypes(String profile);

    List<String> getRegionCodes(String profileCode, String currentProfileCode);

    String getCurrentRootTypeCode(String code, String profileCode);
}
