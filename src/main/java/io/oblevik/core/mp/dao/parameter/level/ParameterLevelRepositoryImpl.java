/*
 * Loads parameter levels with plain JDBC and groups them by parameter id. getLevels splits the
 * requested ids into batches and sends each through fetchLevels as one query matching either the
 * input or the output parameter column, while getAllLevels reads the whole table in one query.
 * Each query gets a fresh JdbcTemplate with its own fetch size and a ParameterLevelRowHandler that
 * turns every row into an InputLevelDto or OutputLevelDto and appends it to the caller's multimap.
 * Rows are ordered by leveltype then orderno, so within one query input levels precede output
 * levels for a parameter.
 */
package io.oblevik.core.mp.dao.parameter.level;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterLevelDto;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

@Slf4j
public class ParameterLevelRepositoryImpl extends JdbcDaoSupport implements ParameterLevelCustom {

    private final MpHelper helper = new MpHelper();
    /**
     * The same dialect rewrites the $ and @ markers in the SQL text and reads typed columns in the
     * row handler.
     */
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    @Autowired
    public ParameterLevelRepositoryImpl(@Qualifier("dataSource") DataSource dataSource) {
        // JdbcDaoSupport keeps this data source; createJdbcTemplate reads it back, so every query
        // runs against the "dataSource" bean.
        this.setDataSource(dataSource);
    }


    /**
     * Loads levels of the given parameters, querying the database in batches.
     *
     * @param parametersIds list or parameters ids to fetch levels to
     * @param batchSize     number of ids to fetch in single batch
     * @return multimap with levels for each parameter
     */
    @Override
    public Multimap<Integer, ParameterLevelDto> getLevels(List<Integer> parametersIds, int batchSize) {
        // The guard skips building the array string when trace logging is off.
        if (log.isTraceEnabled()) {
            log.trace("fetching parameters:{} levels with batchSize:{}",
                    Arrays.toString(parametersIds.toArray()),
                    batchSize);
        }
        // Sized for one key per requested id with room for four levels each.
        Multimap<Integer, ParameterLevelDto> multiMap = ArrayListMultimap.create(parametersIds.size(), 4);
        // Reused for every batch; fetchLevels clears it after each query, so it never holds more
        // than batchSize ids.
        List<Integer> parametersIdBatch = new ArrayList<>(batchSize);
        for (Integer parametersId : parametersIds) {
            parametersIdBatch.add(parametersId);
            // Example: ids [1,2,3,4,5] with batchSize 2 run queries for [1,2] and [3,4], and [5]
            // is sent by the leftover check below. With batchSize 0 the size never matches, so all
            // ids go in one final query; a negative batchSize fails earlier in the ArrayList
            // constructor.
            if (parametersIdBatch.size() == batchSize) {
                fetchLevels(multiMap, parametersIdBatch);
            }
        }
        // Sends the last partial batch; an empty id list sends no query and returns an empty
        // multimap.
        if (!parametersIdBatch.isEmpty()) {
            fetchLevels(multiMap, parametersIdBatch);
        }
        return multiMap;
    }

    @Override
    public Multimap<Integer, ParameterLevelDto> getAllLevels() {
        long t = System.currentTimeMillis();
        // Sized for about 1000 parameters with four levels each.
        Multimap<Integer, ParameterLevelDto> multi = ArrayListMultimap.create(1000, 4);
        String sql = dialect.parse(" select "
                + "   leveltype, id, parameter_id_in, parameter_id_out, $code, $label, $type, $foreignkey, "
                + "    levelcreator, orderno, $matcher, reverse_matcher, $property, $union_flag, $array_flag, $external_flag"
                + " from @parameterlevel "
                + " order by leveltype, orderno");
        // A large fetch size cuts round trips on the full-table read.
        JdbcTemplate template = createJdbcTemplate(2000);
        template.query(sql, new ParameterLevelRowHandler(multi));
        long time = System.currentTimeMillis() - t;
        log.debug("loaded parameter levels, size={}, time={}", multi.size(), time);
        return multi;
    }

