/*
 * Data access contract for links between users and region versions: reading a user's versions,
 * finding, saving and deleting links, counting them, and resetting selections. It is
 * package-private and implemented by a component that delegates to DAOs.
 */
package io.oblevik.core.mp.service.region;

import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.domain.region.UserRegionVersion;
import io.oblevik.core.mp.manager.model.UserVersionData;

import java.util.List;

interface UserVersionDaoFacade {
    List<UserVersionData> getUserVersions(String currentUserName);
    List<UserVersionData> getUserVersions(Integer regionVersionId);
    List<UserRegionVersion> findUserVersion(String userName, int regionId);

    void deleteAll(List<UserRegionVersion> userVersions);
    void save(UserRegionVersion userVersion);

    List<RegionVersion> findNotArchivedVersions(String username, String profileCode);
    RegionVersion findVersion(String username, String profileCode, String regionCode);

    long countByRegionVersion(int regionVersionId);

    void deleteActiveSystem(int regionId);

    /**
     * The overloads differ by argument: a user name resets that user's links, while a region
     * version id resets the links to that version.
     */
    void resetSystemVersion(String userName);
    void resetSystemVersion(Integer regionVersionId);
    long count(String username, String profileCode);
    int count(Integer regionVersionId, String name);
}
