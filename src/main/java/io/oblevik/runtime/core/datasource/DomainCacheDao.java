package io.oblevik.runtime.core.datasource;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * JDBC access to the domain data behind the domain trees.
 */
public class DomainCacheDao {

    private static final String MAX_LAST_UPDATE_SQL = "select max(lastUpdate) from @DomainElement"
            + " union all select max(modifiedDate) from @DomainType"
            + " union all select max(modifiedDate) from @DomainTypeAttribute"
            + " union all select max(modifiedDate) from @DomainTypeCollection"
            + " union all select max(lastUpdate) from @RegionVersion";

    private final JdbcAccess jdbc;

    public DomainCacheDao(JdbcAccess jdbc) {
        this.jdbc = jdbc;
    }

    public DataSource getDataSource() {
        return jdbc.getDataSource();
    }

    /**
     * The latest change of the domain: elements, types, attributes, collections and versions; epoch 0
     * when there is no domain data.
     */
    public Date getMaxLastUpdate() {
        long max = 0;
        for (Timestamp t : jdbc.query(MAX_LAST_UPDATE_SQL, rs -> rs.getTimestamp(1))) {
            if (t != null) {
                max = Math.max(max, t.getTime());
            }
        }
        return new Date(max);
    }

    public List<Map<String, Object>> queryForList(String sql, Object... args) {
        return jdbc.queryForList(sql, args);
    }

    /**
     * Ids of the open work session of the user in the profile (newest first).
     */
    public List<Integer> findOpenSessionIds(String user) {
        return jdbc.query("select id from @WorkSession where status = 'OPEN' and userName = ? order by id desc",
                rs -> rs.getInt(1), user);
    }
}
