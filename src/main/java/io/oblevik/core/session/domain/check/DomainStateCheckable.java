/*
 * Contract for one rebase-state check: it takes a session element, its head counterpart and all
 * session elements, and returns true when the state is incorrect.
 */
package io.oblevik.core.session.domain.check;

import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;

import java.util.List;

@FunctionalInterface
interface DomainStateCheckable {
    boolean isIncorrectState(WorkSessionElement domainElement, DomainElementDto headElement,
                             List<WorkSessionElement> sessionElements);
}
