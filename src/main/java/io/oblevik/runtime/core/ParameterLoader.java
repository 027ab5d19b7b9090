/*
 * Turns a uid into a PreparedParameter. Candidate rows for the code, heads plus the working rows
 * of the uid's session, are narrowed to one by session, effective version, uid version or
 * effective date; a master named by the uid's mid may supply the matrix, linked matrix id, refresh
 * period and, when the chosen row has none, the levels. Input levels are built before outputs, and
 * the matrix comes either from the eight stored level columns, with external output cells resolved
 * through the external storage DAO, or from an external source query. Every lookup goes to the
 * database; caching is left to the caller.
 */
package io.oblevik.runtime.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import io.oblevik.runtime.core.datasource.JdbcAccess;
import io.oblevik.runtime.core.versioninterceptor.EffectiveSetup;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionResolver;
import io.oblevik.runtime.core.versioninterceptor.RegionVersionRow;
import io.oblevik.runtime.dao.external.ExternalStorageDao;
import io.oblevik.runtime.evict.IntervalParser;
import io.oblevik.runtime.engine.core.matcher.Matchers;
import io.oblevik.runtime.engine.core.parameter.MatchMode;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Reads a parameter's definition, levels and matrix from the tables Hibernate creates for the core
 * entities (Parameter, parameterlevel, ParameterEntry, RegionVersion, Region).
 */
@Slf4j
@RequiredArgsConstructor
public class ParameterLoader {

    /**
     * ParameterEntry has exactly eight level columns; a parameter with more levels packs the rest
     * into the eighth.
     */
    static final int STORED_LEVELS = 8;
    static final String HIGHER_LEVEL_SEPARATOR = "#col#";
    /**
     * A cell starting with this marker in an external output level points to external storage
     * instead of holding the value itself.
     */
    static final String EXTERNAL_POINTER = "@";

    /**
     * Heads plus, for the uid's session id, that session's working rows, lowest id first; version
     * and region come through left joins, so unversioned parameters appear with null version
     * columns.
     */
    private static final String PARAM_SQL = "select p.id, p.name, p.nullable, p.cacheable, p.distinct_flag, p.arraySeparator,"
            + " p.linked_param_id, p.workSessionId, p.head, p.profile_code, p.external_source, p.external_inmem_query, p.external_datasource,"
            + " p.auto_refresh, p.auto_refresh_period, p.regionVersion_id, rv.versionNumber, rv.active as rv_active, r.code as region_code"
            + " from @Parameter p left join @RegionVersion rv on rv.id = p.regionVersion_id left join @Region r on r.id = rv.region_id"
            + " where p.name = ? and p.archive = 0 and (p.head = 1 or p.workSessionId = ?) order by p.id";

    /**
     * Same columns as above, for a master row fetched by id.
     */
    private static final String PARAM_BY_ID_SQL = "select p.id, p.name, p.nullable, p.cacheable, p.distinct_flag, p.arraySeparator,"
            + " p.linked_param_id, p.workSessionId, p.head, p.profile_code, p.external_source, p.external_inmem_query, p.external_datasource,"
            + " p.auto_refresh, p.auto_refresh_period, p.regionVersion_id, rv.versionNumber, rv.active as rv_active, r.code as region_code"
            + " from @Parameter p left join @RegionVersion rv on rv.id = p.regionVersion_id left join @Region r on r.id = rv.region_id"
            + " where p.id = ?";

    /**
     * A level belongs to a parameter through parameter_id_in or parameter_id_out; orderNo gives
     * the order in which levels are built.
     */
    private static final String LEVELS_SQL = "select leveltype, code, type, levelCreator, orderNo, matcher, reverse_matcher, property,"
            + " union_flag, ARRAY_FLAG, EXTERNAL_FLAG from @parameterlevel where parameter_id_in = ? or parameter_id_out = ? order by orderNo";

    /**
     * Matrix rows keep insertion order by id.
     */
    private static final String MATRIX_SQL = "select level1, level2, level3, level4, level5, level6, level7, level8"
            + " from @ParameterEntry where parameter_id = ? order by id";

    private final JdbcAccess jdbc;
    private final EffectiveVersionResolver versionResolver;
    @Setter
    private ExternalStorageDao externalStorageDao;
    /**
     * Empty by default, so a parameter naming an external data source fails to load until sources
     * are set.
     */
    @Setter
    private Map<String, DataSource> externalDataSources = Map.of();
    @Setter
    private boolean normalizeMatcherCellsForExternalSource;

