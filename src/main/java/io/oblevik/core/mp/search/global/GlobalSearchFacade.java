/*
 * Lookups that a global search reads from: parameters, functions and flows (with an
 * all-perspectives flag), context types, context attributes of one context type, domain attributes
 * for a set of codes, and domain elements. Most of these are narrowed by a profile code. It also
 * runs the parameter entry search itself, driven by GlobalSearchCriteria, a matrix search mode and
 * a flag that forces all entries.
 */
package io.oblevik.core.mp.search.global;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterEntryDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextAttributeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.search.global.util.ParameterMatrixSearchMode;
import io.oblevik.core.mp.service.parameter.entry.search.GlobalSearchCriteria;
import io.oblevik.runtime.model.DomainAttribute;

import java.util.Collection;
import java.util.Set;

public interface GlobalSearchFacade {

    Collection<ParameterDto> getAllParams(boolean allPerspectives, String profileCode);

    Collection<FunctionDto> getAllFunctions(boolean allPerspectives, String profileCode);

    Collection<FunctionDto> getAllFlows(boolean allPerspectives, String profileCode);

    Collection<ContextTypeDto> getAllContextTypes(String profileCode);

    Collection<ContextAttributeDto> getAllContextAttributes(int contextTypeId);

    Collection<DomainAttribute> getAllDomainAttributes(Set<String> codes, String profileCode);

    Collection<DomainElementBasicDto> getAllDomainElements(String profileCode);

    Collection<ParameterEntryDto> findParameterEntries(GlobalSearchCriteria globalSearchCriteria, ParameterMatrixSearchMode matrixSearchMode, boolean forceAllEntries);
}
