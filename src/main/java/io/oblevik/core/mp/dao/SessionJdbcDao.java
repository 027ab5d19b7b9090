/*
 * Runs plain JDBC queries against the work session tables. The SQL is written with @ and $ markers
 * that dialect.parse turns into the active dialect's form before it runs. findPublishedElements
 * builds its WHERE clause step by step, with a JpaBinder collecting positional arguments in the
 * order the ? markers are appended. Several JdbcTemplates are used: the inherited one with fetch
 * size 100, one with fetch size 1 and an 8 second timeout for getMaxLastUpdate, one with fetch
 * size 1000 for published elements, and a new one on each getLastUpdatesForOpenSessions call.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.dao.dto.SimpleSessionElement;
import io.oblevik.core.mp.dao.dto.SimpleSessionFilter;
import io.oblevik.core.mp.dao.util.binder.JpaBinder;
import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.stereotype.Component;

/**
 * Specified fast work session related queries 
 */
@Slf4j
@Component
public class SessionJdbcDao extends JdbcDaoSupport {

    private static final int FETCH_SIZE = 100;
    private static final int MAX_UPDATE_QUERY_TIMEOUT_SECONDS = 8;
    private static final int LAST_UPDATES_OPEN_SESSION_QUERY_TIMEOUT_SECONDS = 15;

    /**
     * The dialect is fetched from the registry once, when the bean is created, and is used both to
     * rewrite SQL and to read columns.
     */
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();
	private final MpHelper helper = new MpHelper();
	private final JdbcTemplate singularFetchTemplate;
	private final JdbcTemplate publishedElementsFindJdbcTemplate;
	
	@Autowired
	public SessionJdbcDao(@Qualifier("dataSource") DataSource dataSource) {
		setDataSource(dataSource);

        // single-row fetches also get a query timeout
        singularFetchTemplate = jdbc(1, MAX_UPDATE_QUERY_TIMEOUT_SECONDS);
        // Fetch size 1000 and no query timeout, for the potentially large published-elements
        // result.
        publishedElementsFindJdbcTemplate = jdbc(1000);
	}

    /**
     * Selects elements of the filter's type from sessions with status PUBLISHED and a non-null end
     * date. It optionally narrows them by users to include, users to exclude, and an end-date
     * range.
     */
    public List<SimpleSessionElement> findPublishedElements(SimpleSessionFilter f) {
		log.debug("enter findPublishedElements, filter={}", f);
		long t = System.currentTimeMillis();
	    
	    MpElementType type = f.getType();
	    
	    JpaBinder binder = new JpaBinder();
	    String sql = 
    		" select  " +
	    	"   wse.elementid,  " +
	    	"   wse.$code,  " +
	    	"   wse.operation,  " + 
	    	"   wse.regionversionid_id,  " + 
	    	"   ws.id,  " +
	    	"   ws.username,  " +
	    	"   ws.enddate  " +
	    	" from @worksessionelement wse  " +
	    	"   inner join @worksession ws on wse.worksession_id = ws.id " + 
	    	" where wse.$type = ? " +
	    	"   and ws.$status = 'PUBLISHED' " +
	    	"   and ws.enddate is not null";
	    
	    // This fills the first ? (the type). Every later binder.set must come in the same order as
	    // its ? is appended to the SQL.
	    binder.set("type", type.name());
	    
	    if(f.hasPlusUsers()) {
	    	// createInListPattern gets the list size, one placeholder per user. Users are bound in
	    	// lowercase so that they match lower(ws.username).
	    	sql += " and lower(ws.username) in (" + helper.createInListPattern(f.getPlusUsers().size()) + ")";  
	    	binder.setLowercase("with.users", f.getPlusUsers());
	    }
	    
	    if(f.hasMinusUsers()) {
	    	sql += " and lower(ws.username) not in (" + helper.createInListPattern(f.getMinusUsers().size()) + ")";  
	    	binder.setLowercase("without.users", f.getMinusUsers());
	    }
	    
	    if(f.getDateFrom() != null) {
	    	// Both date bounds are inclusive.
	    	sql += " and ws.enddate >= ?";  
	    	binder.set("date1", f.getDateFrom());
	    }

	    if(f.getDateTo() != null) {
	    	sql += " and ws.enddate <= ?";  
	    	binder.set("date2", f.getDateTo());
	    }

	    sql = dialect.parse(sql);
	    
	    List<SimpleSessionElement> result = publishedElementsFindJdbcTemplate.query(
    		sql,
    		binder.args(),
    		(rs, rowNum) -> {
    			// Columns are read by their bare names, so ws.id is read as "id".
    			int eid = rs.getInt("elementid");
    			String code = dialect.getString(rs, "code");
    			MpOperation op = dialect.getEnum(rs, "operation", MpOperation.class);
    			int rvid = rs.getInt("regionversionid_id");
    			int sid = rs.getInt("id");
    			String user = rs.getString("username");
    			Date end = dialect.getDate(rs, "enddate");
    			// The session's end date becomes the publication date of the element.
    			return new SimpleSessionElement(sid, code, eid, type, op, rvid)
				    .withPublicationDate(end)
				    .withUser(user);
    		}
		);
	    
	    log.debug("leave findPublishedElements, size={}, time={}", result.size(), System.currentTimeMillis() - t);
	    return result;
	    
    }
	
	/**
	 * Latest lastUpdate over all work sessions. max over an empty table yields a single null row,
	 * so the result is then null.
	 */
	public Date getMaxLastUpdate() {
		return singularFetchTemplate.queryForObject(
			dialect.parse("select max(lastUpdate) from @WorkSession"),
			Date.class
		);
		
	}
	
	/**
	 * Maps each open session's id to its last update time in milliseconds, with 0 for a null
	 * timestamp.
	 */
	public Map<Integer, Long> getLastUpdatesForOpenSessions() {
		
		Map<Integer, Long> map = new HashMap<>();
		JdbcTemplate jdbcTemplate = jdbc(FETCH_SIZE);
		
		try {
		
			// The timeout is set on this call's own template; finally resets it to 0 (no timeout) even
			// if the query throws.
			jdbcTemplate.setQueryTimeout(LAST_UPDATES_OPEN_SESSION_QUERY_TIMEOUT_SECONDS);
			
			jdbcTemplate.query(
				dialect.parse(" select id, lastupdate from @WorkSession where status = '" + WorkSessionStatus.OPEN.name() + "'"),
				(RowCallbackHandler) rs -> {
					int sid = rs.getInt("id");
					Timestamp lastupdate = rs.getTimestamp("lastupdate");
					map.put(sid, getTime(lastupdate));
				}
			);

		} finally {
			jdbcTemplate.setQueryTimeout(0);
		}
		
		return map;
		
	}

	private long getTime(Timestamp ts) {
		return ts != null? ts.getTime() : 0L;
	}
	
    /**
     * JdbcDaoSupport calls this hook once it has created its own template, which gives that
     * template a fetch size of 100.
     */
    @Override
    protected void initTemplateConfig() {
        getJdbcTemplate().setFetchSize(FETCH_SIZE);
    }
    
    private JdbcTemplate jdbc(int fetchSize) {
    	return jdbc(fetchSize, null);
    }

    /**
     * A null timeout leaves the template's default query timeout unchanged.
     */
    private JdbcTemplate jdbc(int fetchSize, Integer timeout) {
    	JdbcTemplate jt = new JdbcTemplate(getDataSource());
        jt.setFetchSize(fetchSize);
        if (Objects.nonNull(timeout)) {
            jt.setQueryTimeout(timeout);
        }
    	return jt;
    }

}
