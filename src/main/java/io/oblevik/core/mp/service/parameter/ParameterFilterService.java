/*
 * Contract for storing, listing and deleting saved parameter filters, and for renaming the filters
 * stored under a given name.
 */
package io.oblevik.core.mp.service.parameter;

import io.oblevik.core.mp.api.dto.ParameterFilterDto;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;

public interface ParameterFilterService {

    Integer save(ParameterFilterDto dto);

    Collection<ParameterFilterDto> getAllFilters();

    void delete(ParameterFilterDto dto);

    void updateParametrizationPinName(@NotNull String name, @NotNull String newName);
}