    /**
     * The parameter the uid names, or null when there is none.
     */
    public PreparedParameter load(Uid uid) {
        // The same session id fills the second bind value; choose() then separates heads from
        // session rows.
        List<Map<String, Object>> candidates = jdbc.queryForList(PARAM_SQL, uid.getCode(), uid.getSid());
        Map<String, Object> def = choose(candidates, uid);
        if (def == null) {
            return null;
        }
        // The chosen row's id keys its levels and settings, while the matrix may come from another
        // row.
        int id = num(def.get("id"));
        Map<String, Object> matrixOwner = def;
        // mid names a master parameter by id; if no row has that id, the chosen row owns the
        // matrix itself.
        if (uid.getMid() > 0) {
            List<Map<String, Object>> master = jdbc.queryForList(PARAM_BY_ID_SQL, uid.getMid());
            if (!master.isEmpty()) {
                matrixOwner = master.get(0);
            }
        }
        // A linked parameter reads another parameter's matrix: with row id 40 and linked_param_id
        // 12, the ParameterEntry rows of 12 are read.
        Integer linked = nullableNum(matrixOwner.get("linked_param_id"));
        int matrixId = linked != null ? linked : num(matrixOwner.get("id"));

        List<Map<String, Object>> levels = jdbc.queryForList(LEVELS_SQL, id, id);
        // The chosen parameter's own levels win; only when it has none and a different master was
        // found are the master's levels used.
        if (levels.isEmpty() && num(matrixOwner.get("id")) != id) {
            int ownerId = num(matrixOwner.get("id"));
            levels = jdbc.queryForList(LEVELS_SQL, ownerId, ownerId);
        }
        // Name and uid key come from the uid, nullable, cacheable, distinct and separator from the
        // chosen row, and the refresh period from the matrix owner.
        PreparedParameter.PreparedParameterBuilder b = PreparedParameter.builder()
                .id(id)
                .name(uid.getCode())
                .uid(uid.cacheKey())
                .nullable(bool(def.get("nullable")))
                .cacheable(bool(def.get("cacheable")))
                .distinct(bool(def.get("distinct_flag")))
                .arraySeparator(separator(def.get("arraySeparator")))
                .matrixId(matrixId)
                .loadTime(System.currentTimeMillis())
                .refreshPeriodMillis(refreshPeriod(matrixOwner));
        int inputCount = 0;
        List<Integer> externalOutputs = new ArrayList<>();
        // All inputs are added first, so their count is known before output positions are
        // numbered.
        for (Map<String, Object> l : levels) {
            if ("input".equals(l.get("leveltype"))) {
                inputCount++;
                b.input(PreparedParameter.Input.builder()
                        .code((String) l.get("code"))
                        .type((String) l.get("type"))
                        .property((String) l.get("property"))
                        .levelCreator((String) l.get("levelCreator"))
                        .matcher(Matchers.get((String) l.get("matcher")))
                        .reverseMatcher(bool(l.get("reverse_matcher")))
                        .matchMode(bool(l.get("union_flag")) ? MatchMode.UNION : MatchMode.STANDARD)
                        .build());
            }
        }
        int outputIx = 0;
        for (Map<String, Object> l : levels) {
            if ("output".equals(l.get("leveltype"))) {
                boolean external = bool(l.get("EXTERNAL_FLAG"));
                b.output(PreparedParameter.Output.builder()
                        .code((String) l.get("code"))
                        .type((String) l.get("type"))
                        .array(bool(l.get("ARRAY_FLAG")))
                        .external(external)
                        .build());
                if (external) {
                    // Outputs follow all inputs in a row, so with three inputs the second output
                    // is cell index 4.
                    externalOutputs.add(inputCount + outputIx);
                }
                outputIx++;
            }
        }
        // Every level row counts, inputs and outputs, and this count sizes each matrix row.
        int levelCount = levels.size();
        List<String[]> rows;
        // An external source needs both the flag and an in-memory query; with the flag alone the
        // stored matrix is read, and external output resolution applies only to stored matrices.
        if (bool(matrixOwner.get("external_source")) && matrixOwner.get("external_inmem_query") != null) {
            rows = readExternalSource(matrixOwner, levelCount, inputCount);
        } else {
            rows = readMatrix(matrixId, levelCount);
            resolveExternal(rows, externalOutputs);
        }
        return b.rows(rows).build();
    }

