/*
 * Collects named query values in the order they are set. It hands them to a JPA Query by name or
 * returns them as a positional array, and subclasses add other ways to bind the same map.
 */
package io.oblevik.core.mp.dao.util.binder;

import jakarta.persistence.Query;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Binder {

    final static Logger log = LoggerFactory.getLogger(Binder.class);

    /**
     * Insertion order is kept, which args relies on; setting a name again replaces its value but
     * keeps its first position.
     */
    Map<String, Object> binding = new LinkedHashMap<>();

    public void set(String parameterName, Object value) {
        binding.put(parameterName, value);
    }

    /**
     * Wraps the value in % for a substring match; a null value becomes the string %null%.
     */
    public void setLike(String parameterName, String value) {
        set(parameterName, "%" + value + "%");
    }

    /* Binds each value in lower case under the name prefix@index. */
    public void setLowercase(String prefix, Set<String> set) {
        // Indexes start at 0 and follow the set's iteration order.
        int i = 0;
        for (String e : set) {
            set(prefix +"@"+ i++, e.toLowerCase());
        }
    }

    public void bind(Query query) {
        for (Map.Entry<String, Object> e : binding.entrySet()) {
            query.setParameter(e.getKey(), e.getValue());
            log.trace("binding: {} = {}", e.getKey(), e.getValue());
        }
    }

    /**
     * Returns the values only, in first-set order, for statements with ? placeholders; the names
     * are dropped.
     */
    public Object[] args() {
        return binding.values().toArray();
    }
}
