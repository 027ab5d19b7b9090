/*
 * Looks up a batch of external-storage entries by id and collects the results. flushBuffer builds
 * a select statement sized to the number of ids, runs it with the ids as positional parameters,
 * and stores each row's integer first column and string second column into the values map, which
 * callers read through its getter.
 */
package io.oblevik.core.mp.dao.es.buffer;

import io.oblevik.core.mp.dao.query.ExternalStorageQueryBuilder;
import io.oblevik.core.mp.dao.util.buffer.FlushBufferAction;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

@Slf4j
public class BufferFindExternalEntriesAction implements FlushBufferAction<Integer> {

    /**
     * Results pile up across every flushBuffer call on this instance and are never cleared here; a
     * repeated id overwrites the earlier value.
     */
    @Getter
    private Map<Integer,String> values = new HashMap<>();

    private ExternalStorageQueryBuilder storageQueryBuilder;
    private JdbcTemplate jdbcTemplate;

    public BufferFindExternalEntriesAction(ExternalStorageQueryBuilder storageQueryBuilder, JdbcTemplate jdbcTemplate) {
        this.storageQueryBuilder = storageQueryBuilder;
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void flushBuffer(Collection<Integer> externalIds) {
        // An empty batch skips the query entirely and leaves values unchanged.
        if (externalIds.isEmpty()) {
            return;
        }
        log.debug("flushing external storage find entries buffer, ids to find:{}",externalIds);
        String sql = storageQueryBuilder.findIdsAndValuesSqlStatement(externalIds.size());
        // The cast selects the JdbcTemplate overload that calls back once per row; without it the
        // lambda would be ambiguous between the RowMapper, ResultSetExtractor and
        // RowCallbackHandler overloads.
        jdbcTemplate.query(sql,(RowCallbackHandler) (resultSet -> values.put(resultSet.getInt(1),resultSet.getString(2))),externalIds.toArray());
        log.debug("flushed external storage find entries buffer finished");
    }
}
