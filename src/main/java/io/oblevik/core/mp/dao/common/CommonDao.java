/*
 * Declares generic JPA-style data access: persisting, merging and looking up entities by class, by
 * id or by equality on named properties, plus listing tags, flushing and running code inside a
 * transaction.
 */
package io.oblevik.core.mp.dao.common;

import io.oblevik.core.domain.mp.Tag;

import java.util.List;
import java.util.Map;

public interface CommonDao {
    <T> void persist(T entity);

    void persistTx(Object... entities);

    <T> void merge(T entity);

    <T> T findOne(Class<T> entityClass, int id);

    <T> List<T> findAll(Class<T> entityClass);

    <T> List<T> findAll(Class<T> entityClass, Map<String, Object> params);

    <T> List<T> findAll(Class<T> entityClass, Object... params);

    List<Tag> findAllTags();

    void flush();

    void doInTransaction(Runnable consumer);
}
