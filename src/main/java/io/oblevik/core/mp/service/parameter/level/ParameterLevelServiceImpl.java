/*
 * Fills parameter DTOs with their input and output levels. It gathers the ids of the given
 * parameters in list order, loads the levels for all of them in one repository call with a fetch
 * size of 200, and then gives each parameter the levels stored under its id. The DTOs passed in
 * are changed in place and nothing is returned.
 */
package io.oblevik.core.mp.service.parameter.level;

import com.google.common.collect.Multimap;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterLevelDto;
import io.oblevik.core.mp.dao.parameter.level.ParameterLevelRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ParameterLevelServiceImpl implements ParameterLevelService {

    /**
     * Amount of entries to be fetched from DB.
     */
    private static final int FETCH_SIZE = 200;

    private final ParameterLevelRepository parameterLevelRepository;

    @Autowired
    public ParameterLevelServiceImpl(final ParameterLevelRepository parameterLevelRepository) {
        this.parameterLevelRepository = parameterLevelRepository;
    }

    /**
     * Populates {@code parametersList} with split inputs/outputs.
     *
     * @param parametersList list of parameters to fill levels with.
     */
    @Override
    public void populateParametersLevels(final List<ParameterDto> parametersList) {
        final List<Integer> parametersIds = buildParametersIdsList(parametersList);

        log.debug("populating levels in parameters:{}", Arrays.toString(parametersIds.toArray()));
        final Multimap<Integer, ParameterLevelDto> multiMap =
                parameterLevelRepository.getLevels(parametersIds, FETCH_SIZE);

        for (ParameterDto parameter : parametersList) {
            // Guava's Multimap.get returns an empty collection for an absent key, so a parameter
            // without levels is left unchanged; duplicate parameters in the list each receive the
            // same levels.
            for (ParameterLevelDto level : multiMap.get(parameter.getId())) {
                // The two type checks are separate, so a level that is neither an input nor an
                // output level is skipped.
                if (level instanceof InputLevelDto) {
                    parameter.addInputLevel((InputLevelDto) level);
                }
                if (level instanceof OutputLevelDto) {
                    parameter.addOutputLevel((OutputLevelDto) level);
                }
            }
        }
    }
    private List<Integer> buildParametersIdsList(final List<ParameterDto> parametersList) {
        final List<Integer> parametersIds = new ArrayList<>(parametersList.size());
        for (final ParameterDto parameterDto : parametersList) {
            parametersIds.add(parameterDto.getId());
        }
        return parametersIds;
    }
}
