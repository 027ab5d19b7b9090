/*
 * Reads and updates Parameter rows through the JPA EntityManager, with the full parameter load
 * handed to the injected LoaderJdbcDao. Queries return the newest lastUpdate, a tracking summary
 * of every non-archived row, and counts of active rows for a code, with or without one work
 * session's pending changes. Two single-row updates set the digest or stamp lastUpdate. Those two
 * carry @Transactional, since JPA's executeUpdate needs an active transaction. No state is kept
 * between calls beyond the injected collaborators.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.Trackable;
import io.oblevik.core.mp.api.dto.TrackableImpl;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ParamDaoImpl implements ParamDao {

  /**
   * Passed as the standard JPA query timeout hint, which is read in milliseconds, so 8000 is 8
   * seconds.
   */
  private static final int MAX_UPDATE_QUERY_TIMEOUT_MILLIS = 8000;
  /**
   * 15 seconds, the longer of the two limits, for the query that returns every non-archived row.
   */
  private static final int ALL_LAST_UPDATES_QUERY_TIMEOUT_MILLIS = 15000;

  private static final String MAX_UPDATE_QUERY = "select max(lastUpdate) from Parameter";
  private static final String GET_ALL_LAST_UPDATES_QUERY =
      "select id, name, lastUpdate, workSessionId from Parameter where archive=false";
  /**
   * JPQL count of rows named by the code that are both non-archived and flagged as head.
   */
  private static final String COUNT_ACTIVE_BY_CODE_QUERY =
      "select count(p) from Parameter p where p.name= :code"
          + "  and p.archive=false"
          + " and p.head=true";

  // native query: this session's rows, and head rows the session has not marked to delete
  private static final String COUNT_ACTIVE_BY_CODE_WITH_SESSION_QUERY =
      "select count(*) from Parameter p "
          + " where p.name= :code"
          + "   and p.archive=false"
          + "   and (p.workSessionId = :workSessionId"
          + "     or p.head=true and not exists (select 1 from WorkSessionElement wse"
          + "       where wse.WORKSESSION_ID = :workSessionId"
          + "         and wse.code = :code"
          + "         and wse.operation = :operationStatus))";

  private static final String UPDATE_DIGEST_QUERY =
      "update Parameter set digest = :digest where id = :id";

  private static final String SET_LAST_UPDATE_IN_PARAMETER_WITH_GIVEN_ID_QUERY =
      "update Parameter set lastUpdate = :now where id=:id";

  @PersistenceContext
  private EntityManager entityManager;

  private final LoaderJdbcDao loaderJdbcDao;

  @Autowired
  public ParamDaoImpl(final LoaderJdbcDao loaderJdbcDao) {
    this.loaderJdbcDao = loaderJdbcDao;
  }

  @Override
  public Date getMaxLastUpdate() {
    // Over an empty table max() yields null, so callers can receive null rather than a date.
    return entityManager.createQuery(MAX_UPDATE_QUERY, Date.class)
        .setHint("jakarta.persistence.query.timeout", MAX_UPDATE_QUERY_TIMEOUT_MILLIS)
        .getSingleResult();
  }

  @Override
  public List<Trackable> getAllLastUpdates() {
    final List<Object[]> list =
        entityManager.createQuery(GET_ALL_LAST_UPDATES_QUERY, Object[].class)
            .setHint("jakarta.persistence.query.timeout", ALL_LAST_UPDATES_QUERY_TIMEOUT_MILLIS)
            .getResultList();
    // Presized to the row count because every row becomes exactly one Trackable.
    final List<Trackable> result = new ArrayList<Trackable>(list.size());
    for (final Object[] row : list) {
      // Array positions follow the select order id, name, lastUpdate, workSessionId. Unboxing to
      // int throws NullPointerException if id or workSessionId is null in a row.
      final int id = (Integer) row[0];
      final String code = (String) row[1];
      final Date lastUpdate = (Date) row[2];
      final int sessionId = (Integer) row[3];
      result.add(new TrackableImpl(id, code, lastUpdate, sessionId));
    }
    return result;
  }

  @Override
  @Transactional(readOnly = true)
  public List<ParameterDto> getAll() {
    return loaderJdbcDao.getAllParameters();
  }

  @Override
  @Transactional
  public boolean updateDigest(final int pid, final String digest) {
    final int queryResult =
        entityManager.createQuery(UPDATE_DIGEST_QUERY).setParameter("digest", digest)
            .setParameter("id", pid).executeUpdate();
    // True only when exactly one row matched the id; an unknown id gives 0 and returns false.
    return queryResult == 1;
  }

  @Override
  public long countActiveByCode(final String code) {
    return entityManager.createQuery(COUNT_ACTIVE_BY_CODE_QUERY, Long.class)
        .setParameter("code", code)
        .getSingleResult();
  }

  @Override
  public long countActiveByCodeIncludingSession(final String code, final int workSessionId) {
    // A native count comes back in a driver-dependent numeric type, so it is read through Number.
    // Passing the DELETE operation value drops head rows this session marked for deletion.
    // Example: a head row and this session's own row with the same code count as 2, or 1 if the
    // session has a DELETE element for that code.
    return ((Number) entityManager.createNativeQuery(COUNT_ACTIVE_BY_CODE_WITH_SESSION_QUERY)
        .setParameter("code", code)
        .setParameter("workSessionId", workSessionId)
        .setParameter("operationStatus", MpOperation.DELETE.getValue())
        .getSingleResult()).longValue();
  }

  @Override
  @Transactional
  public void setLastUpdateInParameterWithGivenId(final int id) {
    // Stamps the row with the application server's current time, not the database clock.
    entityManager.createQuery(SET_LAST_UPDATE_IN_PARAMETER_WITH_GIVEN_ID_QUERY)
        .setParameter("id", id)
        .setParameter("now", new Date())
        .executeUpdate();
  }
}
