/*
 * Saves call-stack reports as table rows, with the summary serialised to JSON and ids handed out
 * from memory. The highest stored id is read on first use and read again after a failed insert.
 * save is synchronized, so within one instance a single thread at a time uses nextId and lastId.
 */
package io.oblevik.runtime.diagnostic.callstack;

import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.dao.util.JdbcExecutor;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.sql.DialectRegistry;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;
import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Writes call-stack reports to table DIAGNOSTIC_CALL_STACK_REPORT. The table has no id
 * generator: ids continue from the highest stored id, and the summary is stored as JSON.
 */
@Slf4j
public class DiagnosticCallStackReportDao {

    private static final String MAX_ID = "select max(id) from @diagnostic_call_stack_report";
    private static final String INSERT = "insert into @diagnostic_call_stack_report (id, element_name, element_type, "
            + "create_date, instance_id, total_duration_nanos, summary_json) values (?, ?, ?, ?, ?, ?, ?)";

    private final JdbcExecutor jdbc;
    private final ObjectMapper objectMapper = JsonMapper.builder().build();
    /**
     * Last id handed out; -1 until the table's maximum id has been read.
     */
    private long lastId = -1;

    public DiagnosticCallStackReportDao(DataSource dataSource, ConnectionInterceptor interceptor) {
        this.jdbc = new JdbcExecutor(dataSource, interceptor);
    }

    /**
     * Inserts the report and returns its new id. A missing create date is set to now.
     */
    public synchronized long save(DiagnosticCallStackReport report) {
        if (report.getCreateDate() == null) {
            report.setCreateDate(LocalDateTime.now());
        }
        String json = toJson(report);
        String sql = DialectRegistry.getDialectTemplate().parse(INSERT);
        // First use reads the table's maximum id. Later calls only increment the value held in
        // memory.
        long id = nextId(false);
        try {
            insert(sql, id, report, json);
        } catch (OblevikRuntimeException e) {
            // another writer may have taken the id: read the highest id again and retry once
            id = nextId(true);
            // A second failure propagates to the caller unchanged.
            insert(sql, id, report, json);
        }
        log.debug("saved call stack report id={}, element={}", id, report.getElementName());
        return id;
    }

    private void insert(String sql, long id, DiagnosticCallStackReport report, String json) {
        // The element type is stored by its enum name, or null. The create date is never null
        // here, because save fills it in beforehand.
        jdbc.update(sql, id, report.getElementName(),
                report.getElementType() == null ? null : report.getElementType().name(),
                Timestamp.valueOf(report.getCreateDate()), report.getInstanceId(), report.getTotalDurationNanos(), json);
    }

    /**
     * Example: table max 41 gives lastId 41 and returns 42; the next calls return 43 and 44
     * without a query. On reload, Math.max keeps lastId from going backwards when the table holds
     * lower ids. On an empty table, max(id) is SQL NULL, which getLong reads as 0.
     */
    private long nextId(boolean reload) {
        if (lastId < 0 || reload) {
            List<Long> max = jdbc.query(DialectRegistry.getDialectTemplate().parse(MAX_ID), rs -> rs.getLong(1));
            lastId = Math.max(lastId, max.isEmpty() ? 0 : max.get(0));
        }
        return ++lastId;
    }

    private String toJson(DiagnosticCallStackReport report) {
        try {
            // Only the summary is serialised; the other fields get their own columns. Jackson
            // errors are wrapped with the element name.
            return objectMapper.writeValueAsString(report.getSummary());
        } catch (JacksonException e) {
            throw new OblevikRuntimeException("could not write call stack summary of " + report.getElementName(), e);
        }
    }
}
