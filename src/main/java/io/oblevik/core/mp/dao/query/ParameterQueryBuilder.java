/*
 * Supplies the statement that stamps a parameter's last update time and clears its DIGEST, using a
 * dialect template taken from DialectRegistry at construction rather than injected.
 */
package io.oblevik.core.mp.dao.query;

import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import org.springframework.stereotype.Component;

@Component
public class ParameterQueryBuilder {

    private final DialectTemplate dialect;

    public ParameterQueryBuilder() {
        this.dialect = DialectRegistry.getDialectTemplate();
    }

    /**
     * Positional arguments are the last-update value first, then the parameter id.
     */
    public String updateLastUpdateAndNullifySha1JdbcStatement() {
        return dialect.parse("update @PARAMETER set LASTUPDATE = ?, DIGEST = NULL where ID = ?");
    }

}
