/*
 * Flush action for a buffer of parameter entry ids that deletes them all with one JDBC statement.
 * The query builder is asked for a statement sized to the number of ids, and the ids are then
 * bound as positional arguments in collection order.
 */
package io.oblevik.core.mp.dao.parameter.entry;

import io.oblevik.core.mp.dao.query.ParameterEntryQueryBuilder;
import io.oblevik.core.mp.dao.util.buffer.FlushBufferAction;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

class BufferDeleteEntriesAction implements FlushBufferAction<Integer> {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private ParameterEntryQueryBuilder queryBuilder;
    private JdbcTemplate jdbcTemplate;

    BufferDeleteEntriesAction(ParameterEntryQueryBuilder queryBuilder, JdbcTemplate jdbcTemplate) {
        this.queryBuilder = queryBuilder;
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void flushBuffer(Collection<Integer> elements) {
        // Returning early avoids building and running a delete statement with zero placeholders.
        if (elements.isEmpty()) {
            return;
        }
        // The guard means the ids are only converted to an array for logging when debug output is
        // enabled.
        if (log.isDebugEnabled()) {
            log.debug("flushing parameter entry buffer, ids to remove:{}", Arrays.toString(elements.toArray()));
        }
        String sql = queryBuilder.deleteByEntryIdJdbcStatement(elements.size());
        int removedCount = jdbcTemplate.update(sql, elements.toArray());
        if (log.isDebugEnabled()) {
            log.debug("Parameter entry buffer flushed, removed {} entries", removedCount);
        }
    }
}
