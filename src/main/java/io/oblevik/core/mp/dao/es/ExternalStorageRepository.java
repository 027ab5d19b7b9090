/*
 * Combines Spring Data CRUD on ExternalStorage with the hand-written custom JDBC operations.
 */
package io.oblevik.core.mp.dao.es;

import io.oblevik.core.domain.mp.ExternalStorage;

import org.springframework.data.repository.CrudRepository;

public interface ExternalStorageRepository extends CrudRepository<ExternalStorage, Integer>, ExternalStorageCustom {
}
