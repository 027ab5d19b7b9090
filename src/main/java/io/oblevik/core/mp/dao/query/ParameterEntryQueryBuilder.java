/*
 * Builds the SQL and JPQL strings for reading, inserting and deleting parameter entries, and
 * passes each through the injected DialectTemplate. Methods that take a JdbcBinder or JpaBinder
 * register their named values on it while building the text, so the caller must bind that same
 * binder to the query it runs. The three cross-parameter search methods share one joined prefix
 * and one OR chain of level matches. They differ only in which parameter rows they admit by head
 * flag and work session. A level-ordering string is built once at construction and reused.
 */
package io.oblevik.core.mp.dao.query;

import io.oblevik.core.mp.dao.filter.MatrixFilter;
import io.oblevik.core.mp.dao.parameter.entry.ParameterEntryOrder;
import io.oblevik.core.mp.dao.util.binder.JdbcBinder;
import io.oblevik.core.mp.dao.util.binder.JpaBinder;
import io.oblevik.core.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;
import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.sql.DialectTemplate;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ParameterEntryQueryBuilder {

    private final ParameterEntrySearchCriteriaQueryBuilder criteriaQueryBuilder;
    private final MatrixFilterQueryBuilder matrixFilterQueryBuilder;
    private final DialectTemplate dialectTemplate;
    private final MpHelper helper;

    /**
     * Ordering suffix built once by the constructor and appended to the JPQL entry query; the JDBC
     * lookup by parameter id takes its own ordering instead.
     */
    private String order;


    @Autowired
    public ParameterEntryQueryBuilder(ParameterEntrySearchCriteriaQueryBuilder criteriaQueryBuilder,
                                      MatrixFilterQueryBuilder matrixFilterQueryBuilder,
                                      DialectTemplate dialectTemplate) {
        this.helper = new MpHelper();
        this.criteriaQueryBuilder = criteriaQueryBuilder;
        this.matrixFilterQueryBuilder = matrixFilterQueryBuilder;
        this.dialectTemplate = dialectTemplate;
        // Runs in the constructor so that order is set before any query method reads it.
        createParameterEntryOrder();
    }

    private void createParameterEntryOrder() {
        // Sorts by the eight levels in turn, then by SHA1 code, then by id, so entries with equal
        // levels and code still get a fixed order.
        order = new ParameterEntryOrder.ParameterEntryOrderBuilder().byLevel(1).byLevel(2).byLevel(3).byLevel(4)
                                                                    .byLevel(5).byLevel(6).byLevel(7).byLevel(8).bySHA1Code()
                                                                    .byId().build().toString();
    }

    /**
     * The eleven positional placeholders follow the column list, so the caller's arguments must
     * come in that same order, with ID first and SHA1CODE last.
     */
    public String insertJdbcStatement() {
        return parse("insert into @parameterentry (ID, LEVEL1, LEVEL2, LEVEL3, " +
                "LEVEL4, LEVEL5, LEVEL6, LEVEL7, LEVEL8, PARAMETER_ID, SHA1CODE) values (?,?,?,?,?,?,?,?,?,?,?)");
    }

    public String findLevelsByPeidJdbcStatement() {
        return parse("select LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7, LEVEL8 " +
                "from @parameterentry where ID = ?");
    }

    /**
     * The parameter shadows the order field, so the caller's ordering is concatenated right after
     * the placeholder instead of the one built in the constructor.
     */
    public String findLevelsByPidJdbcStatement(ParameterEntryOrder order) {
        return parse("select ID, LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7, LEVEL8, SHA1CODE, " +
                "PARAMETER_ID from @parameterentry where PARAMETER_ID = ?" + order);
    }


    /**
     * The filter is optional; when present, its clause goes after the parameter-id condition and
     * before the ordering, and its values go into the same binder as pid.
     */
    public String findParameterEntryByPidAndFilterOrderByAllLevelsAndSHA1CodeJpaStatement(int paramId, JpaBinder binder, MatrixFilter filter) {
        StringBuilder sb = new StringBuilder();
        sb.append("select pe from ParameterEntry pe where pe.parameter.id = :pid");
        binder.set("pid", paramId);
        if (filter != null) {
            sb.append(matrixFilterQueryBuilder.applyFilter(filter, "pe", binder, filter.isLikeSearch()));
        }
        sb.append(order);
        return parse(sb.toString());
    }

    /**
     * entriesNumber sizes the in-list through MpHelper, so it has to match the number of ids the
     * caller supplies.
     */
    public String deleteByEntryIdJdbcStatement(int entriesNumber) {
        return parse("delete from @parameterentry where id in(" + helper.createInListPattern(entriesNumber) + ")");
    }

    public String findEntryWithFilterJdbcStatement(ParameterEntrySearchCriteria searchCriteria, JdbcBinder binder) {
        binder.set("pid", searchCriteria.getPid());
        return parse("SELECT ID, LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7, LEVEL8, SHA1CODE, PARAMETER_ID from @parameterentry" +
                " where PARAMETER_ID = :pid " + criteriaQueryBuilder.applyFilter(searchCriteria, null, binder));
    }

    /**
     * Admits only non-archived, non-head parameters (head = 0), and when workSessionId is given it
     * drops those belonging to that work session.
     */
    public String findHistoricEntriesJdbcStatement(String searchValue, String parameterName, Integer workSessionId,
                                                   Collection<String> externalRefs, JdbcBinder binder) {
        StringBuilder sb = new StringBuilder(getInitialJoinQuery());
        sb.append("and par.head = 0 ");
        if (workSessionId != null) {
            sb.append("and par.worksessionid <> :workSessionId ");
            binder.set("workSessionId", workSessionId);
        }
        if (parameterName != null) {
            sb.append(addParameterNameClause(parameterName, binder));
        }
        // The parentheses keep the OR chain of level matches from escaping the AND conditions
        // before it.
        sb.append("and(").append(getAllLevelsMatch(searchValue, externalRefs, binder)).append(")");
        return sb.toString();
    }

    /**
     * Admits head parameters, plus those of the given work session when one is given.
     */
    public String findCurrentViewEntriesJdbcStatement(String searchValue, String parameterName, Integer workSessionId,
                                                      Collection<String> externalRefs, JdbcBinder binder) {
        StringBuilder sb = new StringBuilder(getInitialJoinQuery());
        if (workSessionId == null) {
            sb.append("and par.head = 1 ");
        } else {
            sb.append("and (par.head = 1 or par.worksessionid = :workSessionId) ");
        }
        binder.set("workSessionId", workSessionId);
        if (parameterName != null) {
            sb.append(addParameterNameClause(parameterName, binder));
        }
        sb.append("and(").append(getAllLevelsMatch(searchValue, externalRefs, binder)).append(")");
        return sb.toString();
    }

    /**
     * Applies no head or work-session condition, so head and non-head parameters are both
     * searched.
     */
    public String findAllEntriesJdbcStatement(String searchValue, String parameterName, Collection<String> externalRefs,
                                              JdbcBinder binder) {
        StringBuilder sb = new StringBuilder(getInitialJoinQuery());
        if (parameterName != null) {
            sb.append(addParameterNameClause(parameterName, binder));
        }
        sb.append("and(").append(getAllLevelsMatch(searchValue, externalRefs, binder)).append(")");
        return sb.toString();
    }

    /**
     * Ends with a WHERE condition and a trailing space, so every clause the search methods append
     * can start directly with "and".
     */
    private String getInitialJoinQuery() {
        return parse("SELECT pe.id, pe.level1, pe.level2, pe.level3, pe.level4, pe.level5, pe.level6, " +
                "pe.level7, pe.level8, par.id as parameter_id from @Parameterentry pe inner join @parameter par" +
                " on par.id = pe.parameter_id where par.archive = 0 ");
    }

    private String addParameterNameClause(String parameterName, JdbcBinder binder) {
        binder.setLike("parameterName", parameterName);
        return "and par.name like :parameterName ";
    }

    /**
     * Combines the case-insensitive substring search over all levels with the exact and level-8
     * pattern matches on the external references, all joined by OR.
     */
    private String getAllLevelsMatch(String searchValue, Collection<String> externalRefs, JdbcBinder binder) {
        StringBuilder sb = new StringBuilder(getAllLevelsLike(searchValue, binder));
        appendExternalReferencesMatch(sb, externalRefs, binder);
        return sb.toString();
    }

    private void appendExternalReferencesMatch(StringBuilder sb, Collection<String> externalRefs, JdbcBinder binder) {
        // With no references nothing is added or bound, so an empty collection never reaches an IN
        // list; a null collection throws here.
        if (externalRefs.isEmpty()) {
            return;
        }
        binder.set("externalRefs", externalRefs);
        // The whole collection is bound once and reused by an IN test on each of the eight level
        // columns.
        for (int level = 1; level <= 8; level++) {
            sb.append(" or pe.level").append(level).append(" in (:externalRefs)");
        }
        // Each reference also gets its own like parameter on level 8, named with a running index;
        // for refs A and B this binds higherLevelExternalRef0 = %A% and higherLevelExternalRef1 =
        // %B%.
        int refNo = 0;
        for (String externalRef : externalRefs) {
            String parameterName = "higherLevelExternalRef" + refNo++;
            binder.setLike(parameterName, externalRef);
            sb.append(" or pe.level").append(8).append(" like :").append(parameterName);
        }
    }

    private String getAllLevelsLike(String searchValue, JdbcBinder binder) {
        // setLike wraps the value in %, and both sides are lowered, so "ab" matches "xABy" in any
        // level; the one named value serves all eight comparisons.
        binder.setLike("searchValue", searchValue);
        return "lower(pe.level1) like lower(:searchValue) or lower(pe.level2) like lower(:searchValue) or lower(pe.level3) like lower(:searchValue) or " +
                "lower(pe.level4) like lower(:searchValue) or lower(pe.level5) like lower(:searchValue) or lower(pe.level6) like lower(:searchValue) or " +
                "lower(pe.level7) like lower(:searchValue) or lower(pe.level8) like lower(:searchValue)";
    }

    /**
     * Delegates to the injected dialect template; the three search methods parse only the joined
     * prefix, not the clauses appended to it.
     */
    private String parse(String sql) {
        return dialectTemplate.parse(sql);
    }
}
