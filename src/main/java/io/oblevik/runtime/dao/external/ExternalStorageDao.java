package io.oblevik.runtime.dao.external;

import io.oblevik.runtime.dao.util.ConnectionInterceptor;
import io.oblevik.runtime.dao.util.JdbcExecutor;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.sql.DialectRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads values kept in external storage. A cell of an external output level holds the pointer
 * "@id" to row id of table externalstorage; resolving puts the stored value in its place.
 */
@Slf4j
public class ExternalStorageDao {

    private static final String POINTER = "@";
    private static final int BATCH = 500;

    private final JdbcExecutor jdbc;
    private final MpHelper helper = new MpHelper();

    public ExternalStorageDao(DataSource dataSource, ConnectionInterceptor interceptor) {
        this.jdbc = new JdbcExecutor(dataSource, interceptor);
    }

    /**
     * Replaces, in every row, the pointer in cell levelIndex by the stored value, editing the
     * rows' level arrays in place. Cells that hold no pointer are left as they are; a pointer to a
     * missing row becomes null.
     */
    public void resolveExternalLevel(Collection<? extends ParameterEntry> rows, int levelIndex) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (ParameterEntry row : rows) {
            Integer id = pointerId(row.getLevels(), levelIndex);
            if (id != null) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        Map<Integer, String> values = readValues(new ArrayList<>(ids));
        for (ParameterEntry row : rows) {
            String[] levels = row.getLevels();
            Integer id = pointerId(levels, levelIndex);
            if (id != null) {
                if (!values.containsKey(id)) {
                    log.warn("external storage row {} not found, cell {} set to null", id, levelIndex);
                }
                levels[levelIndex] = values.get(id);
            }
        }
    }

    private Map<Integer, String> readValues(List<Integer> ids) {
        Map<Integer, String> values = new HashMap<>();
        for (int from = 0; from < ids.size(); from += BATCH) {
            List<Integer> batch = ids.subList(from, Math.min(from + BATCH, ids.size()));
            String sql = DialectRegistry.getDialectTemplate()
                    .parse("select id, value from @externalstorage where id in (" + helper.createInListPattern(batch.size()) + ")");
            jdbc.query(sql, rs -> values.put(rs.getInt("id"), rs.getString("value")), batch.toArray());
        }
        return values;
    }

    private static Integer pointerId(String[] levels, int levelIndex) {
        if (levels == null || levelIndex < 0 || levelIndex >= levels.length) {
            return null;
        }
        String cell = levels[levelIndex];
        if (cell == null || cell.length() < 2 || !cell.startsWith(POINTER)) {
            return null;
        }
        for (int i = 1; i < cell.length(); i++) {
            if (!Character.isDigit(cell.charAt(i))) {
                return null;
            }
        }
        try {
            return Integer.valueOf(cell.substring(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
