/*
 * Reads and writes function definitions through the JPA entity manager, mostly with JPQL kept as
 * constants and one native SQL count that also looks into the work-session element table. Counts
 * of live functions consider only non-archived head rows, except the session-aware count, which
 * also accepts the session's own rows and leaves out heads the session has deleted. The
 * last-update reads carry query-timeout hints and feed change tracking, and
 * setLastUpdateInFunctionWithGivenId stamps the current time on a set of ids. Only persist and the
 * last-update write are transactional here; the reads join whatever transaction the caller holds.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.Function;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.Trackable;
import io.oblevik.core.mp.api.dto.TrackableImpl;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class FunctionRepositoryImpl implements FunctionRepository {

  /**
   * Both values are in milliseconds, as the standard jakarta.persistence.query.timeout hint
   * expects.
   */
  private static final int MAX_UPDATE_QUERY_TIMEOUT_MILLIS = 8000;
  private static final int ALL_LAST_UPDATES_QUERY_TIMEOUT_MILLIS = 15000;

  private static final String MAX_UPDATE_QUERY = "select max(lastUpdate) from Function";
  private static final String GET_ALL_LAST_UPDATES_QUERY =
      "select id, name, lastUpdate, workSessionId from Function where archive=false";
  private static final String COUNT_QUERY =
      "select count(f) from Function f where f.archive=false and f.head=true";
  private static final String COUNT_ACTIVE_BY_CODE_QUERY =
      "select count(f) from Function f where f.name= :code and f.archive=false and f.head=true";
  /**
   * Native SQL counting non-archived rows of the code that either belong to the session or are
   * heads the session has not deleted: a head alone counts 1, and once the session records a
   * DELETE of that code the head no longer counts, so only the session's own rows remain.
   */
  private static final String COUNT_ACTIVE_BY_CODE_WITH_SESSION_QUERY =
      "select count(*) from HYP_FUNCTION f "
          + " where f.name= :code"
          + "   and f.archive=false"
          + "   and (f.workSessionId = :workSessionId"
          + "     or f.head=true and not exists (select 1 from WorkSessionElement wse"
          + "       where wse.WORKSESSION_ID = :workSessionId"
          + "         and wse.code = :code"
          + "         and wse.operation = :operationStatus))";
  private static final String SET_LAST_UPDATE_QUERY =
      "update Function set lastUpdate = :now where id in :ids";
  private static final String FIND_NAME_CASE_INSENSITIVE_QUERY =
      "select f from Function f where lower(f.name) = lower(:code) and f.head=true"
          + " and f.regionVersion = :regionVersion";

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Function findOne(final int id) {
    // Gives null when no function has the id.
    return entityManager.find(Function.class, id);
  }

  @Override
  public Date getMaxLastUpdate() {
    // Takes the maximum over all functions, archived ones included; the hint bounds how long the
    // query may run.
    return entityManager.createQuery(MAX_UPDATE_QUERY, Date.class)
        .setHint("jakarta.persistence.query.timeout", MAX_UPDATE_QUERY_TIMEOUT_MILLIS)
        .getSingleResult();
  }

  @Override
  public List<Trackable> getAllLastUpdates() {
    final List<Object[]> list = entityManager.createQuery(GET_ALL_LAST_UPDATES_QUERY, Object[].class)
        .setHint("jakarta.persistence.query.timeout", ALL_LAST_UPDATES_QUERY_TIMEOUT_MILLIS)
        .getResultList();
    final List<Trackable> result = new ArrayList<>(list.size());
    for (final Object[] row : list) {
      // Columns arrive in the select order: id, name, lastUpdate, workSessionId.
      result.add(new TrackableImpl((Integer) row[0], (String) row[1], (Date) row[2], (Integer) row[3]));
    }
    return result;
  }

  @Override
  @Transactional
  public void persist(final Function function) {
    entityManager.persist(function);
  }

  @Override
  public long getCount() {
    return entityManager.createQuery(COUNT_QUERY, Long.class).getSingleResult();
  }

  @Override
  public long countActiveByCode(final String functionCode) {
    return entityManager.createQuery(COUNT_ACTIVE_BY_CODE_QUERY, Long.class)
        .setParameter("code", functionCode)
        .getSingleResult();
  }

  @Override
  public long countActiveByCodeIncludingSession(final String functionCode, final int sessionId) {
    // The native count is cast to Number because the JDBC driver decides its numeric class; DELETE
    // is bound by its stored value so it can be compared with the operation column.
    return ((Number) entityManager.createNativeQuery(COUNT_ACTIVE_BY_CODE_WITH_SESSION_QUERY)
        .setParameter("code", functionCode)
        .setParameter("workSessionId", sessionId)
        .setParameter("operationStatus", MpOperation.DELETE.getValue())
        .getSingleResult()).longValue();
  }

  @Override
  @Transactional
  public void setLastUpdateInFunctionWithGivenId(final Set<Integer> functionIds) {
    // Null or empty ids return without sending any statement, so an empty IN list never reaches
    // the database.
    if (functionIds == null || functionIds.isEmpty()) {
      return;
    }
    // All listed rows get one shared timestamp, taken from the application's clock rather than the
    // database's.
    entityManager.createQuery(SET_LAST_UPDATE_QUERY)
        .setParameter("ids", functionIds)
        .setParameter("now", new Date())
        .executeUpdate();
  }

  @Override
  public Optional<Function> findNameCaseInsensitive(final String code, final RegionVersion regionVersion) {
    // Both sides are lower-cased, so "Calc" and "CALC" match; only heads of the given region
    // version qualify, and at most one row is fetched.
    return entityManager.createQuery(FIND_NAME_CASE_INSENSITIVE_QUERY, Function.class)
        .setParameter("code", code)
        .setParameter("regionVersion", regionVersion)
        .setMaxResults(1)
        .getResultStream()
        .findFirst();
  }
}
