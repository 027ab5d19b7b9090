/*
 * Stores parameter cell values in the externalstorage table through JDBC and replaces the cells
 * with "@id" references. writeExternalValues walks each entry's output levels, draws a sequence id
 * for each external one and queues an ExternalRequest; flushWriteBuffer batch-inserts the queued
 * values and only then rewrites the cells. Deletion is chunked through
 * SimpleBufferStatementExecutor, and both insert statements pass through the dialect template
 * first.
 */
package io.oblevik.core.mp.dao.es;

import io.oblevik.core.domain.mp.ExternalStorage;
import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.dao.es.buffer.BufferDeleteExternalEntriesAction;
import io.oblevik.core.mp.dao.query.ExternalStorageQueryBuilder;
import io.oblevik.core.mp.dao.util.buffer.SimpleBufferStatementExecutor;
import io.oblevik.core.mp.idgenerator.SequenceStyleGenerator;
import io.oblevik.core.mp.idgenerator.SequenceStyleGenerators;
import io.oblevik.core.mp.idgenerator.Sequences;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ExternalStorageRepositoryImpl extends JdbcDaoSupport implements ExternalStorageCustom {

    /**
     * The buffer is flushed once this many requests are queued; the check runs per entry, so a
     * batch can exceed it by one entry's external levels.
     */
    private static final int ES_BUFFER_SIZE = 200;

    private SequenceStyleGenerator externalStorageSequenceStyleGenerator;
    private ExternalStorageQueryBuilder storageQueryBuilder;
    private DialectTemplate dialectTemplate;

    @Autowired
    public ExternalStorageRepositoryImpl(@Qualifier("dataSource") DataSource dataSource,
                                         ExternalStorageQueryBuilder storageQueryBuilder,
                                         DialectTemplate dialectTemplate) {
        this.setDataSource(dataSource);
        this.storageQueryBuilder = storageQueryBuilder;
        this.dialectTemplate = dialectTemplate;
    }

    @Autowired
    void setSequenceStyleGenerator(SequenceStyleGenerators idGenerator) {
        // Ids come from the EXTERNAL_STORAGE sequence, used both for batch writes and single
        // persists.
        this.externalStorageSequenceStyleGenerator = idGenerator.get(Sequences.EXTERNAL_STORAGE);
    }

    @Override
    public void writeExternalValues(ParameterDto def, Collection<ParameterEntry> entries) {
        List<ExternalRequest> buffer = new ArrayList<>();
        for (ParameterEntry entry : entries) {
            // Output level values follow the input level values in the row, so the first output
            // level sits at index getInputLevelCount(); with 2 inputs, outputs [plain, external,
            // external] and a row of length 4, indexes 2 and 3 are visited, only 3 gets an id, and
            // index 4 stops the loop.
            int levelIx = def.getInputLevelCount();
            for (OutputLevelDto level : def.getOutputLevels()) {
                if (levelIx >= entry.getLevelValues().length) {
                    break;
                }
                if (level.isExternal()) {
                    int externalId = externalStorageSequenceStyleGenerator.next();
                    buffer.add(new ExternalRequest(entry.getLevelValues(), levelIx, externalId));
                }
                levelIx += 1;
            }
            if (buffer.size() >= ES_BUFFER_SIZE) {
                flushWriteBuffer(buffer);
            }
        }
        // Writes whatever is left after the last entry.
        flushWriteBuffer(buffer);

    }

    void flushWriteBuffer(final List<ExternalRequest> buffer) {
        if (buffer.isEmpty()) {
            return;
        }
        // The insert reads each cell before setValuePointer overwrites it, so this order must
        // stay; reversed, the table would receive "@id" strings.
        getJdbcTemplate().batchUpdate(parse("insert into externalstorage (id, value) values (?, ?)"),
                new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        ExternalRequest request = buffer.get(i);
                        ps.setInt(1, request.getExternalId());
                        ps.setString(2, request.getValue());
                    }

                    @Override
                    public int getBatchSize() {
                        return buffer.size();
                    }
                });

        for (ExternalRequest request : buffer) {
            request.setValuePointer();
        }
        log.debug("flushed external storage buffer, size={}", buffer.size());
        // Clearing the caller's list lets writeExternalValues keep filling it without re-inserting
        // flushed requests.
        buffer.clear();
    }

    @Override
    public void delete(Collection<Integer> externalIds) {
        new SimpleBufferStatementExecutor<Integer>(ES_BUFFER_SIZE)
                .doBufferAction(
                        externalIds,
                        new BufferDeleteExternalEntriesAction(storageQueryBuilder, getJdbcTemplate()));
    }

    @Override
    public void persist(ExternalStorage externalStorage) {
        Objects.requireNonNull(externalStorage, "externalStorage object cannot be null");
        // The new id is set on the passed object, so the caller sees the id used for the row.
        int externalId = externalStorageSequenceStyleGenerator.next();
        externalStorage.setId(externalId);
        getJdbcTemplate().update(parse("insert into externalstorage (id, value) values (?, ?)"), ps -> {
            ps.setInt(1, externalStorage.getId());
            ps.setString(2, externalStorage.getValue());
        });
    }

    private String parse(String sql) {
        return this.dialectTemplate.parse(sql);
    }

}