    private Map<String, Object> choose(List<Map<String, Object>> candidates, Uid uid) {
        // With a session id, that session's non-head rows are preferred; when none exist, heads
        // are used.
        List<Map<String, Object>> pool = new ArrayList<>();
        if (uid.getSid() > 0) {
            candidates.stream().filter(c -> !bool(c.get("head")) && num(c.get("workSessionId")) == uid.getSid()).forEach(pool::add);
        }
        if (pool.isEmpty()) {
            candidates.stream().filter(c -> bool(c.get("head"))).forEach(pool::add);
        }
        if (pool.isEmpty()) {
            return null;
        }
        // Profile comes from the first candidate and region from the first candidate that has one;
        // together they look up this thread's effective version.
        String profile = (String) pool.get(0).get("profile_code");
        String region = pool.stream().map(c -> (String) c.get("region_code")).filter(r -> r != null).findFirst().orElse(null);
        String wanted = region != null ? EffectiveSetup.getVersion(profile, region) : null;
        // An effective version set on this thread outranks the version in the uid; if no candidate
        // carries it, the uid's version is tried next.
        if (wanted != null) {
            Map<String, Object> hit = byVersion(pool, wanted);
            if (hit != null) {
                return hit;
            }
        }
        // A version in the uid that matches no candidate yields null, an unknown parameter, with
        // no fallback.
        if (uid.getVersion() != null) {
            return byVersion(pool, uid.getVersion());
        }
        // Without a requested version an unversioned candidate wins, and when no candidate has a
        // region the lowest-id candidate is used.
        Map<String, Object> unversioned = pool.stream().filter(c -> c.get("versionNumber") == null).findFirst().orElse(null);
        if (unversioned != null || region == null) {
            return unversioned != null ? unversioned : pool.get(0);
        }
        // With an effective date, region versions valid then for this region, and for the profile
        // when one is known, are resolved, and the candidate on the chosen version wins.
        Date date = EffectiveSetup.getDate();
        if (date != null && versionResolver != null) {
            List<RegionVersionRow> versions = versionResolver.loadVersions(date).stream()
                    .filter(v -> region.equals(v.getRegionCode()) && (profile == null || profile.equals(v.getProfileCode()))).toList();
            RegionVersionRow chosen = versionResolver.choose(versions, null, null, date);
            if (chosen != null) {
                Map<String, Object> hit = pool.stream().filter(c -> nullableNum(c.get("regionVersion_id")) != null
                        && num(c.get("regionVersion_id")) == chosen.getId()).findFirst().orElse(null);
                if (hit != null) {
                    return hit;
                }
            }
        }
        // Last resort: the first candidate whose region version is active, else the first
        // candidate.
        return pool.stream().filter(c -> bool(c.get("rv_active"))).findFirst().orElse(pool.get(0));
    }

    private static Map<String, Object> byVersion(List<Map<String, Object>> pool, String version) {
        return pool.stream().filter(c -> version.equals(c.get("versionNumber"))).findFirst().orElse(null);
    }

    /**
     * All eight columns are read for each row, whatever the level count, and then fitted.
     */
    List<String[]> readMatrix(int matrixId, int levelCount) {
        return jdbc.query(MATRIX_SQL, rs -> {
            String[] stored = new String[STORED_LEVELS];
            for (int i = 0; i < STORED_LEVELS; i++) {
                stored[i] = rs.getString(i + 1);
            }
            return normalize(stored, levelCount);
        }, matrixId);
    }

    /**
     * Turns the eight stored columns into the logical row: with more than eight levels, level8 holds
     * cells 8..n joined with "#col#". The row is fitted to the level count.
     */
    static String[] normalize(String[] stored, int levelCount) {
        // With 10 levels, columns 1..7 fill cells 0..6 and a level8 of "a#col#b#col#c" fills cells
        // 7..9; extra parts are dropped, missing ones stay null and empty parts stay empty
        // strings. With 5 levels only the first five columns are kept.
        String[] row = new String[Math.max(levelCount, 0)];
        if (levelCount > STORED_LEVELS) {
            System.arraycopy(stored, 0, row, 0, STORED_LEVELS - 1);
            String tail = stored[STORED_LEVELS - 1];
            if (tail != null) {
                String[] parts = tail.split(java.util.regex.Pattern.quote(HIGHER_LEVEL_SEPARATOR), -1);
                System.arraycopy(parts, 0, row, STORED_LEVELS - 1, Math.min(parts.length, levelCount - STORED_LEVELS + 1));
            }
        } else {
            System.arraycopy(stored, 0, row, 0, Math.min(levelCount, stored.length));
        }
        return row;
    }

