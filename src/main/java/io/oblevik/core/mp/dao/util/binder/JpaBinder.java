/*
 * Binds the collected values to a JPA query by name.
 */
package io.oblevik.core.mp.dao.util.binder;

import jakarta.persistence.Query;

import java.util.Map;

public class JpaBinder extends Binder {

    /**
     * Behaves like the inherited method: each entry is set by name, then logged at trace level.
     */
    @Override
    public void bind(Query query) {
        for (Map.Entry<String, Object> e : binding.entrySet()) {
            query.setParameter(e.getKey(), e.getValue());
            log.trace("binding: {} = {}", e.getKey(), e.getValue());
        }
    }
}
