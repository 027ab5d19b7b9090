/*
 * Reads the externalstorage table with plain JDBC: a capped LIKE search returning matching ids as
 * "@id" references, the same form cells hold after external writes, and a batched lookup from ids
 * to stored values. findValues runs the lookup action over the ids in chunks and then collects the
 * map the action filled.
 */
package io.oblevik.core.mp.dao.es;

import io.oblevik.core.mp.dao.es.buffer.BufferFindExternalEntriesAction;
import io.oblevik.core.mp.dao.query.ExternalStorageQueryBuilder;
import io.oblevik.core.mp.dao.util.binder.JdbcBinder;
import io.oblevik.core.mp.dao.util.buffer.SimpleBufferStatementExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ExternalStorageSearchDao {

    // batch size for values lookup
    private static final int VALUE_BATCH_SIZE = 200;

    private final DataSource dataSource;
    private final JdbcTemplate jdbcTemplate;
    private final ExternalStorageQueryBuilder storageQueryBuilder;

    @Autowired
    public ExternalStorageSearchDao(@Qualifier("dataSource") DataSource dataSource,
                                    ExternalStorageQueryBuilder storageQueryBuilder) {
        this.dataSource = dataSource;
        // Shared template without a row cap, used by findValues; capped searches build their own.
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.storageQueryBuilder = storageQueryBuilder;
    }

    public List<String> findReferencesByValueLike(String searchValue, int limit) {
        JdbcBinder binder = new JdbcBinder();
        binder.setLike("searchValue", searchValue);

        List<String> references = new ArrayList<>();

        // sanity limit: prevent the query from returning more than LIMIT rows.
        limitedTemplate(limit)
                .query(storageQueryBuilder.findIdsByValueLikeSqlStatement(), binder.bind(), rs -> {
                    // Results take the "@id" form, e.g. id 42 becomes "@42".
                    references.add("@" + rs.getInt("id"));
                });

        // The row cap hides whether more rows existed, so a full result is reported as possibly
        // truncated; with limit 100 and exactly 100 matches the warning fires too.
        if (references.size() >= limit) {
            log.warn("external storage matches reached the limit of {}, matrix cells above that limit are not searched for phrase:{}", limit, searchValue);
        }

        log.debug("found {} external storage references for phrase:{}", references.size(), searchValue);
        return references;
    }

    public Map<Integer, String> findValues(Collection<Integer> externalIds) {
        BufferFindExternalEntriesAction action = new BufferFindExternalEntriesAction(storageQueryBuilder, jdbcTemplate);
        new SimpleBufferStatementExecutor<Integer>(VALUE_BATCH_SIZE).doBufferAction(externalIds, action);
        // The action accumulates results across all chunks, so its map is read only after
        // doBufferAction returns.
        return action.getValues();
    }

    private NamedParameterJdbcTemplate limitedTemplate(int limit) {
        // template that caps the number of returned rows via int maxRows
        JdbcTemplate limitedJdbcTemplate = new JdbcTemplate(dataSource);
        limitedJdbcTemplate.setMaxRows(limit);
        return new NamedParameterJdbcTemplate(limitedJdbcTemplate);
    }

}
