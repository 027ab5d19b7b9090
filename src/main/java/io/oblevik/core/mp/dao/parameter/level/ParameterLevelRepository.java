package io.oblevik.core.mp.dao.parameter.level;

import io.oblevik.core.domain.mp.ParameterLevel;

import org.springframework.data.repository.CrudRepository;

/**
 * Spring Data merges in ParameterLevelRepositoryImpl by its Impl suffix, which provides the
 * ParameterLevelCustom methods.
 */
public interface ParameterLevelRepository extends CrudRepository<ParameterLevel, Integer>, ParameterLevelCustom {
    // no more methods, extend from custom implementations
}
