/*
 * Exposes the collected bindings as a Spring SqlParameterSource for named-parameter JDBC
 * statements.
 */
package io.oblevik.core.mp.dao.util.binder;

import java.util.Map;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class JdbcBinder extends Binder {

    /**
     * Builds a fresh source on each call and logs each entry at trace level as it is copied.
     */
    public SqlParameterSource bind() {
        MapSqlParameterSource mapping = new MapSqlParameterSource();
        for (Map.Entry<String, Object> e : binding.entrySet()) {
            log.trace("binding: {} = {}", e.getKey(), e.getValue());
            mapping.addValue( e.getKey(), e.getValue());
        }
        return mapping;
    }

}
