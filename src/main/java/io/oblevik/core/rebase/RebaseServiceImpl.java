/*
 * Finding and applying a rebase are separate calls. findElementsToRebase runs read-only and
 * returns a RebaseStatus that splits the session's elements into possible and impossible rebases,
 * leaving out elements that need none. rebaseElements then writes only the possible ones. Domain
 * objects go through the state checker and the cached head, while other types are compared with
 * publications loaded once per element type and shared across the whole pass.
 */
package io.oblevik.core.rebase;

import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.RebaseStatus;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionRebaseElement;
import io.oblevik.core.mp.dao.WorkSessionDao;
import io.oblevik.core.mp.dao.WorkSessionElementDao;
import io.oblevik.core.mp.service.domain.DomainCacheService;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.util.ProcessProgressListener;
import io.oblevik.core.mp.service.worksession.WorkSessionNoSessionException;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.core.mp.service.worksession.WorkSessionUtil;
import io.oblevik.core.session.domain.check.DomainStateCheckerFacade;

import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Moves the elements of a work session onto the heads published since they entered the session.
 * Domain objects are examined with the domain state checkers against the current head; parameters,
 * functions and flows against the later publications of the same code and region version.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class RebaseServiceImpl implements RebaseService {

    private final WorkSessionService workSessionService;
    private final WorkSessionDao workSessionDao;
    private final WorkSessionElementDao workSessionElementDao;
    private final DomainElementService domainElementService;
    private final DomainCacheService domainCacheService;
    private final DomainStateCheckerFacade domainStateCheckerFacade;

    @Override
    @Transactional(readOnly = true)
    public RebaseStatus findElementsToRebase(int currentSessionId, ProcessProgressListener processProgressListener) {
        WorkSessionJPA session = workSessionDao.getWorkSessionById(currentSessionId);
        if (session == null) {
            throw new WorkSessionNoSessionException("Work session not found: " + currentSessionId);
        }
        // A session without a start date uses the epoch, so every publication of the type counts
        // as later than the session.
        Date since = session.getStartDate() != null ? session.getStartDate() : new Date(0);
        List<WorkSessionElement> elements = workSessionService.getElementsForWorkSession(currentSessionId);
        // Each element type's publications are loaded once with computeIfAbsent and reused, so ten
        // parameters in a session cost one query.
        Map<MpElementType, List<WorkSessionElementJPA>> published = new EnumMap<>(MpElementType.class);
        RebaseStatus status = new RebaseStatus();
        if (processProgressListener != null) {
            processProgressListener.setHeadTotal(elements.size());
        }
        int position = 0;
        for (WorkSessionElement element : elements) {
            if (processProgressListener != null) {
                processProgressListener.processHeadPosition(++position, element.getElementCode());
            }
            WorkSessionRebaseElement rebase = new WorkSessionRebaseElement(element.getId(), element.getElementId(),
                    element.getBaseElementId(), element.getElementCode(), element.getOperationDate(),
                    element.getOperation(), element.getElementType());
            // The new code and operation start as the current ones; the classifiers only override
            // the base element and the operation.
            rebase.setSid(currentSessionId);
            rebase.setNewCode(element.getElementCode());
            rebase.setNewOperation(element.getOperation());
            Boolean possible = element.getElementType() == MpElementType.DOMAIN_OBJECT
                    ? classifyDomainObject(rebase, element, elements)
                    : classifyByPublications(rebase, element, published.computeIfAbsent(element.getElementType(),
                            type -> workSessionElementDao.findNextPublishedElements(since, type)), since);
            // null means the element is consistent and needs no rebase, so it appears in neither
            // list of the status.
            if (possible == null) {
                continue;
            }
            if (possible) {
                status.addPossibleElement(rebase);
            } else {
                status.addImpossibleElement(rebase);
            }
        }
        log.debug("rebase of sid={}: {} possible, {} impossible", currentSessionId,
                status.getElementsToRebase().size(), status.getElementsNotToRebase().size());
        return status;
    }

    /**
     * null: the element is consistent with head and needs no rebase.
     */
    private Boolean classifyDomainObject(WorkSessionRebaseElement rebase, WorkSessionElement element,
                                         List<WorkSessionElement> elements) {
        DomainElementDto head = findDomainHead(element.getElementCode());
        if (!domainStateCheckerFacade.isInIncorrectState(element, head, elements)) {
            return null;
        }
        MpOperation operation = element.getOperation();
        // With no head found, a CREATE is flagged as a duplicated code and any other operation as
        // removed in history.
        if (head == null) {
            if (operation == MpOperation.CREATE) {
                rebase.setDuplicatedCode(true);
                return impossible(rebase, "an element with the same code already exists");
            }
            rebase.setRemovedInHistory(true);
            return impossible(rebase, "the element was removed meanwhile");
        }
        if (!Objects.equals(head.getRegionVersionId(), element.getRegionVersionId())) {
            rebase.setRegionChange(true);
            return impossible(rebase, "the region version of the element was changed meanwhile");
        }
        // A CREATE is only allowed when the head's collection takes several elements.
        if (operation == MpOperation.CREATE && !head.isMultiCollection()) {
            rebase.setInvalidCollectionCardinality(true);
            return impossible(rebase, "the collection holds one element only");
        }
        rebase.setTmpHistoryHead(head);
        rebase.setNewBaseElementId(head.getId());
        // A CREATE becomes an UPDATE on the head; e.g. a CREATE against head id 42 ends with base
        // 42 and operation UPDATE.
        rebase.setNewOperation(operation == MpOperation.CREATE ? MpOperation.UPDATE : operation);
        return true;
    }

    /**
     * null: nothing of the same code and region version was published after the element entered
     * the session, or after the change it was rebased onto.
     */
    private Boolean classifyByPublications(WorkSessionRebaseElement rebase, WorkSessionElement element,
                                           List<WorkSessionElementJPA> publishedSince, Date since) {
        // Only publications of the same code and region version after the session start, or after
        // an earlier rebase, are returned; the last entry is taken as the head.
        List<WorkSessionElementJPA> later = WorkSessionUtil.laterPublications(element, publishedSince, since);
        if (later.isEmpty()) {
            return null;
        }
        WorkSessionElementJPA head = later.get(later.size() - 1);
        rebase.setLastOperationDate(head.getOperationDate());
        rebase.setLastOperationUser(head.getWorkSession().getUserName());
        // If the head was deleted, a CREATE in the session needs no rebase (null), while any other
        // operation cannot be rebased.
        if (head.getOperation() == MpOperation.DELETE) {
            if (element.getOperation() == MpOperation.CREATE) {
                return null;
            }
            rebase.setRemovedInHistory(true);
            return impossible(rebase, "the element was removed meanwhile");
        }
        rebase.setNewBaseElementId(head.getElementId());
        // As for domain objects, a CREATE is turned into an UPDATE of the published element.
        rebase.setNewOperation(element.getOperation() == MpOperation.CREATE ? MpOperation.UPDATE : element.getOperation());
        return true;
    }

    /**
     * Always returns false, so the classifiers can record the reason and return its result in one
     * step.
     */
    private static boolean impossible(WorkSessionRebaseElement rebase, String reason) {
        rebase.setReasonWhyNotPossible(reason);
        return false;
    }

    private DomainElementDto findDomainHead(String code) {
        // Codes without "/" cannot be split into profile and path, so they have no head.
        if (code == null || !code.contains("/")) {
            return null;
        }
        // Any runtime failure of the lookup is treated as no head, which classifyDomainObject then
        // reports as removed or duplicated.
        try {
            return domainCacheService.getHead(WorkSessionUtil.getProfileFromDomainElement(code),
                    WorkSessionUtil.getPathFromDomainElement(code));
        } catch (RuntimeException e) {
            log.debug("no head for domain element {}: {}", code, e.getMessage());
            return null;
        }
    }

    @Override
    @Transactional
    public void rebaseElements(RebaseStatus rebaseStatus) {
        // Only the possible elements are applied. Domain objects are also rebased in the domain
        // element service, after the session record has been updated.
        for (WorkSessionRebaseElement element : rebaseStatus.getElementsToRebase()) {
            log.debug("rebasing: {}", element);
            workSessionService.rebaseElement(element);
            if (element.getElementType() == MpElementType.DOMAIN_OBJECT) {
                domainElementService.rebaseElement(element);
            }
        }
    }
}
