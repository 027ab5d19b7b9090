package io.oblevik.core.mp.service.domain;

import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;

import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * Finds the families an element belongs to within a profile and builds their full path.
 */
public interface DomainReferenceService {

    /**
     * Provides families of the element
     * @param element short element
     * @param profileCode to filter possible families
     */
    List<DomainReferenceDto> findReferencesOf(@NotNull DomainElementBasicDto element, String profileCode);

    /**
     * Provides full path of family of element
     * @param reference short element with families list
     */
    String getFullReferencePath(@NotNull DomainReferenceDto reference);

}
