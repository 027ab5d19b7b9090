/*
 * Order-4 checker that flags a CREATE into a head element that is not a multi-collection, when
 * both share the same region version id. A session DELETE on the same code prefix clears the flag.
 */
package io.oblevik.core.session.domain.check;

import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(4)
@Slf4j
public class OneElementCollectionChecker implements DomainStateCheckable {
    @Override
    public boolean isIncorrectState(WorkSessionElement domainElement, DomainElementDto headElement,
                                    List<WorkSessionElement> sessionElements) {
        // Without a head there is nothing to collide with, so the state counts as correct.
        if (Objects.isNull(domainElement) || Objects.isNull(headElement)) {
            log.debug("one of domain element or head element is null, returning correct state status");
            return false;
        }

        String domainCodeWithoutElementCode = StringUtils.substringBeforeLast(domainElement.getElementCode(), "[");

        // Null region version ids on both sides compare equal. For example: head not multi, both
        // ids null, CREATE, and no matching DELETE gives true.
        boolean incorrectState = !headElement.isMultiCollection()
                && isSameRegionVersion(domainElement.getRegionVersionId(),
                                                                                                headElement.getRegionVersionId())
                && isCreateOperation(domainElement, domainCodeWithoutElementCode, sessionElements);
        log.debug("is incorrectState? {} in one element collection checker", incorrectState);
        return incorrectState;
    }

    private boolean isCreateOperation(WorkSessionElement element, String domainCodeWithoutElementCode, List<WorkSessionElement> sessionElements) {
        // The operation test short-circuits, so the session list is scanned only for a CREATE.
        return element.getOperation() == MpOperation.CREATE
                && !CheckerUtils.sessionContainsDeleteActionOnSameElement(domainCodeWithoutElementCode, sessionElements);
    }

    private boolean isSameRegionVersion(Integer sessionDomainElementVersionId, Integer headDomainElementVersionId) {
        return Objects.equals(sessionDomainElementVersionId, headDomainElementVersionId);
    }
}
