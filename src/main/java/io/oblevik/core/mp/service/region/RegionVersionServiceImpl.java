/*
 * Manages region versions: it refreshes the version cache from the stored user-region versions,
 * looks versions up as DTOs, creates new inactive versions from a template, and attaches domain
 * objects, parameters, functions or flows to chosen versions. Attaching first loads the target
 * versions as DTOs, then hands them by element type to the domain element service or the facade,
 * and tells the progress listener when that work returns. Every conversion between entities and
 * DTOs goes through the one converter instance held by the service.
 */
package io.oblevik.core.mp.service.region;

import io.oblevik.core.dao.region.RegionDao;
import io.oblevik.core.dao.region.RegionVersionDao;
import io.oblevik.core.dao.region.UserVersionCustomDao;
import io.oblevik.core.domain.region.Region;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionEditionValidationResult;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.dao.common.CommonDao;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.manager.SessionManager;
import io.oblevik.core.mp.manager.VersionCacheManager;
import io.oblevik.core.mp.manager.model.VersionData;
import io.oblevik.core.mp.service.converter.RegionVersionConverter;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.util.ProcessProgressListener;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.sync.SyncResult;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class RegionVersionServiceImpl implements RegionVersionService {

    @Autowired
    private MppFacade facade;

    @Autowired
    private UserVersionCustomDao userVersionDao;

    @Autowired
    private RegionVersionDao regionVersionDao;

    @Autowired
    private RegionDao regionDao;

    @Autowired
    private CommonDao commonDao;

    @Autowired
    private VersionCacheManager versionManager;

    @Autowired
    private DomainElementService domainElementService;


    /**
     * Created here rather than injected; every entity-to-DTO conversion in this class goes through
     * this single instance.
     */
    private RegionVersionConverter regionVersionConverter = new RegionVersionConverter();


    /**
     * Being synchronized keeps two reloads on this bean from syncing the cache at the same time.
     * All stored region versions are read and handed to the cache manager, which reports what
     * changed, so the cache state is printed only when a sync actually altered it.
     */
    @Override
    public synchronized void reloadVersionCache() {
        List<VersionData> versions = userVersionDao.getAllRegionVersions();
        SyncResult<VersionData> sync = versionManager.sync(versions);

        if (sync.hasAnyChanges()) {
            log.debug("\n{}", versionManager.printState());
        }
    }

    /**
     * Also used by attachElementsToVersions to turn the requested version ids into the DTO list
     * passed to each assignment path.
     */
    @Override
    public List<RegionVersionDto> findRegionVersions(List<Integer> regionVersionIds) {
        return this.regionVersionConverter.toDto(regionVersionDao.find(regionVersionIds));
    }

    /**
     * NEVER makes Spring reject a call made inside an active transaction; the save is done by
     * commonDao.persistTx rather than an enclosing transaction.
     */
    @Override
    @Transactional(propagation = Propagation.NEVER)
    public RegionVersionDto createRegionVersion(RegionVersionDto template, String number, boolean archive) {

        log.debug("creating region version: template={}, number={}, archive={}", template, number, archive);
        // An unknown region id throws OblevikIllegalStateException before anything is persisted.
        // Only the template's region and description are used; number and archive come from the
        // arguments.
        Region regionOfThisVersion = getRegionOfThisVersion(template);

        // The helper always sets active to false, so a freshly created version never starts active
        // whatever the template says.
        RegionVersion ver = createRegionVersion(template.getDescription(), number, archive, regionOfThisVersion);
        commonDao.persistTx(ver);

        log.debug("created region version: {}", ver);
        return this.regionVersionConverter.toDto(ver);
    }

    private Region getRegionOfThisVersion(RegionVersionDto template) {
        Integer regionId = template.getRegionId();
        return regionDao
            .findById(regionId)
            .orElseThrow(() -> new OblevikIllegalStateException("Region not found with id: " + regionId));
    }

    /**
     * Builds the entity in memory only; nothing is stored until the caller persists it.
     */
    private RegionVersion createRegionVersion(String description, String number, boolean archive, Region regionOfThisVersion) {
        RegionVersion ver = new RegionVersion();
        ver.setRegion(regionOfThisVersion);
        ver.setActive(false);
        ver.setDescription(description);
        ver.setNumber(number);
        ver.setArchive(archive);
        return ver;
    }

    /**
     * The version ids are resolved once, and that same DTO list goes to whichever path matches the
     * type; FUNCTION and FLOW share one facade call. Any other type throws, after the lookup but
     * before anything is attached. The listener may be null, since finishProcess checks it.
     */
    @Override
    public void attachElementsToVersions(MpElementType elementType, List<Integer> elementsIds, List<Integer> versionIdsToAssign, ProcessProgressListener listener, String currentProfileCode) {
        List<RegionVersionDto> selectedVersions = findRegionVersions(versionIdsToAssign);

        log.info("assigning elements of type [{}]", elementType);
        log.info("element ids to assign:{}", elementsIds);
        log.info("region versions:{}", selectedVersions);


        switch (elementType) {
            case DOMAIN_OBJECT:
                assignDomainElementToVersions(elementsIds, listener, selectedVersions, currentProfileCode);
                break;

            case PARAMETER:
                assignParametersToVersions(elementsIds, selectedVersions, listener, currentProfileCode);
                break;

            case FUNCTION:
            case FLOW:
                assignFunctionToVersions(elementsIds, selectedVersions, listener, currentProfileCode);
                break;

            default:
                throw new OblevikRuntimeException("Unsupported type to set version");
        }


    }

    /**
     * Only the domain path is wrapped in a SessionManager group; the finally block closes the
     * group even if assignment throws, and in that case the listener is never told the process
     * finished.
     */
    private void assignDomainElementToVersions(List<Integer> elementsIds, ProcessProgressListener listener, List<RegionVersionDto> selectedVersions, String currentProfileCode) {
        SessionManager.openGroup();

        try {
            domainElementService.assignRegionVersions(elementsIds, selectedVersions, listener, currentProfileCode);
            finishProcess(listener);
        } finally {
            SessionManager.closeGroup();
        }
    }

    /**
     * The listener is notified only if the facade call returns normally; an exception skips
     * finishProcess.
     */
    private void assignParametersToVersions(List<Integer> elementsIds, List<RegionVersionDto> selectedVersions, ProcessProgressListener listener, String currentProfileCode) {
        facade.assignRegionVersionsToParametersConsideringAliases(elementsIds, selectedVersions, listener, currentProfileCode);
        finishProcess(listener);
    }


    private void assignFunctionToVersions(List<Integer> elementsIds, List<RegionVersionDto> selectedVersions, ProcessProgressListener listener, String currentProfileCode) {
        facade.assignRegionVersionsToFunctions(elementsIds, selectedVersions, listener, currentProfileCode);
        finishProcess(listener);
    }

    /**
     * A null listener simply skips notification; otherwise it receives the localized text for the
     * common.attach.finish message key.
     */
    private void finishProcess(ProcessProgressListener listener) {
        if (Objects.nonNull(listener)) {
            listener.processIsFinished(Messages.message("common.attach.finish"));
        }
    }

    /**
     * Runs in a read-only transaction and maps the DAO's entities to DTOs with the shared
     * converter.
     */
    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersionWithoutDisabled(Integer regionId) {
        log.debug("getting region versions not disabled for edition with region id:{}", regionId);
        List<RegionVersion> byRegionIdWithoutDisabled = regionVersionDao.findByRegionIdWithoutDisabled(regionId);
        return regionVersionConverter.toDto(byRegionIdWithoutDisabled);
    }

    /**
     * Wraps whatever the DAO finds with edition disabled for this work session into a validation
     * result object.
     */
    @Override
    public RegionVersionEditionValidationResult isRegionVersionEditionDisabled(int workSessionId) {
        return new RegionVersionEditionValidationResult(regionVersionDao.findWithEditionDisabled(workSessionId));
    }


}
