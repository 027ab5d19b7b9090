/*
 * Deletes a batch of external-storage entries by id. flushBuffer asks the query builder for a
 * delete statement sized to the number of ids, then runs it through JdbcTemplate with the ids as
 * positional parameters and logs how many rows were removed.
 */
package io.oblevik.core.mp.dao.es.buffer;

import io.oblevik.core.mp.dao.query.ExternalStorageQueryBuilder;
import io.oblevik.core.mp.dao.util.buffer.FlushBufferAction;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class BufferDeleteExternalEntriesAction implements FlushBufferAction<Integer> {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private ExternalStorageQueryBuilder storageQueryBuilder;
    private JdbcTemplate jdbcTemplate;

    public BufferDeleteExternalEntriesAction(ExternalStorageQueryBuilder storageQueryBuilder, JdbcTemplate template) {
        this.storageQueryBuilder = storageQueryBuilder;
        this.jdbcTemplate = template;
    }

    @Override
    public void flushBuffer(Collection<Integer> externalIds) {
        // An empty batch returns at once, so no statement with zero ids is ever built or sent to
        // the database.
        if (externalIds.isEmpty()) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("flushing external storage buffer, ids to remove:{}",externalIds.toArray());
        }
        // The statement is built for exactly size() ids, and toArray binds the same ids in the
        // collection's iteration order, so both counts always agree.
        String sql = storageQueryBuilder.deleteByIdSqlStatement(externalIds.size());
        int removedNumber = jdbcTemplate.update(sql,externalIds.toArray());
        log.debug("External storage buffer flushed, removed {} entries",removedNumber);
    }
}
