/*
 * Implements the region-version lookups as native SQL run on the injected JPA EntityManager. Each
 * query text is written with @-prefixed table names and passed through DialectTemplate.parse
 * before it is executed. The rows are turned into VersionData or UserVersionData by a named
 * result-set mapping. Every query joins a region version to its region and drops archived versions
 * (archive = 0). The user queries start from the user-to-region-version table, so a version with
 * no assigned user never appears in their results.
 */
package io.oblevik.core.dao.region;

import io.oblevik.common.profiler.annotation.LogExecutionTime;
import io.oblevik.core.mp.manager.model.UserVersionData;
import io.oblevik.core.mp.manager.model.VersionData;
import io.oblevik.runtime.sql.DialectTemplate;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class UserVersionCustomDaoImpl implements UserVersionCustomDao {

    /**
     * Set once by the constructor and used by every query method to parse its SQL text.
     */
    private final DialectTemplate dialectTemplate;

    /**
     * Container-managed EntityManager; each method runs its native query on it inside that
     * method's transaction.
     */
    @PersistenceContext
    private EntityManager entityManger;

    @Autowired
    public UserVersionCustomDaoImpl(DialectTemplate dialectTemplate) {
        this.dialectTemplate = dialectTemplate;
    }

    @Override
    @Transactional
    @LogExecutionTime
    public List<VersionData> getAllRegionVersions() {
        log.trace("enter getAll, fetching all region versions");

        // The inner join on region leaves out a version whose region row is missing. The
        // VersionDataMapping result-set mapping reads the seven selected columns, so any change to
        // the select list needs a matching change there. getResultList returns a raw List, which
        // is assigned here without a type check.
        List<VersionData> result = entityManger.createNativeQuery(
                        dialectTemplate.parse("select  rv.id, rv.region_id, r.code, rv.versionnumber, rv.active, " +
                                "rv.description, r.profile_code from @regionversion rv join @region r on r.id=rv.region_id " +
                                "where rv.archive = 0"),
                        "VersionDataMapping")
                .getResultList();

        // getResultList returns an empty list rather than null, so an empty result logs size=0.
        log.trace("leave getAll, size={}", result.size());
        return result;
    }

    @Override
    @Transactional
    @LogExecutionTime
    public List<UserVersionData> getUserRegionVersions() {
        log.trace("enter getUserRegionVersions, fetching user region versions");

        // Returns one row per user-to-version assignment, so a version assigned to three users
        // appears three times, once per username.
        List<UserVersionData> result = entityManger.createNativeQuery(
                        dialectTemplate.parse("select  urv.username, rv.id, rv.region_id, r.code, r.profile_code, " +
                                "rv.versionnumber, rv.active, rv.description " +
                                "from @userregionversion urv join @regionversion rv on rv.id=urv.regionversion_id join @region r on r.id=rv.region_id  " +
                                "where rv.archive = 0"),
                        "UserVersionDataMapping")
                .getResultList();

        log.trace("leave getUserRegionVersions, size={}", result.size());
        return result;
    }

    @Override
    @Transactional
    public List<UserVersionData> getUserRegionVersions(String user) {
        // The username is bound as a named parameter rather than concatenated into the SQL. A user
        // with no assignments, or with only archived ones, yields an empty list.
        List<UserVersionData> result = entityManger.createNativeQuery(
                        dialectTemplate.parse("select  urv.username, rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.description " +
                                "from @userregionversion urv join @regionversion rv on rv.id=urv.regionversion_id join @region r on r.id=rv.region_id  " +
                                "where urv.username=:user and rv.archive = 0"),
                        "UserVersionDataMapping")
                .setParameter("user", user)
                .getResultList();

        return result;
    }

    @Override
    @Transactional
    public List<UserVersionData> getUserRegionVersions(Integer regionVersionId) {
        // Filters on the assignment table's regionversion_id, which the join makes equal to rv.id.
        // The result is every user assignment of that one version, or an empty list if the version
        // is archived.
        List<UserVersionData> result = entityManger.createNativeQuery(
                        dialectTemplate.parse("select  urv.username, rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, rv.description " +
                                "from @userregionversion urv  " +
                                "join @regionversion rv on rv.id=urv.regionversion_id  " +
                                "join @region r on r.id=rv.region_id  " +
                                "where urv.regionversion_id=:regionVersionId and rv.archive = 0"),
                        "UserVersionDataMapping")
                .setParameter("regionVersionId", regionVersionId)
                .getResultList();

        return result;
    }
}
