package io.oblevik.core.mp.service.parameter.level;

import io.oblevik.core.mp.api.dto.ParameterDto;

import java.util.List;

/**
 * Service for fetching a parameters levels and populating in it.
 */
@FunctionalInterface
public interface ParameterLevelService {

    /**
     * Populates {@code parameters} with split inputs/outputs.
     *
     * @param parameters list of parameters to fill levels with.
     */
    void populateParametersLevels(List<ParameterDto> parameters);
}
