/*
 * Plugs functions into the shared parameterization service: the constructor hands the work session
 * service and the function cache manager to the base class, and the overrides tell it which of a
 * session's functions are pending update and whether a code and version are already pending there.
 * Everything else comes from the base class.
 */
package io.oblevik.core.mp.service.function;

import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.manager.FunctionGroup;
import io.oblevik.core.mp.manager.Session;
import io.oblevik.core.mp.service.parameterization.AbstractParameterizationServiceImpl;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import jakarta.validation.constraints.NotNull;

import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Function specific parameterization service implementation, the twin of ParamServiceImpl.
 */
@Service
class FunctionServiceImpl extends AbstractParameterizationServiceImpl<FunctionDto, FunctionGroup> {

    @Autowired
    FunctionServiceImpl(FunctionCacheManager fcm, WorkSessionService workSessionService) {
        super(workSessionService, fcm);
    }

    @Override
    public Stream<FunctionDto> getSessionElementsToUpdate(@NotNull Session session) {
        return session.getFunctionsToUpdate().stream();
    }

    @Override
    public boolean isInSession(@NotNull String code, String version, @NotNull Session session) {
        // A function marked only for delete still counts as being in the session.
        return session.isFunctionMarkedToUpdate(code, version) || session.isFunctionMarkedToDelete(code, version);
    }
}
