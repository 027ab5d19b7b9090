/*
 * Custom fragment implemented over plain JDBC by ParameterLevelRepositoryImpl; both methods return
 * levels grouped under their parameter id, with several levels per key.
 */
package io.oblevik.core.mp.dao.parameter.level;

import com.google.common.collect.Multimap;

import io.oblevik.core.mp.api.dto.ParameterLevelDto;

import java.util.List;

/**
 * Allows efficient loading of parameter levels.
 */
public interface ParameterLevelCustom {

    Multimap<Integer, ParameterLevelDto> getLevels(List<Integer> parametersIds, int batchSize);

    Multimap<Integer, ParameterLevelDto> getAllLevels();
}
