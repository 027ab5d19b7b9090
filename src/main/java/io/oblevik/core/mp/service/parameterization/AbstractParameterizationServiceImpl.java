package io.oblevik.core.mp.service.parameterization;

import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.mp.manager.ParameterizationCacheManager;
import io.oblevik.core.mp.manager.Session;
import io.oblevik.core.mp.manager.group.CodeGroup;
import io.oblevik.core.mp.manager.group.GroupElement;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import static java.util.Optional.ofNullable;
import static java.util.stream.Stream.concat;

/**
 * Combines parameterizations held in the current work session with the cached heads of each code
 * group. When both are requested, heads that have a copy in the session are dropped.
 */
public abstract class AbstractParameterizationServiceImpl<
        T extends Parameterisable & GroupElement,
        S extends CodeGroup<T>>
        implements ParameterizationService<T> {

    private final WorkSessionService workSessionService;
    private final ParameterizationCacheManager<S> cacheManager;

    protected AbstractParameterizationServiceImpl(
            WorkSessionService workSessionService,
            ParameterizationCacheManager<S> cacheManager) {
        this.workSessionService = workSessionService;
        this.cacheManager = cacheManager;
    }

    @Override
    @NotNull
    public Stream<T> getAllHeads(boolean includeSession) {
        // Heads are always included. includeSession decides whether session entries are added and
        // shadowed heads removed.
        return getAll(true, includeSession);
    }

    @Override
    @NotNull
    public Stream<T> getAll(boolean includeHeads, boolean includeSession) {
        // Session entries come first, then heads. Passing false for both flags yields an empty
        // stream.
        Stream<T> result = Stream.empty();

        if(includeSession) {
            result = concat(result, getSessionParams());
        }
        if (includeHeads) {
            // includeSession doubles as the exclusion flag. Heads are filtered out only when their
            // session copies are also in the result.
            result = concat(result, getAllHeadsParams(includeSession));
        }

        return result;
    }

    private Stream<T> getSessionParams() {
        return getSession()
                .map(this::getSessionElementsToUpdate)
                .orElse(Stream.empty());
    }

    private Stream<T> getAllHeadsParams(boolean excludeParamsFromCurrentSession) {
        final Predicate<T> passAllFilter = param -> true;
        // The session is looked up once, when the stream is built. With no current work session,
        // no head is filtered out.
        final Predicate<T> paramIsNotInSessionFilter = getSession()
                .map(session -> (Predicate<T>) param -> !isInSession(param, session))
                .orElse(passAllFilter);

        return cacheManager.getCodeGroups().stream()
                .flatMap(input -> input.getHeads().stream())
                .filter(excludeParamsFromCurrentSession ? paramIsNotInSessionFilter : passAllFilter);

    }

    /**
     * This method is for internal use only.
     * For stream of elements in work session to be updated in specific implementation.
     * @param session to take the elements from
     * @return Stream of elements from work session.
     */
    public abstract Stream<T> getSessionElementsToUpdate(@NotNull Session session);

    /**
     * This method is for internal use only.
     * An operator for comparing if element in on the list of already updated elements.
     * @param code of element to be found
     * @param version of element (or version of group element if allowed)
     * @param session to find in
     * @return true if parameter is saved in session
     */
    public abstract boolean isInSession(@NotNull String code, String version, @NotNull Session session);

    private boolean isInSession(@NotNull T parameter, @NotNull Session session) {
        String code = parameter.getCode();
        String version = parameter.getRegionVersionNumber();
        return isInSession(code, version, session);
    }

    /**
     * This is empty when there is no work session, so both the session entries and the session
     * filter are skipped.
     */
    private Optional<Session> getSession() {
        return ofNullable(workSessionService.getWorkSession(false))
                .map(ws -> cacheManager.getSession(ws.getId()));
    }
}