    private void fetchLevels(Multimap<Integer, ParameterLevelDto> multiMap, List<Integer> parametersIdBatch) {
        // Captured before the list is cleared below, so it stays the id count of this batch.
        int batchSize = parametersIdBatch.size();
        // The statement holds two IN lists of equal length, so each id is bound twice: the first
        // half fills parameter_id_in and the second half parameter_id_out. Example: batch [7,9]
        // becomes arguments [7,9,7,9].
        Object[] parametersIdArray = new Object[2 * parametersIdBatch.size()];
        for (int i = 0; i < parametersIdBatch.size(); i++) {
            // Unboxing here means a null id in the batch throws NullPointerException.
            int id = parametersIdBatch.get(i);
            parametersIdArray[i] = id;
            parametersIdArray[batchSize + i] = id;
        }
        JdbcTemplate template = createJdbcTemplate(batchSize);
        String sql = prepareBatchSelectStatement(parametersIdBatch.size());
        ParameterLevelRowHandler rowHandler = new ParameterLevelRowHandler(multiMap);
        log.debug("fetching parameter levels with sql:{}", sql);
        template.query(sql, parametersIdArray, rowHandler);
        // Emptying the list lets getLevels refill it for the next batch.
        parametersIdBatch.clear();
    }

    /**
     * A new template per query lets each caller choose its own fetch size without changing shared
     * state.
     */
    private JdbcTemplate createJdbcTemplate(int fetchSize) {
        JdbcTemplate template = new JdbcTemplate(this.getDataSource());
        template.setFetchSize(fetchSize);
        return template;
    }

    /**
     * Both IN lists get the same placeholder count so they line up with the doubled argument array
     * built in fetchLevels.
     */
    private String prepareBatchSelectStatement(int batchSize) {
        String sql = "select "
                + " leveltype, id, parameter_id_in, parameter_id_out, $code, $label, $type, $foreignkey, "
                + "levelcreator, orderno, $matcher, reverse_matcher, $property, $union_flag, $array_flag, $external_flag"
                + " from @parameterlevel"
                + " where parameter_id_in in (" + helper.createInListPattern(batchSize) + ") "
                + "  or parameter_id_out in (" + helper.createInListPattern(batchSize) + ")"
                + "order by leveltype, orderno";
        return dialect.parse(sql);
    }

    @Getter
    private class ParameterLevelRowHandler implements RowCallbackHandler {

        /**
         * The caller's multimap, which processRow appends to directly.
         */
        private Multimap<Integer, ParameterLevelDto> multimap;

        ParameterLevelRowHandler(Multimap<Integer, ParameterLevelDto> multimap) {
            this.multimap = multimap;
        }

        @Override
        public void processRow(ResultSet rs) throws SQLException {
            // leveltype picks the key column and which extra columns are read; any value other
            // than input or output aborts the query.
            boolean input = isInput(rs.getString("leveltype"));
            int id = rs.getInt("id");

            // Input rows are keyed by parameter_id_in and output rows by parameter_id_out,
            // whichever column the WHERE clause matched.
            int pid = input ? rs.getInt("parameter_id_in") : rs.getInt("parameter_id_out");
            // code and label go through the interning getter, type and foreignKey through the
            // plain one.
            String code = dialect.getStringIntern(rs, "code");
            String label = dialect.getStringIntern(rs, "label");
            String type = dialect.getString(rs, "type");
            String foreignKey = dialect.getString(rs, "foreignkey");
            int index = dialect.getInt(rs, "orderno");
            ParameterLevelDto level;

            if (input) {
                // levelcreator is read straight from the ResultSet, not through the dialect.
                String levelCreator = rs.getString("levelcreator");
                String matcher = dialect.getString(rs, "matcher");
                String property = dialect.getStringIntern(rs, "property");
                boolean union = dialect.getBoolean(rs, "union_flag");
                boolean reverseMatcher = dialect.getBoolean(rs, "reverse_matcher");

                level = new InputLevelDto.Builder(id, code, label, type, foreignKey)
                            .withLevelCreator(levelCreator)
                            .withMatcher(matcher)
                            .withReverseMatcher(reverseMatcher)
                            .withProperty(property)
                            .withUnion(union)
                            .build();
            } else {
                boolean array = dialect.getBoolean(rs, "array_flag");
                boolean external = dialect.getBoolean(rs, "external_flag");

                level = new OutputLevelDto.Builder(id, code, label, type, foreignKey)
                            .withArray(array)
                            .withExternal(external)
                            .build();
            }
            // The order number is set on the built DTO because neither builder takes it.
            level.setIndex(index);
            // ArrayListMultimap keeps duplicates and insertion order, so a level matched twice or
            // queried in two batches is stored twice.
            multimap.put(pid, level);
        }

        /**
         * Matching is exact and case-sensitive. Any other value aborts the whole query with
         * OblevikRuntimeException. A null leveltype fails on equals.
         */
        private boolean isInput(String levelType) {
            if (levelType.equals("input")) {
                return true;
            } else if (levelType.equals("output")) {
                return false;
            } else {
                throw new OblevikRuntimeException("Illegal level type found in database: " + levelType);
            }
        }
    }
}
