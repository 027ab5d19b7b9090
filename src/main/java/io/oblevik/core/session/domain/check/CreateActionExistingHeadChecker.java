/*
 * Order-0 checker that flags a CREATE when the element already exists in head, the created element
 * has a blank region, and the session does not also delete an element with the same code prefix.
 */
package io.oblevik.core.session.domain.check;

import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(0)
@Slf4j
public class CreateActionExistingHeadChecker implements DomainStateCheckable {
    @Override
    public boolean isIncorrectState(WorkSessionElement domainElement, DomainElementDto headElement, List<WorkSessionElement> sessionElements) {
        // All four conditions must hold. A non-blank region on the created element, or a session
        // DELETE on the same prefix, clears the flag.
        boolean incorrectState = domainElement.getOperation() == MpOperation.CREATE
                && headElement != null
                && StringUtils.isBlank(domainElement.getRegion())
                && !sessionContainsDeleteActionOnSameElement(domainElement, sessionElements);
        log.debug("is incorrect state? {} for create action and existing head element checker", incorrectState);
        return incorrectState;
    }

    private boolean sessionContainsDeleteActionOnSameElement(
            WorkSessionElement domainElement, List<WorkSessionElement> sessionElements) {
        // Drops the last bracketed part, so "x/y[1]" is matched as "x/y" against the session
        // elements' codes.
        String domainCodeWithoutElementCode = StringUtils.substringBeforeLast(domainElement.getElementCode(), "[");

        return CheckerUtils.sessionContainsDeleteActionOnSameElement(domainCodeWithoutElementCode, sessionElements);
    }

}
