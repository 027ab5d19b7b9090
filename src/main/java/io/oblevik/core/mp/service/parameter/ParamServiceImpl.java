/*
 * Parameter-specific part of the shared parameterization service: it tells the base class which
 * session entries are parameters to update, and whether a parameter code and version is already
 * held by a session.
 */
package io.oblevik.core.mp.service.parameter;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.manager.ParameterGroup;
import io.oblevik.core.mp.manager.Session;
import io.oblevik.core.mp.service.parameterization.AbstractParameterizationServiceImpl;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import jakarta.validation.constraints.NotNull;

import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Parameter specific parameterization service implementation.
 */
@Service
class ParamServiceImpl extends AbstractParameterizationServiceImpl<ParameterDto, ParameterGroup> {

    @Autowired
    ParamServiceImpl(ParamCacheManager pcm, WorkSessionService workSessionService) {
        // The base constructor takes the session service first and the cache manager second, which
        // is the reverse of this constructor's parameter order.
        super(workSessionService, pcm);
    }

    @Override
    public Stream<ParameterDto> getSessionElementsToUpdate(@NotNull Session session) {
        return session.getParamsToUpdate().stream();
    }

    @Override
    public boolean isInSession(@NotNull String code, String version, @NotNull Session session) {
        // A parameter counts as in the session when it is marked either for update or for
        // deletion.
        return session.isParamMarkedToUpdate(code, version) || session.isParamMarkedToDelete(code, version);
    }
}
