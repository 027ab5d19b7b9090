/*
 * Declares the region and region version operations the service layer calls: lookups by id, code,
 * number and profile, saving and importing, removal, schedule maintenance, and per-user and system
 * version selection with cache reloads. The removal methods take a
 * RegionVersionRemovingController, which lets the caller supply the decision and progress
 * reporting. Profile removal pairs getAllVersions with removeRegionWithAttachedElements, and
 * RegionScheduleUpdater drives updateSystemVersions.
 */
package io.oblevik.core.mp.service.region;

import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionMyViewDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.core.mp.facade.task.CloneRegionVersionTask;
import io.oblevik.core.mp.service.util.ProcessProgressListener;
import io.oblevik.runtime.cache.UserRegionVersionCache;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.provider.MpScheduleProvider;
import io.oblevik.runtime.version.system.SystemVersionCache;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Sort;

public interface RegionService {
    /**
     * There are three setup overloads, taking a schedule provider, a SystemVersionCache or a
     * UserRegionVersionCache. A call resolves by the argument's static type, so passing a bare
     * null literal does not compile.
     */
    void setup(MpScheduleProvider scheduleProvider);

    List<RegionDto> getAllRegions(String profileCode, String activeRegions);

    List<UserRegionVersionsDto> getUserRegionVersions(String code, String userName);

    List<RegionDto> getAllRegionsForCurrentProfile(String profileCode);

    void removeRegionBy(Integer regionId, String profileCode);

    void save(RegionDto region);

    void updateDescription(String code, String profileCode, String description);

    List<RegionVersionDto> getRegionVersion(Integer id);

    List<RegionVersionDto> getRegionVersions(Set<Integer> ids);

    /**
     * Overload of getRegionVersion that adds a Spring Data Sort.Direction argument, whose values
     * are ASC and DESC.
     */
    List<RegionVersionDto> getRegionVersion(Integer id, Sort.Direction direction);

    /**
     * There are three removal entry points: by version id, by one RegionVersionStatistics entry,
     * or by a list of them. Each one takes a controller such as ForcedVersionRemovingController.
     */
    void removeVersionBy(Integer id, String profileCode, RegionVersionRemovingController processController);

    void removeVersionBy(RegionVersionStatistics rvStatistics, RegionVersionRemovingController processController,
                         String profileCode);

    void removeRegionVersionsWithElements(List<RegionVersionStatistics> statistics,
                                          RegionVersionRemovingController processController, String profileCode);

    List<RegionMyViewDto> getAllRegionsMyView(String profileCode);

    Set<Integer> getUserRegionVersionsIdForCurrentUser(String profileCode);

    List<RegionMyViewDto> getAllRegionsMyViewBy(String profileCode);

    void selectVersion(RegionVersionDto regionVersion);

    void submitToCopyRegionVersion(CloneRegionVersionTask cloneRegionVersionTask, ProcessProgressListener listener, String profileCode);

    Collection<RegionVersionDto> getUserActiveVersions(String userName);

    Collection<RegionVersion> getUserActiveVersionEntities(String userName);

    /**
     * Profile removal walks this list and removes the region of every returned version.
     */
    List<RegionVersion> getAllVersions(String profileCode);

    void reloadUserViewCache(String profileCode);

    void reloadUsersViewCacheByRegionVersion(Integer regionVersionId);

    void reloadVersionCache();

    boolean isNotActiveVersion(int regionVersionId);

    /**
     * The final modifier on an interface parameter binds neither callers nor implementations,
     * which may declare it either way.
     */
    List<RegionVersionScheduleDto> getRegionSchedule(final int regionVersionId);

    List<RegionVersionDto> getRegionVersionListWithoutOne(final Integer regionVersionId, Integer regionId);

    void saveSchedule(RegionVersionScheduleDto scheduleDto);

    void saveSchedule(RegionVersionScheduleDto scheduleDto, RegionIdentifier beanInfo, boolean isSkipped);

    void deleteSchedule(Integer id, int ver);

    RegionDto findByVersion(Integer regionVerId);

    String getNumberOfNewVersion(Integer regionVerId);

    boolean isNumberNotUsed(Integer regionVerId, String newVersionNumber);

    long countObjectsInVersion(Integer regionVerId);

    RegionVersionDto findVersionForCurrentProfileBy(String regionCode, String versionNumber);

    RegionVersionDto findExistingVersionBy(String regionCode, String versionNumber, String profileCode);

    RegionVersionDto findVersionBy(String regionCode, String versionNumber);

    /**
     * importRegion and importRegionVersion each have an overload that adds a boolean flag. Of
     * these, only importRegionVersion's Integer return type can hold null; importRegion returns a
     * primitive int.
     */
    int importRegion(RegionDto region);

    int importRegion(RegionDto region, boolean addNewVersion);

    Integer importRegionVersion(RegionVersionDto regionVersion);

    Integer importRegionVersion(RegionVersionDto regionVersion, boolean importingMergeCase);

    void removeAttachedSchedules(int regionVerId);

    RegionVersion findVersionById(Integer regionId);

    void resetSystemVersion(String regionCode, String profileCode);

    void setActiveVersion(String regionCode, String versionNumber);

    void resetSystemVersion(int regionVerId);

    /**
     * RegionScheduleUpdater calls this on its cron schedule; an exception thrown here propagates
     * out of the scheduled method.
     */
    void updateSystemVersions();

    void updateVersionDescription(RegionVersionDto dto);

    Set<String> getUserActiveRegionsCodes(String userName);

    void resetToSystemVersionForCurrentUser();

    void resetToSystemVersionForAllUsers(Integer regionVerId);

    boolean isNotSystemVersionForCurrentUser(String regionCode);

    /**
     * Returns a list of region versions for export purposes.
     *
     * @param regionVersionId the criterion id of the region version to be fetched
     * @return a list of region versions to be exported
     */
    List<RegionVersionDto> getRegionVersionToExport(Integer regionVersionId);

    boolean isNotScheduled(int regionVerId);

    RegionVersionDto findVersionBy(Integer regionId, String versionNumber);

    Date findMaxValidFrom(RegionIdentifier regionIdentifier);

    boolean isRegionUsed(Integer regionId, String profileCode);

    RegionDto getByCode(String code, String profileCode);

    boolean isNotActiveVersionForUser(Integer regionVerId, String userName);

    long deleteRegionBy(@NotNull String regionCode, @NotNull String profileCode);

    /**
     * Profile removal passes a null processController, so implementations are reached with null
     * here.
     */
    void removeRegionWithAttachedElements(int regionId, String profileCode, RegionVersionRemovingController processController);

    void setup(SystemVersionCache systemVersionCache);

    void setup(UserRegionVersionCache userRegionVersionCache);

    RegionDto getRegionInProfileByRegionCode(String profileCode, String regionCode);

    RegionVersionDto getRegionVersionFromRegionByNumber(RegionDto region, String versionNumber);
}
