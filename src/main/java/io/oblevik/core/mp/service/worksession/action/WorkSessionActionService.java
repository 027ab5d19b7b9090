package io.oblevik.core.mp.service.worksession.action;

import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;

import jakarta.validation.constraints.NotNull;

/**
 * Service responsible for managing actions which should be taken when WorkSessionElement is removed
 */
public interface WorkSessionActionService {

    /**
     * Both arguments are declared non-null. The element is the one being removed from that
     * session.
     */
    void processElementRemoved(@NotNull WorkSessionJPA workSession, @NotNull WorkSessionElementJPA sessionElement);

}
