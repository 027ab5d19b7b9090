/*
 * Order-3 checker that flags a session element whose region version id differs from the head's. It
 * first rules out cases that are not region conflicts: a missing element or head, a CREATE
 * carrying a region, a change based directly on the head element, a CREATE paired with a session
 * DELETE on the same code prefix, and two versions of the same region.
 */
package io.oblevik.core.session.domain.check;

import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.service.region.RegionVersionComparator;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(3)
@Component
@RequiredArgsConstructor
@Slf4j
public class RegionChangeChecker implements DomainStateCheckable {
    private final RegionVersionComparator regionVersionComparator;

    @Override
    public boolean isIncorrectState(WorkSessionElement domainElement, DomainElementDto headElement, List<WorkSessionElement> sessionElements) {
        if (Objects.isNull(domainElement) || Objects.isNull(headElement)) {
            log.debug("one of domain element or head element is null, returning correct state status");
            return false;
        }

        // A CREATE with a non-blank region is exempt, whatever its version ids are.
        if (isAssignRegionAction(domainElement)) {
            log.debug("is assign region action, returning correct state status");
            return false;
        }
        // A change based on this same head is exempt. A head with a null id would throw here,
        // while a null base id just gives false.
        if (headElement.getId().equals(domainElement.getBaseElementId())) {
            log.debug("change in head is changing region, returning correct state status");
            return false;
        }
        if (domainElement.getOperation() == MpOperation.CREATE) {
            String domainCodeWithoutElementCode = StringUtils.substringBeforeLast(domainElement.getElementCode(), "[");
            // Recreating an element that the session deletes is exempt from the region comparison.
            if (CheckerUtils.sessionContainsDeleteActionOnSameElement(domainCodeWithoutElementCode, sessionElements)) {
                log.debug("session contains delete action on same element, returning correct state status");
                return false;
            }
        }
        Integer sessionRegionVersionId = domainElement.getRegionVersionId();
        Integer headRegionVersionId = headElement.getRegionVersionId();
        // Different version ids that the comparator puts in the same region are not a conflict.
        if (sessionRegionVersionId != null && headRegionVersionId != null
                && !sessionRegionVersionId.equals(headRegionVersionId)
                && regionVersionComparator.isTheSameRegion(sessionRegionVersionId, headRegionVersionId)) {
            return false;
        }
        // For example, session 5 and head null give true, both null give false, and 5 and 8 from
        // different regions give true.
        boolean incorrectState = !isSameRegionVersion(sessionRegionVersionId, headRegionVersionId);
        log.debug("is incorrect state? {} for region change checker", incorrectState);
        return incorrectState;
    }

    private boolean isAssignRegionAction(WorkSessionElement domainElement) {
        return StringUtils.isNotBlank(domainElement.getRegion()) && domainElement.getOperation() == MpOperation.CREATE;
    }

    private boolean isSameRegionVersion(Integer sessionDomainElementVersionId, Integer headDomainElementVersionId) {
        return Objects.equals(sessionDomainElementVersionId, headDomainElementVersionId);
    }
}
