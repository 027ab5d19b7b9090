/*
 * applies tells whether an implementation handles the given removed element and process does the
 * handling; both parameters carry jakarta @NotNull constraints.
 */
package io.oblevik.core.mp.service.worksession.action.remove;

import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;

import jakarta.validation.constraints.NotNull;

public interface SessionElementRemovedStrategy {
    void process(@NotNull WorkSessionJPA workSession, @NotNull WorkSessionElementJPA workSessionElement);
    boolean applies(@NotNull WorkSessionElementJPA workSessionElement);
}