    private void resolveExternal(List<String[]> rows, List<Integer> externalLevels) {
        // With no external output levels or no rows nothing happens; otherwise the DAO is
        // required.
        if (externalLevels.isEmpty() || rows.isEmpty()) {
            return;
        }
        if (externalStorageDao == null) {
            throw new IllegalStateException("external output levels need an external storage dao");
        }
        List<Row> entries = rows.stream().map(Row::new).toList();
        for (int ix : externalLevels) {
            // A level is sent to the DAO only if at least one row holds a pointer cell in it.
            boolean any = entries.stream().anyMatch(e -> ix < e.levels.length && e.levels[ix] != null && e.levels[ix].startsWith(EXTERNAL_POINTER));
            if (any) {
                externalStorageDao.resolveExternalLevel(entries, ix);
            }
        }
    }

    /**
     * An external-source parameter: the in-memory query of its data source gives the rows, one column
     * per level in level order.
     */
    private List<String[]> readExternalSource(Map<String, Object> def, int levelCount, int inputCount) {
        // A named source must be registered; a null or blank name uses the main data source.
        String dsName = (String) def.get("external_datasource");
        DataSource ds = dsName != null ? externalDataSources.get(dsName) : null;
        if (ds == null && dsName != null && !dsName.isBlank()) {
            throw new IllegalStateException("unknown external data source: " + dsName);
        }
        String sql = (String) def.get("external_inmem_query");
        List<String[]> rows = new ArrayList<>();
        DataSource source = ds != null ? ds : jdbc.getDataSource();
        Connection con = null;
        try {
            // A main-source connection comes from the JDBC interceptor and is handed back to it in
            // the finally block, while an external connection is opened and closed directly.
            con = ds != null ? ds.getConnection() : jdbc.getInterceptor().getConnection(source);
            try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                int cols = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    String[] row = new String[levelCount];
                    // Query columns map to levels by position: missing columns leave null cells
                    // and extra columns are ignored.
                    for (int i = 0; i < Math.min(cols, levelCount); i++) {
                        String v = rs.getString(i + 1);
                        // Trimming applies only to input cells, and only when
                        // normalizeMatcherCellsForExternalSource is set.
                        row[i] = normalizeMatcherCellsForExternalSource && i < inputCount && v != null ? v.trim() : v;
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            // The SQL text goes into the message to show which query failed.
            throw new IllegalStateException("external source query failed: " + sql, e);
        } finally {
            if (con != null) {
                if (ds != null) {
                    try {
                        con.close();
                    } catch (SQLException e) {
                        log.warn("closing external connection failed", e);
                    }
                } else {
                    jdbc.getInterceptor().releaseConnection(con);
                }
            }
        }
        return rows;
    }

    /**
     * Zero means no refresh: auto refresh off, no period given, or a period IntervalParser
     * rejects, which is logged.
     */
    private static long refreshPeriod(Map<String, Object> def) {
        Object period = def.get("auto_refresh_period");
        if (!bool(def.get("auto_refresh")) || period == null || period.toString().isBlank()) {
            return 0;
        }
        try {
            return IntervalParser.parse(period.toString().trim());
        } catch (RuntimeException e) {
            log.warn("parameter {}: unreadable auto refresh period '{}'", def.get("name"), period);
            return 0;
        }
    }

    /**
     * True for Boolean true, any non-zero number, or the text "1" or "true" in any case; null and
     * anything else is false.
     */
    static boolean bool(Object v) {
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return n.intValue() != 0;
        }
        return v != null && (v.toString().equals("1") || v.toString().equalsIgnoreCase("true"));
    }

    /**
     * Numbers are truncated to int; anything else is parsed from its trimmed text, and null or
     * non-numeric text throws.
     */
    static int num(Object v) {
        return v instanceof Number n ? n.intValue() : Integer.parseInt(v.toString().trim());
    }

    static Integer nullableNum(Object v) {
        return v == null ? null : num(v);
    }

    /**
     * First character of the stored separator, or a comma when it is null or empty; ";;" gives
     * ';'.
     */
    static char separator(Object v) {
        String s = v != null ? v.toString() : "";
        return s.isEmpty() ? ',' : s.charAt(0);
    }

    /**
     * A matrix row whose levels array is shared with the row list, so resolved cells show through.
     */
    private record Row(String[] levels) implements ParameterEntry {
        @Override
        public String[] getLevels() {
            return levels;
        }

        @Override
        public String toString() {
            return Arrays.toString(levels);
        }
    }
}
