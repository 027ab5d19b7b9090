/*
 * Publishing first computes cohesion in a read-only transaction, then passes the three resulting
 * sets to a ChangedElementController, and the controller's callback publishes under a per-session
 * lock that is released afterwards. Reverting sends each session element to the parameter,
 * function or domain service according to its type and stops at the first failure. Region
 * operations wrap their changes in a SessionManager group: functions and flows are copied into
 * each version, parameters are prepared and then submitted through the parameter manager, and a
 * clone creates the next numbered version before copying the source's head parameters.
 */
package io.oblevik.core.mp.facade;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.dao.region.RegionVersionDao;
import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.worksession.CohesionConflictElement;
import io.oblevik.core.mp.api.dto.worksession.ConflictReason;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionChangedElementDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionCohesionVerificationResult;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.dao.WorkSessionDao;
import io.oblevik.core.mp.dao.WorkSessionElementDao;
import io.oblevik.core.mp.facade.exception.RevertSessionElementException;
import io.oblevik.core.mp.helper.RegionVersionHelper;
import io.oblevik.core.mp.facade.task.CloneRegionVersionTask;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.manager.SessionManager;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.ImportParameterEntriesExecutor;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.domain.DomainCacheService;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.helper.ParamInfoOrigin;
import io.oblevik.core.mp.service.region.RegionVersionService;
import io.oblevik.core.mp.service.util.ProcessProgressListener;
import io.oblevik.core.mp.service.worksession.ChangedElementController;
import io.oblevik.core.mp.service.worksession.ForceProcessChangedElementController;
import io.oblevik.core.mp.service.worksession.WorkSessionConcurrentPublishException;
import io.oblevik.core.mp.service.worksession.WorkSessionLockedException;
import io.oblevik.core.mp.service.worksession.WorkSessionNoSessionException;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.core.mp.service.worksession.WorkSessionUtil;
import io.oblevik.core.session.domain.check.DomainStateCheckerFacade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

/**
 * Publishing, reverting and region (re)assignment of work-session content. The per-type publication
 * itself (parameters, functions, flows, the PUBLISHED status, element and state listeners) is the
 * transactional {@link WorkSessionService#publishWorkSessionTx}; this facade adds the cohesion check,
 * the controller's decision and the lock against concurrent publishing around it.
 * Where the interface names the last argument userCode/user, callers pass their current profile code.
 */
@Service
@Slf4j
public class MppFacadeImpl implements MppFacade {

    private final WorkSessionService workSessionService;
    private final WorkSessionDao workSessionDao;
    private final WorkSessionElementDao workSessionElementDao;
    private final ParameterManager parameterManager;
    private final FunctionManager functionManager;
    private final ParamCacheManager paramCacheManager;
    private final DomainElementService domainElementService;
    private final DomainCacheService domainCacheService;
    private final DomainStateCheckerFacade domainStateCheckerFacade;
    private final RegionVersionDao regionVersionDao;
    // RegionVersionServiceImpl injects this facade, so the service is looked up when first needed
    private final ObjectProvider<RegionVersionService> regionVersionService;
    /**
     * Read-only template used only by verifyWorkSessionCohesion; the read-only flag is set once in
     * the constructor.
     */
    private final TransactionTemplate readOnlyTx;

    public MppFacadeImpl(WorkSessionService workSessionService, WorkSessionDao workSessionDao,
                         WorkSessionElementDao workSessionElementDao, ParameterManager parameterManager,
                         FunctionManager functionManager, ParamCacheManager paramCacheManager,
                         DomainElementService domainElementService, DomainCacheService domainCacheService,
                         DomainStateCheckerFacade domainStateCheckerFacade, RegionVersionDao regionVersionDao,
                         ObjectProvider<RegionVersionService> regionVersionService,
                         PlatformTransactionManager transactionManager) {
        this.workSessionService = workSessionService;
        this.workSessionDao = workSessionDao;
        this.workSessionElementDao = workSessionElementDao;
        this.parameterManager = parameterManager;
        this.functionManager = functionManager;
        this.paramCacheManager = paramCacheManager;
        this.domainElementService = domainElementService;
        this.domainCacheService = domainCacheService;
        this.domainStateCheckerFacade = domainStateCheckerFacade;
        this.regionVersionDao = regionVersionDao;
        this.regionVersionService = regionVersionService;
        this.readOnlyTx = new TransactionTemplate(transactionManager);
        this.readOnlyTx.setReadOnly(true);
    }

