/*
 * Runs the injected state checkers against a session element and reports an incorrect state once
 * any of them returns true. Two exemptions come first: a cached head whose path differs from the
 * element's parent path, and a DELETE of an element that carries a region version id.
 */
package io.oblevik.core.session.domain.check;

import io.oblevik.core.mp.api.dto.domain.DomainElementCachedDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.service.worksession.WorkSessionUtil;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DomainStateCheckerFacade {
    private final List<DomainStateCheckable> domainCheckers;

    @Autowired
    public DomainStateCheckerFacade(List<DomainStateCheckable> domainCheckers) {
        this.domainCheckers = domainCheckers;
    }

    public boolean isInIncorrectState(WorkSessionElement domainElement, DomainElementDto headElement,
                                      List<WorkSessionElement> sessionElements) {
        // instanceof is false for a null head, so a missing head skips this exemption and goes on
        // to the checkers.
        if (headElement instanceof DomainElementCachedDto && isProblemInCachedDomainElement(domainElement, headElement)) {
            log.debug("reference {} skipped from rebase analysis", headElement);
            return false;
        }
        if (domainElement.getRegionVersionId() != null && domainElement.getOperation() == MpOperation.DELETE) {
            log.debug("detached region element:{} skipped from rebase analysis", domainElement);
            return false;
        }

        // anyMatch stops at the first checker that returns true. An empty checker list yields
        // false.
        return domainCheckers.stream()
                .anyMatch(checker -> checker.isIncorrectState(domainElement, headElement, sessionElements));
    }

    private boolean isProblemInCachedDomainElement(WorkSessionElement element, DomainElementDto headElement) {
        String elementPath = ((DomainElementCachedDto) headElement).getPath();
        // Removes the last segment of the element's path, so a path "/a/b/c" is compared as "/a/b"
        // with the cached head's path.
        String wsPath = StringUtils.substringBeforeLast(getPath(element.getElementCode()), "/");
        // Two nulls compare equal here and do not count as a problem.
        return !StringUtils.equals(elementPath, wsPath);
    }

    private String getPath(String elementCode) {
        return WorkSessionUtil.getPathFromDomainElement(elementCode);
    }
}
