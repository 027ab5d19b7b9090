/*
 * Manages regions of a profile, their numbered versions, the schedules that switch a region's
 * system (active) version, and each user's choice of a non-active version to view. Writes go
 * through the region DAOs and JPA queries. After a change, methods refresh the version cache
 * manager and drop the runtime caches handed in through the setup methods, which stay null until
 * those are called. What a user sees in a region is the version of the user's selection row, or
 * the region's active version when there is none. Removals first gather per-version object counts
 * and pass them to a removing controller together with a process handler.
 */
package io.oblevik.core.mp.service.region;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.dao.domain.DomainProfileDao;
import io.oblevik.core.dao.region.RegionDao;
import io.oblevik.core.dao.region.RegionVersionDao;
import io.oblevik.core.dao.region.RegionVersionScheduleDao;
import io.oblevik.core.dao.region.UserRegionVersionDAO;
import io.oblevik.core.dao.region.UserRegionVersionsResult;
import io.oblevik.core.dao.region.UserVersionCustomDao;
import io.oblevik.core.domain.region.Region;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.domain.region.RegionVersionSchedule;
import io.oblevik.core.domain.region.UserRegionVersion;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionMyViewDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.core.mp.facade.task.CloneRegionVersionTask;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.manager.VersionCacheManager;
import io.oblevik.core.mp.manager.model.UserVersionData;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.converter.RegionConverter;
import io.oblevik.core.mp.service.converter.RegionVersionConverter;
import io.oblevik.core.mp.service.converter.RegionVersionScheduleConverter;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.helper.ParamInfo;
import io.oblevik.core.mp.service.util.ProcessProgressListener;
import io.oblevik.core.mp.service.worksession.ProcessHandler;
import io.oblevik.runtime.cache.UserRegionVersionCache;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.provider.MpScheduleProvider;
import io.oblevik.runtime.version.system.SystemVersionCache;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Regions and their versions, schedules and user version views, on the region DAOs. The runtime
 * caches handed over at start are dropped whenever versions change, so the engine reads them anew.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RegionServiceImpl implements RegionService {

    /**
     * Number given to the version created with a new region when the DTO carries no initial
     * version number.
     */
    private static final String FIRST_VERSION_NUMBER = "1";

    private final RegionDao regionDao;
    private final RegionVersionDao regionVersionDao;
    private final RegionVersionScheduleDao scheduleDao;
    private final UserRegionVersionDAO userRegionVersionDao;
    private final UserVersionCustomDao userVersionCustomDao;
    private final UserVersionDaoFacade userVersionDao;
    private final VersionCacheManager versionCacheManager;
    private final DomainProfileDao profileDao;

    /**
     * These four collaborators are injected as lazy proxies resolved on first call, unlike the
     * final fields filled through the generated constructor.
     */
    @Lazy
    @Autowired
    private MpCrudService2 crudService;

    @Lazy
    @Autowired
    private FunctionManager functionManager;

    @Lazy
    @Autowired
    private FunctionCacheManager functionCacheManager;

    @Lazy
    @Autowired
    private DomainElementService domainElementService;

    /**
     * Runs the count and bulk archive queries, and is flushed and cleared after a version is
     * activated.
     */
    @PersistenceContext
    private EntityManager entityManager;

    private final RegionConverter regionConverter = new RegionConverter();
    private final RegionVersionConverter versionConverter = new RegionVersionConverter();
    private final RegionVersionScheduleConverter scheduleConverter = new RegionVersionScheduleConverter();

    /**
     * Runtime caches handed in through the setup methods. Each may be null, so every invalidation
     * checks it first.
     */
    private MpScheduleProvider scheduleProvider;
    private SystemVersionCache systemVersionCache;
    private UserRegionVersionCache userRegionVersionCache;

    @Override
    public void setup(MpScheduleProvider scheduleProvider) {
        this.scheduleProvider = scheduleProvider;
    }

    @Override
    public void setup(SystemVersionCache systemVersionCache) {
        this.systemVersionCache = systemVersionCache;
    }

    @Override
    public void setup(UserRegionVersionCache userRegionVersionCache) {
        this.userRegionVersionCache = userRegionVersionCache;
    }

    @Override
    public List<RegionDto> getAllRegions(String profileCode, String activeRegions) {
        return regionConverter.toDto(regionDao.findAllRegions(profileCode));
    }

    /**
     * Rows come back one per user version and are grouped by region code. The LinkedHashMap keeps
     * regions in the order their first row arrives, so rows A1, B2, A3 give [A: 1, 3], [B: 2].
     */
    @Override
    public List<UserRegionVersionsDto> getUserRegionVersions(String code, String userName) {
        Map<String, List<UserVersionDto>> byRegion = new LinkedHashMap<>();
        for (UserRegionVersionsResult row : regionVersionDao.findUserVersions(userName, code)) {
            byRegion.computeIfAbsent(row.getRegionCode(), k -> new ArrayList<>()).add(new UserVersionDto(row));
        }
        List<UserRegionVersionsDto> result = new ArrayList<>();
        byRegion.forEach((regionCode, versions) -> result.add(new UserRegionVersionsDto(regionCode, versions)));
        return result;
    }

    @Override
    public List<RegionDto> getAllRegionsForCurrentProfile(String profileCode) {
        return getAllRegions(profileCode, null);
    }

    /**
     * Marks the region and its versions archived instead of deleting rows. The runtime caches are
     * dropped even when no region has that id.
     */
    @Override
    @Transactional
    public void removeRegionBy(Integer regionId, String profileCode) {
        regionDao.findById(regionId).ifPresent(region -> {
            log.info("removing region {} of profile {}", region.getCode(), profileCode);
            region.archive();
            regionVersionDao.setArchive(regionId);
            regionDao.save(region);
        });
        invalidateRuntimeCaches();
    }

    @Override
    @Transactional
    public void save(RegionDto region) {
        importRegion(region);
    }

    /**
     * Only the description changes, so no cache is refreshed. An unknown code is ignored.
     */
    @Override
    @Transactional
    public void updateDescription(String code, String profileCode, String description) {
        Region region = regionDao.findByCode(code, profileCode);
        if (region != null) {
            region.setDescription(description);
            regionDao.save(region);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersion(Integer id) {
        return getRegionVersion(id, Sort.Direction.ASC);
    }

    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersions(Set<Integer> ids) {
        return versionConverter.toDto(regionVersionDao.findAllByRegionIds(ids));
    }

    /**
     * Versions are ordered by id in the given direction.
     */
    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersion(Integer id, Sort.Direction direction) {
        return versionConverter.toDto(regionVersionDao.find(id, Sort.by(direction, "id")));
    }

    /**
     * Builds statistics for this one version and hands them to the controller with the version
     * removal handler. An id with no version does nothing.
     */
    @Override
    @Transactional
    public void removeVersionBy(Integer id, String profileCode, RegionVersionRemovingController processController) {
        RegionVersion version = regionVersionDao.findByIdEager(id).orElse(null);
        if (version == null) {
            return;
        }
        List<RegionVersionStatistics> statistics = List.of(statistics(version));
        RemoveVersionConfiguration configuration = new RemoveVersionConfiguration(
                version.getRegion().getId(), profileCode, statistics, processController);
        decide(new RemoveVersionProcessHandler(this, versionCacheManager, configuration), processController, statistics);
    }

    /**
     * Elements are archived only when the counts show domain elements or flows. Then the user
     * selections of the version and those of the region's schedules that point at it are deleted.
     * The version itself stays as an inactive, archived row.
     */
    @Override
    @Transactional
    public void removeVersionBy(RegionVersionStatistics rvStatistics, RegionVersionRemovingController processController,
                                String profileCode) {
        RegionVersion version = rvStatistics.getVersion();
        log.info("removing version {}/{} of profile {}", rvStatistics.getRegionCode(), rvStatistics.getVersionNumber(), profileCode);
        if (rvStatistics.hasElements() || rvStatistics.hasFlows()) {
            archiveElementsOf(version.getId());
        }
        userRegionVersionDao.deleteByRegionVersion(version.getId());
        scheduleDao.deleteAll(scheduleDao.getScheduleByRegion(rvStatistics.getRegionId()).stream()
                .filter(schedule -> Objects.equals(schedule.getRegionVersion().getId(), version.getId()))
                .collect(Collectors.toList()));
        // Reloads the version in the current persistence context when it can, so the flag changes
        // are saved on the managed entity rather than on the copy carried in the statistics.
        RegionVersion managed = regionVersionDao.findById(version.getId()).orElse(version);
        managed.setActive(false);
        managed.setArchive(true);
        regionVersionDao.save(managed);
        invalidateRuntimeCaches();
    }

    @Override
    @Transactional
    public void removeRegionVersionsWithElements(List<RegionVersionStatistics> statistics,
                                                 RegionVersionRemovingController processController, String profileCode) {
        for (RegionVersionStatistics statistic : statistics) {
            removeVersionBy(statistic, processController, profileCode);
        }
    }

    @Override
    public List<RegionMyViewDto> getAllRegionsMyView(String profileCode) {
        return regionDao.findAllRegionsMyView(LoginHelper.getCurrentUserName(), profileCode);
    }

    /**
     * Only non-null switched versions are collected. The set drops duplicates and keeps the DAO
     * order.
     */
    @Override
    public Set<Integer> getUserRegionVersionsIdForCurrentUser(String profileCode) {
        Set<Integer> ids = new LinkedHashSet<>();
        regionDao.findAllRegionVersionsId(LoginHelper.getCurrentUserName(), profileCode).forEach(dto -> {
            if (dto.getSwitchedVersion() != null) {
                ids.add(dto.getSwitchedVersion());
            }
        });
        return ids;
    }

    @Override
    public List<RegionMyViewDto> getAllRegionsMyViewBy(String profileCode) {
        return getAllRegionsMyView(profileCode);
    }

    /**
     * Any earlier selection of this user in the region is removed first, so this path leaves at
     * most one selection row per user and region. Choosing the region's active version leaves no
     * row at all, which returns the user to the system version. The user's cached view is then
     * rebuilt.
     */
    @Override
    @Transactional
    public void selectVersion(RegionVersionDto regionVersion) {
        String user = LoginHelper.getCurrentUserName();
        RegionVersion version = regionVersionDao.findByIdEager(regionVersion.getId()).orElseThrow();
        userVersionDao.deleteAll(userVersionDao.findUserVersion(user, version.getRegion().getId()));
        if (!version.isActive()) {
            UserRegionVersion userVersion = new UserRegionVersion();
            userVersion.setUserName(user);
            userVersion.setRegionVersion(version);
            userVersionDao.save(userVersion);
        }
        reloadUserView(user);
    }

    /**
     * Copies a version's content into a prepared target in a fixed order. Temporary parameters are
     * activated and recorded as target parameters, then the source version's head functions are
     * copied, then its domain objects. The version cache is reloaded last.
     */
    @Override
    public void submitToCopyRegionVersion(CloneRegionVersionTask cloneRegionVersionTask, ProcessProgressListener listener, String profileCode) {
        // the task comes prepared (MppFacade.cloneRegionVersion); submitting activates its temporary copies
        for (ParamInfo temporary : cloneRegionVersionTask.getTemporaryParameters()) {
            cloneRegionVersionTask.addTargetParameter(crudService.activateParameter(temporary.pid(), temporary.code()));
        }
        RegionVersionDto source = cloneRegionVersionTask.getSourceVersion();
        RegionVersionDto target = cloneRegionVersionTask.getTargetVersion();
        // Takes from the function cache only head functions whose region version id equals the
        // source version's id.
        functionCacheManager.getAll().values().stream()
                .filter(f -> f.isHead() && Objects.equals(f.getRegionVersionId(), source.getId()))
                .forEach(f -> functionManager.copyToRegionVersion(f, target, false, profileCode));
        domainElementService.copyObjectsToNewVersion(source, target, listener, profileCode);
        reloadVersionCache();
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<RegionVersionDto> getUserActiveVersions(String userName) {
        // callers pass the current profile code: the versions the current user sees in it, one per region
        return versionConverter.toDto(new ArrayList<>(getUserActiveVersionEntities(userName)));
    }

    /**
     * The argument is used as the profile code. Active versions of the profile go in first, keyed
     * by region code. The current user's non-archived selections then overwrite them, so region A
     * with active version 1 and a user selection A 3 yields A → 3.
     */
    @Override
    @Transactional(readOnly = true)
    public Collection<RegionVersion> getUserActiveVersionEntities(String userName) {
        String profileCode = userName;
        Map<String, RegionVersion> byRegion = new LinkedHashMap<>();
        regionVersionDao.findActive(profileCode).forEach(v -> byRegion.put(v.getRegionCode(), v));
        userVersionDao.findNotArchivedVersions(LoginHelper.getCurrentUserName(), profileCode)
                .forEach(v -> byRegion.put(v.getRegionCode(), v));
        return byRegion.values();
    }

    @Override
    public List<RegionVersion> getAllVersions(String profileCode) {
        return regionVersionDao.findByRegionProfileCodeAndArchiveFalse(profileCode);
    }

    @Override
    public void reloadUserViewCache(String profileCode) {
        reloadUserView(LoginHelper.getCurrentUserName());
    }

    /**
     * Reloads the view of each distinct user that has a selection of the version, once per user.
     */
    @Override
    public void reloadUsersViewCacheByRegionVersion(Integer regionVersionId) {
        userVersionDao.getUserVersions(regionVersionId).stream().map(UserVersionData::getUser).distinct()
                .forEach(this::reloadUserView);
    }

    /**
     * Synchronized so that two reloads on this service don't interleave syncing all versions with
     * loading the user versions. The runtime caches are dropped afterwards.
     */
    @Override
    public synchronized void reloadVersionCache() {
        versionCacheManager.sync(userVersionCustomDao.getAllRegionVersions());
        versionCacheManager.putAllUserVersions(userVersionCustomDao.getUserRegionVersions());
        invalidateRuntimeCaches();
    }

    /**
     * An id with no stored version counts as not active.
     */
    @Override
    public boolean isNotActiveVersion(int regionVersionId) {
        return regionVersionDao.findById(regionVersionId).map(v -> !v.isActive()).orElse(true);
    }

    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionScheduleDto> getRegionSchedule(int regionVersionId) {
        // callers pass a region id
        return scheduleConverter.toDtoWithDate(scheduleDao.getScheduleByRegion(regionVersionId));
    }

    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersionListWithoutOne(Integer regionVersionId, Integer regionId) {
        return versionConverter.toDto(regionVersionDao.findByRegionIdWithoutOne(regionId, regionVersionId));
    }

    @Override
    @Transactional
    public void saveSchedule(RegionVersionScheduleDto scheduleDto) {
        RegionVersion version = regionVersionDao.findById(scheduleDto.getRegionVersionId()).orElseThrow();
        storeSchedule(scheduleDto, version);
    }

    @Override
    @Transactional
    public void saveSchedule(RegionVersionScheduleDto scheduleDto, RegionIdentifier beanInfo, boolean isSkipped) {
        // The DTO's version id is used only when isSkipped is set. Otherwise, or when that id
        // finds nothing, the version is looked up by profile, region code and the DTO's number,
        // and a miss raises IllegalArgumentException.
        RegionVersion version = isSkipped && scheduleDto.getRegionVersionId() != null
                ? regionVersionDao.findById(scheduleDto.getRegionVersionId()).orElse(null)
                : null;
        if (version == null) {
            version = regionVersionDao.findBy(beanInfo.getProfileCode(), beanInfo.getRegionCode(), scheduleDto.getNumber());
        }
        if (version == null) {
            throw new IllegalArgumentException("No version " + scheduleDto.getNumber() + " in region " + beanInfo.getRegionCode());
        }
        storeSchedule(scheduleDto, version);
    }

    /**
     * Updates the schedule with the DTO's id when that row exists; otherwise, including an id that
     * finds no row, it creates a new one. editableTo falls back to validFrom. The saved id is
     * written back into the DTO for the caller.
     */
    private void storeSchedule(RegionVersionScheduleDto scheduleDto, RegionVersion version) {
        RegionVersionSchedule schedule = scheduleDto.getId() != null
                ? scheduleDao.findById(scheduleDto.getId()).orElseGet(RegionVersionSchedule::new)
                : new RegionVersionSchedule();
        schedule.setRegionVersion(version);
        schedule.setValidFrom(scheduleDto.getValidFrom());
        schedule.setEditableTo(scheduleDto.getEditableTo() != null ? scheduleDto.getEditableTo() : scheduleDto.getValidFrom());
        scheduleDto.setId(scheduleDao.save(schedule).getId());
        invalidateRuntimeCaches();
    }

    @Override
    @Transactional
    public void deleteSchedule(Integer id, int ver) {
        // callers pass the schedule id and the region id
        scheduleDao.findById(id).ifPresent(scheduleDao::delete);
        invalidateRuntimeCaches();
    }

    @Override
    public RegionDto findByVersion(Integer regionVerId) {
        Region region = regionDao.findByVersion(regionVerId);
        return region == null ? null : regionConverter.toDto(region);
    }

    /**
     * Takes the largest purely numeric number among the region's versions and adds one, skipping
     * numbers that are not numeric. Numbers 1, 3 and 2a give a max of 3 and return 4. A region
     * with no numeric number returns 1.
     */
    @Override
    public String getNumberOfNewVersion(Integer regionVerId) {
        Integer regionId = regionVersionDao.findRegionId(regionVerId);
        int max = regionVersionDao.findAllByRegionId(regionId).stream().map(RegionVersion::getNumber)
                .filter(n -> n != null && n.matches("\\d+")).mapToInt(Integer::parseInt).max().orElse(0);
        return String.valueOf(max + 1);
    }

    /**
     * True when no non-archived version of the same region already has the proposed number.
     */
    @Override
    public boolean isNumberNotUsed(Integer regionVerId, String newVersionNumber) {
        return regionVersionDao.countNotArchived(regionVersionDao.findRegionId(regionVerId), newVersionNumber) == 0;
    }

    /**
     * Sums the four counts from statistics. An unknown id gives 0.
     */
    @Override
    public long countObjectsInVersion(Integer regionVerId) {
        RegionVersion version = regionVersionDao.findByIdEager(regionVerId).orElse(null);
        return version == null ? 0 : statistics(version).getTotal();
    }

    @Override
    @Transactional(readOnly = true)
    public RegionVersionDto findVersionForCurrentProfileBy(String regionCode, String versionNumber) {
        // callers pass the region code and the current profile code: the version the current user sees
        String profileCode = versionNumber;
        // The second argument serves as the profile code. The user's own selection is looked up
        // first, and the two-argument region lookup is used only when there is none.
        RegionVersion version = userVersionDao.findVersion(LoginHelper.getCurrentUserName(), profileCode, regionCode);
        if (version == null) {
            version = regionVersionDao.findBy(profileCode, regionCode);
        }
        return version == null ? null : versionConverter.toDto(version);
    }

    @Override
    public RegionVersionDto findExistingVersionBy(String regionCode, String versionNumber, String profileCode) {
        // callers pass (profile, region code, version number)
        RegionVersion version = regionVersionDao.findBy(regionCode, versionNumber, profileCode);
        return version == null ? null : versionConverter.toDto(version);
    }

    @Override
    @Transactional(readOnly = true)
    public RegionVersionDto findVersionBy(String regionCode, String versionNumber) {
        // callers pass (region code, profile code): the active version of that region in that profile
        RegionVersion version = regionVersionDao.findBy(versionNumber, regionCode);
        return version == null ? null : versionConverter.toDto(version);
    }

    @Override
    @Transactional
    public int importRegion(RegionDto region) {
        return importRegion(region, true);
    }

    /**
     * A region that already exists with this code and profile only takes a non-null description
     * and returns its id, with no new version and no cache reload. A new region gets its profile
     * by code, or none if the code is unknown. When addNewVersion is set, it also gets one active
     * version numbered from the DTO, or 1.
     */
    @Override
    @Transactional
    public int importRegion(RegionDto regionDto, boolean addNewVersion) {
        Region existing = regionDao.findByCode(regionDto.getCode(), regionDto.getProfileCode());
        if (existing != null) {
            if (regionDto.getDescription() != null) {
                existing.setDescription(regionDto.getDescription());
            }
            return existing.getId();
        }
        Region region = new Region();
        region.setCode(regionDto.getCode());
        region.setDescription(regionDto.getDescription());
        region.setProfile(profileDao.findByCode(regionDto.getProfileCode()).orElse(null));
        region = regionDao.save(region);
        // The generated id is written back so the caller's DTO refers to the stored region.
        regionDto.setId(region.getId());
        if (addNewVersion) {
            RegionVersion version = new RegionVersion();
            version.setRegion(region);
            version.setNumber(regionDto.getInitialVersion() != null ? regionDto.getInitialVersion() : FIRST_VERSION_NUMBER);
            version.setDescription(regionDto.getDescription());
            version.setActive(true);
            regionVersionDao.save(version);
        }
        reloadVersionCache();
        return region.getId();
    }

    @Override
    @Transactional
    public Integer importRegionVersion(RegionVersionDto regionVersion) {
        return importRegionVersion(regionVersion, false);
    }

    /**
     * The version is found by id when the DTO has one, else by region id and number. An existing
     * version is changed only in the merge case; otherwise null is returned and nothing is
     * written.
     */
    @Override
    @Transactional
    public Integer importRegionVersion(RegionVersionDto dto, boolean importingMergeCase) {
        RegionVersion version = dto.getId() != null ? regionVersionDao.findById(dto.getId()).orElse(null)
                : regionVersionDao.findBy(dto.getRegionId(), dto.getNumber());
        if (version != null && !importingMergeCase) {
            return null;
        }
        if (version == null) {
            version = new RegionVersion();
            version.setRegion(regionDao.findById(dto.getRegionId()).orElseThrow());
            version.setNumber(dto.getNumber());
        }
        version.setDescription(dto.getDescription());
        version.setEditionDisable(dto.isEditionDisable());
        // When the DTO asks for activation, the DAO reset for the region runs before this version
        // is flagged active, the same order activate follows.
        if (dto.isActive() && !version.isActive()) {
            regionVersionDao.resetSystemActive(version.getRegion().getId());
            version.setActive(true);
        }
        Integer id = regionVersionDao.save(version).getId();
        dto.setId(id);
        invalidateRuntimeCaches();
        return id;
    }

    @Override
    @Transactional
    public void removeAttachedSchedules(int regionVerId) {
        // callers pass a region id
        scheduleDao.deleteAll(scheduleDao.getScheduleByRegion(regionVerId));
        invalidateRuntimeCaches();
    }

    @Override
    public RegionVersion findVersionById(Integer regionId) {
        return regionVersionDao.findByIdEager(regionId).orElse(null);
    }

    @Override
    @Transactional
    public void resetSystemVersion(String regionCode, String profileCode) {
        Region region = regionDao.findByCode(regionCode, profileCode);
        if (region != null) {
            userVersionDao.deleteAll(userVersionDao.findUserVersion(LoginHelper.getCurrentUserName(), region.getId()));
            reloadUserView(LoginHelper.getCurrentUserName());
        }
    }

    /**
     * The version is looked up in the current user's profile. An unknown region or number does
     * nothing.
     */
    @Override
    @Transactional
    public void setActiveVersion(String regionCode, String versionNumber) {
        String profileCode = LoginHelper.getCurrentProfileCode();
        RegionVersion version = regionVersionDao.findBy(profileCode, regionCode, versionNumber);
        if (version != null) {
            activate(version);
        }
    }

    @Override
    @Transactional
    public void resetSystemVersion(int regionVerId) {
        userVersionDao.resetSystemVersion(regionVerId);
        reloadUsersViewCacheByRegionVersion(regionVerId);
    }

    /**
     * Visits each region that has schedules. The chosen schedule's version is activated only when
     * it is neither active nor archived. The version cache is reloaded once, after all regions.
     */
    @Override
    @Transactional
    public void updateSystemVersions() {
        Date now = new Date();
        // findFirst takes the first schedule, in the DAO's order, whose validFrom is not after
        // now. A validFrom equal to now counts as passed.
        for (Integer regionId : regionVersionDao.findIdsOfRegionsWithSchedule()) {
            // the schedule whose validFrom passed last decides the region's system version
            scheduleDao.getScheduleByRegion(regionId).stream()
                    .filter(schedule -> !schedule.getValidFrom().after(now))
                    .findFirst()
                    .map(RegionVersionSchedule::getRegionVersion)
                    .filter(version -> !version.isActive() && !version.isArchive())
                    .ifPresent(this::activate);
        }
        reloadVersionCache();
    }

    /**
     * Calls the region-wide user-selection delete and active reset through the DAOs, then marks
     * this version active.
     */
    private void activate(RegionVersion version) {
        int regionId = version.getRegion().getId();
        log.info("activating version {} of region {}", version.getNumber(), version.getRegionCode());
        userRegionVersionDao.deleteActiveSystem(regionId);
        regionVersionDao.resetSystemActive(regionId);
        regionVersionDao.setSystemActive(version.getId());
        // Flush writes pending changes first. Clear then detaches the entities loaded earlier in
        // the transaction, so later reads in it load version rows from the database instead of
        // returning copies with the old flags.
        entityManager.flush();
        entityManager.clear();
        invalidateRuntimeCaches();
    }

    @Override
    @Transactional
    public void updateVersionDescription(RegionVersionDto dto) {
        regionVersionDao.updateDescription(dto.getId(), dto.getDescription());
    }

    @Override
    @Transactional(readOnly = true)
    public Set<String> getUserActiveRegionsCodes(String userName) {
        return getUserActiveVersionEntities(userName).stream().map(RegionVersion::getRegionCode)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The DAO resets the current user's selections, then that user's cached view is rebuilt.
     */
    @Override
    @Transactional
    public void resetToSystemVersionForCurrentUser() {
        userVersionDao.resetSystemVersion(LoginHelper.getCurrentUserName());
        reloadUserView(LoginHelper.getCurrentUserName());
    }

    @Override
    @Transactional
    public void resetToSystemVersionForAllUsers(Integer regionVerId) {
        resetSystemVersion(regionVerId);
    }

    /**
     * True only when the user has a selection in the region and it points to a version that is not
     * active.
     */
    @Override
    public boolean isNotSystemVersionForCurrentUser(String regionCode) {
        String profileCode = LoginHelper.getCurrentProfileCode();
        RegionVersion userVersion = userVersionDao.findVersion(LoginHelper.getCurrentUserName(), profileCode, regionCode);
        return userVersion != null && !userVersion.isActive();
    }

    /**
     * Returns an empty list for a null or unknown id, else a list with one DTO.
     */
    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersionToExport(Integer regionVersionId) {
        return regionVersionId == null ? List.of()
                : regionVersionDao.findById(regionVersionId).map(v -> List.of(versionConverter.toDto(v))).orElse(List.of());
    }

    /**
     * No earliest validFrom means the version has no schedule.
     */
    @Override
    public boolean isNotScheduled(int regionVerId) {
        return scheduleDao.findMinValidDateFor(regionVerId) == null;
    }

    @Override
    @Transactional(readOnly = true)
    public RegionVersionDto findVersionBy(Integer regionId, String versionNumber) {
        RegionVersion version = regionVersionDao.findBy(regionId, versionNumber);
        return version == null ? null : versionConverter.toDto(version);
    }

    @Override
    public Date findMaxValidFrom(RegionIdentifier regionIdentifier) {
        return scheduleDao.findMaxValidFrom(regionIdentifier.getProfileCode(), regionIdentifier.getRegionCode());
    }

    /**
     * True as soon as any version of the region holds a non-archived domain element, parameter,
     * function or flow.
     */
    @Override
    public boolean isRegionUsed(Integer regionId, String profileCode) {
        return regionVersionDao.findAllByRegionId(regionId).stream().anyMatch(v -> statistics(v).getTotal() > 0);
    }

    @Override
    public RegionDto getByCode(String code, String profileCode) {
        Region region = regionDao.findByCode(code, profileCode);
        return region == null ? null : regionConverter.toDto(region);
    }

    /**
     * True only when the user has no selection row for the version and it is not the system active
     * version.
     */
    @Override
    public boolean isNotActiveVersionForUser(Integer regionVerId, String userName) {
        return userVersionDao.count(regionVerId, userName) == 0 && isNotActiveVersion(regionVerId);
    }

    /**
     * Returns the number of regions the DAO reports as deleted, after reloading the version cache.
     */
    @Override
    @Transactional
    public long deleteRegionBy(@NotNull String regionCode, @NotNull String profileCode) {
        long removed = regionDao.deleteByCodeAndProfileCode(regionCode, profileCode).size();
        reloadVersionCache();
        return removed;
    }

    /**
     * Missing or already archived regions are skipped. Otherwise the statistics of every version
     * of the region go to the controller along with the region removal handler.
     */
    @Override
    @Transactional
    public void removeRegionWithAttachedElements(int regionId, String profileCode, RegionVersionRemovingController processController) {
        Region region = regionDao.findById(regionId).orElse(null);
        if (region == null || region.isArchive()) {
            return;
        }
        List<RegionVersionStatistics> statistics = regionVersionDao.findAllByRegionId(regionId).stream()
                .map(this::statistics).collect(Collectors.toList());
        RemoveVersionConfiguration configuration = new RemoveVersionConfiguration(regionId, profileCode, statistics, processController);
        decide(new RemoveRegionProcessHandler(this, versionCacheManager, configuration), processController, statistics);
    }

    /**
     * Without a controller, a ForcedVersionRemovingController is used. The handler is set on it
     * before makeDecision is called.
     */
    private void decide(ProcessHandler handler, RegionVersionRemovingController controller, List<RegionVersionStatistics> statistics) {
        RegionVersionRemovingController decider = controller != null ? controller : new ForcedVersionRemovingController();
        decider.setProcessHandler(handler);
        decider.makeDecision(statistics);
    }

    @Override
    public RegionDto getRegionInProfileByRegionCode(String profileCode, String regionCode) {
        return getByCode(regionCode, profileCode);
    }

    @Override
    @Transactional(readOnly = true)
    public RegionVersionDto getRegionVersionFromRegionByNumber(RegionDto region, String versionNumber) {
        return region == null ? null : findVersionBy(region.getId(), versionNumber);
    }

    /**
     * Counts the version's non-archived domain elements, parameters, non-flow functions and flow
     * functions, passed to the constructor in that order.
     */
    private RegionVersionStatistics statistics(RegionVersion version) {
        int id = version.getId();
        return new RegionVersionStatistics(version.getRegion(), version,
                count("select count(d) from DomainElement d where d.regionVersion.id = :id and d.archive = false", id),
                count("select count(p) from Parameter p where p.regionVersion.id = :id and p.archive = false", id),
                count("select count(f) from Function f where f.regionVersion.id = :id and f.archive = false and f.type <> 'flow'", id),
                count("select count(f) from Function f where f.regionVersion.id = :id and f.archive = false and f.type = 'flow'", id));
    }

    private long count(String query, int versionId) {
        return entityManager.createQuery(query, Long.class).setParameter("id", versionId).getSingleResult();
    }

    /**
     * Bulk-archives the version's parameters, functions and domain elements with one shared
     * timestamp. These JPQL bulk updates do not change entities already loaded in the persistence
     * context.
     */
    private void archiveElementsOf(int versionId) {
        Date now = new Date();
        for (String entity : List.of("Parameter", "Function", "DomainElement")) {
            entityManager.createQuery("update " + entity + " set archive = true, lastUpdate = :now"
                            + " where regionVersion.id = :id and archive = false")
                    .setParameter("now", now)
                    .setParameter("id", versionId)
                    .executeUpdate();
        }
    }

    /**
     * Clears the user's view in the cache manager before loading that user's selections again, so
     * removed selections don't stay cached. Of the runtime caches, only the user-version cache is
     * dropped here.
     */
    private void reloadUserView(String user) {
        versionCacheManager.clearUserView(user);
        versionCacheManager.putAllUserVersions(userVersionDao.getUserVersions(user));
        if (userRegionVersionCache != null) {
            userRegionVersionCache.invalidate();
        }
    }

    /**
     * Drops each runtime cache that a setup call has supplied.
     */
    private void invalidateRuntimeCaches() {
        if (scheduleProvider != null) {
            scheduleProvider.invalidate();
        }
        if (systemVersionCache != null) {
            systemVersionCache.invalidate();
        }
        if (userRegionVersionCache != null) {
            userRegionVersionCache.invalidate();
        }
    }
}