    // ---------------------------------------------------------------- revert

    @Override
    public void revertSessionElements(List<WorkSessionElement> elements, String userCode) {
        // Elements are reverted in list order; those reverted before a failure stay reverted, and
        // the ones after it are not attempted.
        for (WorkSessionElement element : elements) {
            log.debug("reverting session element: {}", element);
            try {
                switch (element.getElementType()) {
                    // Only the parameter manager is given the profile code; function and flow
                    // reverts take the element alone.
                    case PARAMETER -> parameterManager.revert(element, userCode);
                    case FUNCTION, FLOW -> functionManager.revert(element);
                    // Domain objects are taken out of the session here, right after their revert;
                    // the other types leave that to their managers.
                    case DOMAIN_OBJECT -> {
                        domainElementService.revertDomainElementModification(
                                element.getElementId(), element.getOperation(), userCode);
                        workSessionService.removeElementFromSession(MpElementType.DOMAIN_OBJECT,
                                element.getElementId(), element.getSessionId());
                    }
                    default -> throw new IllegalStateException("Unsupported element type: " + element.getElementType());
                }
            } catch (RuntimeException e) {
                // Any runtime failure, including an unsupported type, is rethrown with the element
                // id and session id attached.
                throw new RevertSessionElementException(element.getElementId(), element.getSessionId(), e);
            }
        }
    }

    // ---------------------------------------------------------------- publish

    @Override
    public void publishWorkSession(int id) {
        // A null comment, then on to the overload that supplies the profile code.
        publishWorkSession(id, null);
    }

    @Override
    public void publishWorkSession(int id, String comment) {
        // Uses the current profile code and a ForceProcessChangedElementController, with no
        // progress listener.
        publishWorkSession(LoginHelper.getCurrentProfileCode(), id, comment, new ForceProcessChangedElementController(), null);
    }

    @Override
    public void publishWorkSession(String code, int id, ChangedElementController controller) {
        publishWorkSession(code, id, null, controller, null);
    }

    @Override
    public void publishWorkSession(String code, int id, String comment, ChangedElementController controller,
                                   ProcessProgressListener progress) {
        log.info("publishing work session sid={}", id);
        // A null controller falls back to the forcing one, so the decision below is never asked of
        // null.
        ChangedElementController decider = controller != null ? controller : new ForceProcessChangedElementController();
        // Cohesion is computed once, before the handler exists; the lambda captures this result
        // and uses its set sizes in the not-published log line.
        WorkSessionCohesionVerificationResult cohesion = verifyWorkSessionCohesion(id);
        // The handler is registered before the decision is asked for; the controller reports its
        // verdict through it, and only true leads to publishing.
        decider.setHandler(process -> {
            if (process) {
                publishLocked(code, id, comment, progress);
            } else {
                log.info("work session sid={} not published: changed={}, to rebase={}, conflicts={}", id,
                        cohesion.changedElements().size(), cohesion.toRebaseElements().size(),
                        cohesion.cohesionConflictElements().size());
            }
        });
        decider.makeDecisionIfShouldBeProcess(cohesion.changedElements(), cohesion.toRebaseElements(),
                cohesion.cohesionConflictElements());
    }

    private void publishLocked(String profileCode, int id, String comment, ProcessProgressListener progress) {
        try {
            // A held lock and a constraint violation while taking it both mean another publish is
            // running, and both are reported as WorkSessionConcurrentPublishException.
            workSessionService.acquireWorkSessionLock(id);
        } catch (WorkSessionLockedException | DataIntegrityViolationException e) {
            throw new WorkSessionConcurrentPublishException(e.getMessage());
        }
        // The lock is taken outside this try, so a failed acquisition never reaches the release,
        // while a failing publish still releases the lock.
        try {
            // the implementation takes the comment second and the profile code last
            workSessionService.publishWorkSessionTx(id, comment, progress, profileCode);
        } finally {
            workSessionService.releaseWorkSessionLock(id);
        }
        // Reached only when publishing returned normally.
        log.info("work session sid={} published", id);
    }

