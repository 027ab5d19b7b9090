/*
 * Spring Data CRUD repository for WorkSessionData, keyed by an Integer id.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.objects.WorkSessionData;

import org.springframework.data.repository.CrudRepository;

public interface WorkSessionDataDao extends CrudRepository<WorkSessionData, Integer> {
}
