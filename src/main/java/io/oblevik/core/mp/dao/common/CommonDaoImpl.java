/*
 * Implements the generic data access on one container-injected EntityManager, writing JPQL from
 * each entity class's simple name. The varargs finder turns name/value pairs into a sorted map and
 * hands it to the map finder, which builds the where clause and binds each value as a named
 * parameter.
 */
package io.oblevik.core.mp.dao.common;

import io.oblevik.core.domain.mp.Tag;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CommonDaoImpl implements CommonDao {
    private static final String FROM_QUERY_SYNTAX = "from ";

    @PersistenceContext
    private EntityManager entityManger;

    @Override
    public <T> void persist(T entity) {
        entityManger.persist(entity);
    }

    @Override
    @Transactional
    public void persistTx(Object... entities) {
        for (Object e : entities) {
            entityManger.persist(e);
        }
    }

    @Override
    @Transactional
    public <T> void merge(T entity) {
        this.entityManger.merge(entity);
    }

    @Override
    @Transactional
    public <T> T findOne(Class<T> entityClass, int id) {
        return this.entityManger.find(entityClass, id);
    }

    @Override
    public <T> List<T> findAll(Class<T> entityClass) {
        return entityManger.createQuery(FROM_QUERY_SYNTAX + entityClass.getSimpleName(), entityClass).getResultList();
    }

    @Override
    public <T> List<T> findAll(Class<T> entityClass, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        // The 1=1 lets every condition start with "and", and an empty map returns all rows;
        // {"owner.id": 5} on class Item gives "from Item where 1=1 and owner.id=:owner_id ".
        sb.append(FROM_QUERY_SYNTAX).append(entityClass.getSimpleName()).append(" where 1=1 ");
        for (String property : params.keySet()) {
            sb.append("and ").append(property).append("=:").append(mask(property)).append(' ');
        }

        TypedQuery<T> q = entityManger.createQuery(sb.toString(), entityClass);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String property = entry.getKey();
            Object value = entry.getValue();
            q.setParameter(mask(property), value);
        }

        return q.getResultList();
    }

    @Override
    public <T> List<T> findAll(Class<T> entityClass, Object... params) {
        // Reads alternating names and values: ("name", "x", "age", 3) gives {age=3, name=x}; a
        // repeated name keeps its last value, and an odd count fails on params[i + 1].
        Map<String, Object> map = new TreeMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(String.valueOf(params[i]), params[i + 1]);
        }
        return findAll(entityClass, map);
    }

    @Override
    public List<Tag> findAllTags() {
        return entityManger.createQuery("from Category", Tag.class).getResultList();
    }

    @Override
    public void flush() {
        this.entityManger.flush();
    }

    @Override
    @Transactional
    public void doInTransaction(Runnable consumer) {
        consumer.run();
    }

    /**
     * Named parameters cannot contain dots, so owner.id is bound as owner_id.
     */
    private static String mask(String propertyName) {
        return propertyName.replace('.', '_');
    }
}