    @Override
    public WorkSessionCohesionVerificationResult verifyWorkSessionCohesion(int id) {
        // verify runs inside the read-only template, so the session read and the element reads
        // share one transaction.
        return readOnlyTx.execute(status -> verify(id));
    }

    private WorkSessionCohesionVerificationResult verify(int id) {
        WorkSessionJPA session = workSessionDao.getWorkSessionById(id);
        if (session == null) {
            throw new WorkSessionNoSessionException("Work session not found: " + id);
        }
        List<WorkSessionElement> elements = workSessionService.getElementsForWorkSession(id);
        Set<WorkSessionChangedElementDto> changed = new LinkedHashSet<>();
        Set<WorkSessionChangedElementDto> toRebase = new LinkedHashSet<>();
        Set<CohesionConflictElement> conflicts = new LinkedHashSet<>();
        Map<MpElementType, List<WorkSessionElementJPA>> publishedSince = new EnumMap<>(MpElementType.class);
        // A session without a start date is compared with the epoch, so every published change of
        // its elements counts as later.
        Date since = session.getStartDate() != null ? session.getStartDate() : new Date(0);

        // Published elements since the start date are fetched once per element type and kept in
        // publishedSince, so a session holding 50 parameters costs one query for parameters.
        for (WorkSessionElement element : elements) {
            // Domain objects skip the publication check: a wrong state against their current head
            // puts them both into the rebase set and into the conflicts, with reason DOMAIN.
            if (element.getElementType() == MpElementType.DOMAIN_OBJECT) {
                if (domainStateCheckerFacade.isInIncorrectState(element, findDomainHead(element), elements)) {
                    toRebase.add(new WorkSessionChangedElementDto(element.getId(), element.getElementId(),
                            element.getElementCode(), element.getOperationDate(), element.getOperation(),
                            session.getUserName(), element.getElementType(), element.getRegion()));
                    conflicts.add(new CohesionConflictElement(element, ConflictReason.DOMAIN));
                }
                continue;
            }
            // changes of the same element published by other sessions after it entered this one or was rebased
            List<WorkSessionElementJPA> later = WorkSessionUtil.laterPublications(element, publishedSince
                    .computeIfAbsent(element.getElementType(), type -> workSessionElementDao.findNextPublishedElements(since, type)), since);
            // An element with no later publication adds nothing to any set.
            if (later.isEmpty()) {
                continue;
            }
            // Every later publication is listed as changed, even when it leads to no conflict.
            later.forEach(other -> changed.add(toChangedDto(other)));
            // Only the most recent of the later publications decides the conflict reason.
            ConflictReason reason = conflictReason(element.getOperation(), later.get(later.size() - 1).getOperation());
            if (reason != null) {
                conflicts.add(new CohesionConflictElement(element, reason));
            }
        }
        log.debug("cohesion of sid={}: changed={}, to rebase={}, conflicts={}", id, changed.size(), toRebase.size(), conflicts.size());
        return new WorkSessionCohesionVerificationResult(changed, toRebase, conflicts);
    }

    /**
     * Conflict of an element of this session with the last change of the same element published
     * meanwhile, or null when both can stand (creating again what was deleted).
     */
    static ConflictReason conflictReason(MpOperation own, MpOperation lastPublished) {
        // Own CREATE against a last DELETE gives null; any other own operation against a last
        // DELETE gives NO_LONGER_AVAILABLE; own CREATE against any other last operation gives
        // ALREADY_EXISTS; every remaining pair gives MODIFIED.
        if (lastPublished == MpOperation.DELETE) {
            return own == MpOperation.CREATE ? null : ConflictReason.NO_LONGER_AVAILABLE;
        }
        return own == MpOperation.CREATE ? ConflictReason.ALREADY_EXISTS : ConflictReason.MODIFIED;
    }

    private DomainElementDto findDomainHead(WorkSessionElement element) {
        String code = element.getElementCode();
        // A code without a slash cannot be split into profile and path, so no head is looked up.
        if (code == null || !code.contains("/")) {
            return null;
        }
        try {
            return domainCacheService.getHead(WorkSessionUtil.getProfileFromDomainElement(code),
                    WorkSessionUtil.getPathFromDomainElement(code));
        } catch (RuntimeException e) {
            // A failed lookup counts as a missing head and is logged only at debug level.
            log.debug("no head for domain element {}: {}", code, e.getMessage());
            return null;
        }
    }

