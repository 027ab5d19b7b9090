/*
 * Plain CRUD repository for suggested value configurations keyed by an Integer id, with no queries
 * beyond those CrudRepository supplies.
 */
package io.oblevik.core.dao.sandbox.model;

import io.oblevik.core.mp.context.definition.SuggestedValueConfiguration;

import org.springframework.data.repository.CrudRepository;

public interface SuggestedValueConfigurationDao extends CrudRepository<SuggestedValueConfiguration, Integer> {
}
