/*
 * Implements the user-version data access contract by forwarding each call to one of two DAOs. The
 * custom DAO supplies the user version data projections; the user-region DAO handles entity reads,
 * saves, deletes and counts. Beyond plain delegation, the two getUserVersions methods add debug
 * logging of their results. The two reset methods each make two DAO calls in a fixed order.
 */
package io.oblevik.core.mp.service.region;

import io.oblevik.core.dao.region.UserRegionVersionDAO;
import io.oblevik.core.dao.region.UserVersionCustomDao;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.domain.region.UserRegionVersion;
import io.oblevik.core.mp.manager.model.UserVersionData;
import io.oblevik.runtime.engine.util.Printer;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class UserVersionJdbcDaoFacadeImpl implements UserVersionDaoFacade {



    /**
     * Both DAOs are set once through constructor injection and never reassigned.
     */
    private final UserVersionCustomDao userVersionCustomDao;
    private final UserRegionVersionDAO userRegionDAO;


    @Autowired
    public UserVersionJdbcDaoFacadeImpl(UserVersionCustomDao userVersionCustomDao, UserRegionVersionDAO userRegionDAO) {
        this.userVersionCustomDao = userVersionCustomDao;
        this.userRegionDAO = userRegionDAO;
    }

    @Override
    public List<UserVersionData> getUserVersions(String currentUserName) {
        List<UserVersionData> userVersions = userVersionCustomDao.getUserRegionVersions(currentUserName);
        // The guard matters because Printer.print runs before log.debug can check the level, so
        // without it the string would be built even with debug off.
        if (log.isDebugEnabled()) {
            log.debug("found user versions: {}", Printer.print(userVersions, ""));
        }
        return userVersions;
    }

    @Override
    public List<UserVersionData> getUserVersions(Integer regionVersionId) {
        List<UserVersionData> userVersions = userVersionCustomDao.getUserRegionVersions(regionVersionId);


        if (log.isDebugEnabled()) {
            log.debug("found user versions: {}", Printer.print(userVersions, ""));
        }
        return userVersions;
    }

    @Override
    public List<UserRegionVersion> findUserVersion(String userName, int regionId) {
        return userRegionDAO.findByUser(userName, regionId);
    }

    @Override
    public void deleteAll(List<UserRegionVersion> userVersions) {
        userRegionDAO.deleteAll(userVersions);
    }

    @Override
    public void save(UserRegionVersion userVersion) {
        userRegionDAO.save(userVersion);
    }

    @Override
    public List<RegionVersion> findNotArchivedVersions(String currentUserName, String profileCode) {
        return userRegionDAO.findRegionVersionByUser(currentUserName, profileCode);
    }

    @Override
    public RegionVersion findVersion(String username, String profileCode, String regionCode) {
        return userRegionDAO.findRegionVersionByUser(username, profileCode, regionCode);
    }

    @Override
    public long countByRegionVersion(int regionVersionId) {
        return userRegionDAO.countByRegionVersion(regionVersionId);
    }

    @Override
    public void deleteActiveSystem(int regionId) {
        userRegionDAO.deleteActiveSystem(regionId);
    }

    /**
     * The last-update call runs first and the user's links are deleted after it; no transaction is
     * declared here around the pair.
     */
    @Override
    public void resetSystemVersion(String currentUserName) {
        userRegionDAO.updateLastUpdate(currentUserName);
        userRegionDAO.deleteByCurrentUser(currentUserName);
    }

    /**
     * Same two-step order keyed by region version id: the last-update info is updated first, then
     * every link to that version is deleted.
     */
    @Override
    public void resetSystemVersion(Integer regionVersionId) {
        userRegionDAO.updateLastUpdateInfo(regionVersionId);
        userRegionDAO.deleteByRegionVersion(regionVersionId);
    }

    @Override
    public long count(String username, String profileCode) {
        return userRegionDAO.countByUserAndProfile(username, profileCode);
    }

    @Override
    public int count(Integer regionVersionId, String name) {
        return userRegionDAO.countByRegionVersion(regionVersionId, name);
    }
}