    private static WorkSessionChangedElementDto toChangedDto(WorkSessionElementJPA element) {
        RegionVersion rv = element.getRegionVersion();
        // Region as "code/number": region "R1" with version "2" gives "R1/2", and no region
        // version gives null.
        String region = rv != null ? rv.getRegion().getCode() + "/" + rv.getNumber() : null;
        return new WorkSessionChangedElementDto(element.getId(), element.getElementId(), element.getCode(),
                element.getOperationDate(), element.getOperation(), element.getWorkSession().getUserName(),
                element.getType(), region);
    }

    // ---------------------------------------------------------------- region versions

    @Override
    @Deprecated
    public void assignRegionVersionsToParameters(List<Integer> parameterIds, List<RegionVersionDto> regionVersions,
                                                 ProcessProgressListener progress, String userCode) {
        // Prepare and submit run inside one session group.
        inGroup(() -> {
            List<ParamInfoOrigin> prepared = parameterManager.prepareToAssignRegionVersion(parameterIds, regionVersions, progress, userCode);
            parameterManager.submitToAssignRegionVersion(prepared, userCode);
        });
    }

    @Override
    public void assignRegionVersionsToParametersConsideringAliases(List<Integer> parameterIds,
                                                                   List<RegionVersionDto> regionVersions,
                                                                   ProcessProgressListener progress, String user) {
        // Aliases of master parameters are added to the ids before the assignment.
        assignRegionVersionsToParameters(withAliases(parameterIds), regionVersions, progress, user);
    }

    @Override
    public void assignRegionVersionsToFunctions(List<Integer> functionIds, List<RegionVersionDto> regionVersions,
                                                ProcessProgressListener progress, String userCode) {
        assignRegionVersionsToFunctionsOrFlows(functionIds, regionVersions, progress, userCode);
    }

    @Override
    public void assignRegionVersionsToFlows(List<Integer> flowIds, List<RegionVersionDto> regionVersions,
                                            ProcessProgressListener progress, String userCode) {
        assignRegionVersionsToFunctionsOrFlows(flowIds, regionVersions, progress, userCode);
    }

    /**
     * Each function without a region is marked to delete and copied into every given version (in
     * version-number order), all in one session group.
     */
    private void assignRegionVersionsToFunctionsOrFlows(List<Integer> ids, List<RegionVersionDto> versions,
                                                        ProcessProgressListener progress, String profileCode) {
        // Copies are made in version-number order.
        List<RegionVersionDto> sorted = RegionVersionHelper.sortVersionsByNumber(versions);
        if (progress != null) {
            // One progress step per function and version: 2 functions and 3 versions give a total
            // of 6, and the position runs from 1 to 6.
            progress.setHeadTotal(ids.size() * sorted.size());
        }
        inGroup(() -> {
            int position = 0;
            for (Integer id : ids) {
                FunctionDto function = functionManager.getFunction(id);
                // A missing function, or one that already has a region, stops the loop; the
                // functions before it in the list have already been marked and copied.
                if (function == null) {
                    throw new IllegalStateException("Function not found: " + id);
                }
                if (function.getRegionVersion() != null) {
                    throw new IllegalStateException("region version already set for function: " + function);
                }
                // The function is marked to delete before any of its copies is made.
                functionManager.markFunctionToDelete(id);
                for (RegionVersionDto version : sorted) {
                    if (progress != null) {
                        progress.processHeadPosition(++position, message("parametrization.region.add_object",
                                function.getCode(), version.getRegionCode() + "/" + version.getNumber()));
                    }
                    // The false flag and the profile code are passed unchanged for every copy.
                    functionManager.copyToRegionVersion(function, version, false, profileCode);
                }
            }
        });
    }

