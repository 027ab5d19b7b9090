/*
 * Runs an action or computation with a work session bound through SessionManager and unbinds it
 * afterwards. The Doable variants wrap the action in a supplier that returns null and delegate to
 * the compute variants. If a session is already bound, the computation runs under it and nothing
 * is bound or unbound, so nested calls keep the outer session.
 */
package io.oblevik.core.mp.service.worksession;

import io.oblevik.common.utils.functional.Doable;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.manager.SessionManager;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class WorkSessionBinder {
    private final WorkSessionProvider sessionProvider;

    public void executeWithBoundSession(boolean createSessionIfNecessary, Doable action) {
        computeWithBoundSession(createSessionIfNecessary, () -> {
            action.execute();
            return null;
        });
    }

    public void executeWithBoundSession(WorkSession workSession, Doable action) {
        computeWithBoundSession(workSession, () -> {
            action.execute();
            return null;
        });
    }

    public <T> T computeWithBoundSession(boolean createSessionIfNecessary, Supplier<T> compute) {
        if (SessionManager.isBound()) {
            return compute.get();
        }
        // An empty result from the provider becomes null, which is passed on to bind as it is.
        WorkSession workSession = sessionProvider.get(createSessionIfNecessary).orElse(null);
        return computeWithBoundSession(workSession, compute);
    }

    public <T> T computeWithBoundSession(WorkSession workSession, Supplier<T> compute) {
        if (SessionManager.isBound()) {
            return compute.get();
        }

        // Binding and computing sit inside try, so unbind still runs when compute throws.
        try {
            SessionManager.bind(workSession);
            return compute.get();
        } finally {
            SessionManager.unbind();
        }
    }
}
