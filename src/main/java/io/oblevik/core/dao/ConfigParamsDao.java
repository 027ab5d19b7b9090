/*
 * Spring Data repository for ConfigParams whose finder query is derived from its name.
 */
package io.oblevik.core.dao;

import io.oblevik.core.domain.ConfigParams;

import org.springframework.data.repository.CrudRepository;

public interface ConfigParamsDao extends CrudRepository<ConfigParams, Integer> {
    ConfigParams findByAreaAndParamCode(String area, String paramCode);
}