    /**
     * First step of a clone: a new version of the source's region (next free number) becomes the
     * target, and every head parameter of the source version gets an inactive copy in it, with its
     * rows (or a hard link). The task lists them; the submitting step activates the temporary copies
     * (MpCrudService2.activateParameter(pid, code)) and adds them as target parameters.
     */
    @Override
    public CloneRegionVersionTask cloneRegionVersion(RegionVersionDto source, ProcessProgressListener progress,
                                                     String userCode) {
        // The target version is created outside the session group, and its number comes from
        // nextVersionNumber.
        RegionVersionDto target = regionVersionService.getObject()
                .createRegionVersion(source, nextVersionNumber(source.getRegionId()), false);
        CloneRegionVersionTask task = new CloneRegionVersionTask(source, target);
        // Source parameters come from the cache: non-archived heads whose region version id equals
        // the source's, sorted by code.
        List<ParameterDto> sourceParameters = paramCacheManager.getAll().values().stream()
                .filter(p -> p.isHead() && !p.isArchive() && Objects.equals(p.getRegionVersionId(), source.getId()))
                .sorted(Comparator.comparing(ParameterDto::getCode))
                .toList();
        task.setSourceParameters(new ArrayList<>(sourceParameters));
        log.info("cloning region version {} into {}: {} parameters", source, target, sourceParameters.size());
        if (progress != null) {
            progress.setHeadTotal(sourceParameters.size());
        }
        // The temporary copies are prepared in one group and stored as the task's temporary
        // parameters.
        inGroup(() -> task.setTemporaryParameters(new ArrayList<>(
                parameterManager.prepareToCopyRegionVersion(sourceParameters, target, progress, userCode))));
        log.debug("{}", task);
        return task;
    }

    private String nextVersionNumber(Integer regionId) {
        int max = 0;
        // Blank or non-numeric numbers are skipped: versions "1", "3" and "beta" give "4", and a
        // region with no numeric version gives "1".
        for (RegionVersion version : regionVersionDao.findAllByRegionIds(Set.of(regionId))) {
            String number = StringUtils.trimToEmpty(version.getNumber());
            if (StringUtils.isNumeric(number)) {
                max = Math.max(max, Integer.parseInt(number));
            }
        }
        return String.valueOf(max + 1);
    }

    @Override
    public void detachRegionFromParameter(int parameterId, ParameterDto parameter, ProcessProgressListener progress,
                                          ImportParameterEntriesExecutor callback, String userCode) {
        parameterManager.detachRegion(parameterId, parameter, progress, callback, userCode);
    }

    @Override
    public void detachRegionFromParameter(int parameterId, ProcessProgressListener progress, String userCode) {
        parameterManager.detachRegion(parameterId, null, progress, null, userCode);
    }

    /**
     * A detach takes the region from every head of the code, so one id per code is detached; the
     * number of detached codes is returned.
     */
    @Override
    public int detachRegionFromParameters(List<Integer> parameterIds, ProcessProgressListener progress, String userCode) {
        Map<String, Integer> onePerCode = new LinkedHashMap<>();
        for (Integer pid : parameterIds) {
            ParameterDto parameter = parameterManager.getParameterFromCache(pid);
            // Uncached ids get a "#id" key, so each stays separate: ids 5 and 6 with code "A" plus
            // an uncached 7 give {A:5, #7:7}, and the method returns 2.
            onePerCode.putIfAbsent(parameter != null ? parameter.getCode() : "#" + pid, pid);
        }
        // The first id seen for each code is detached, in input order, in a single call.
        parameterManager.detachRegion(new ArrayList<>(onePerCode.values()), null, progress, null, userCode);
        return onePerCode.size();
    }

    @Override
    public void detachRegionFromParametersConsideringAliases(List<Integer> parameterIds, ProcessProgressListener progress,
                                                             String user) {
        detachRegionFromParameters(withAliases(parameterIds), progress, user);
    }

    /**
     * The given ids followed by the aliases of those that are masters (aliases in the master's
     * version), without duplicates.
     */
    private List<Integer> withAliases(List<Integer> parameterIds) {
        // The LinkedHashSet keeps the input order and drops an alias that is already in the list.
        Set<Integer> all = new LinkedHashSet<>(parameterIds);
        for (Integer pid : parameterIds) {
            ParameterDto parameter = parameterManager.getParameterFromCache(pid);
            // Only masters add aliases; uncached ids stay in the result unchanged.
            if (parameter != null && parameter.isMaster()) {
                parameterManager.getAliasesInMasterVersion(parameter).forEach(alias -> all.add(alias.getId()));
            }
        }
        return new ArrayList<>(all);
    }

    private static void inGroup(Runnable work) {
        // The work runs between openGroup and closeGroup, and closeGroup sits in finally, so an
        // exception still closes the group.
        SessionManager.openGroup();
        try {
            work.run();
        } finally {
            SessionManager.closeGroup();
        }
    }
}
