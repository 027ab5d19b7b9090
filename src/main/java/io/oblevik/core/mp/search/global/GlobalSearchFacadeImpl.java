/*
 * Supplies the candidate elements for each global search category, either through the perspective
 * provider's per-user views or by filtering the whole parameter and function caches. Parameters,
 * functions and flows share one profile rule and one session rule: across all perspectives, head
 * elements are kept plus the copies belonging to the current work session, which is looked up only
 * when a user is logged in. Functions and flows come from the same cache and are told apart by
 * comparing the type against FLOW. Context types, domain data and matrix entries go straight to
 * their services, and each matrix search is capped at a fixed row count.
 */
package io.oblevik.core.mp.search.global;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterEntryDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextAttributeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.dao.parameter.entry.ParameterEntryRepository;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.search.global.util.ParameterMatrixSearchMode;
import io.oblevik.core.mp.service.domain.DomainCacheService;
import io.oblevik.core.mp.service.parameter.entry.search.GlobalSearchCriteria;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;
import io.oblevik.core.mp.service.sxtd.ContextTypesDefinitionService;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.model.DomainAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Candidates of each global search category. With allPerspectives (the first argument of the
 * getAll* lookups) every head of every region and the copies of the current user's work session
 * are searched; otherwise only the current user's perspective (one element per code).
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class GlobalSearchFacadeImpl implements GlobalSearchFacade {

    /** Rows read from the matrices per search; the jobs filter them again and stop at 1000 entries. */
    static final int MATRIX_ROW_LIMIT = 10_000;

    private final ParamCacheManager paramCacheManager;
    private final FunctionCacheManager functionCacheManager;
    private final PerspectiveProvider perspectiveProvider;
    private final WorkSessionService workSessionService;
    private final ContextTypesDefinitionService contextTypesDefinitionService;
    private final DomainCacheService domainCacheService;
    private final ParameterEntryRepository parameterEntryRepository;

    @Override
    public Collection<ParameterDto> getAllParams(boolean allPerspectives, String profileCode) {
        if (!allPerspectives) {
            // The view is asked with the profile code and a predicate, so the same profile rule
            // holds here as on the cache path below.
            return perspectiveProvider.getParameterView(profileCode, p -> matchesProfile(p.getProfileCode(), profileCode));
        }
        // With no logged-in user sid is -1, and any id of 0 or below fails the sid > 0 test, so
        // only heads are kept in that case.
        int sid = currentSessionId();
        // Archived parameters are dropped even when they are heads; the session copy is kept only
        // if its session id equals the current one.
        return paramCacheManager.getAll().values().stream()
                .filter(p -> !p.isArchive() && (p.isHead() || (sid > 0 && p.getSessionId() == sid)))
                .filter(p -> matchesProfile(p.getProfileCode(), profileCode))
                .toList();
    }

    @Override
    public Collection<FunctionDto> getAllFunctions(boolean allPerspectives, String profileCode) {
        // Everything whose type is not FLOW counts as a function, so one cache serves both this
        // method and getAllFlows.
        return functions(allPerspectives, profileCode, f -> !FunctionType.FLOW.isEqualTo(f.getType()));
    }

    @Override
    public Collection<FunctionDto> getAllFlows(boolean allPerspectives, String profileCode) {
        return functions(allPerspectives, profileCode, f -> FunctionType.FLOW.isEqualTo(f.getType()));
    }

    private Collection<FunctionDto> functions(boolean allPerspectives, String profileCode, Predicate<FunctionDto> kind) {
        // Kind and profile tests are joined once so both branches below filter with the same
        // predicate.
        Predicate<FunctionDto> filter = kind.and(f -> matchesProfile(f.getProfileCode(), profileCode));
        if (!allPerspectives) {
            return perspectiveProvider.getFunctionView(profileCode, filter);
        }
        // Same session rule as for parameters, but without an archive test.
        int sid = currentSessionId();
        return functionCacheManager.getAll().values().stream()
                .filter(f -> f.isHead() || (sid > 0 && f.getSessionId() == sid))
                .filter(filter)
                .toList();
    }

    /** Without a profile only profile-less elements match; otherwise profile-less ones match as well. */
    private static boolean matchesProfile(String elementProfile, String profileCode) {
        // Example: element profile "A" with request "A" matches; element "A" with request null
        // fails; an element with null profile matches any request.
        return elementProfile == null || Objects.equals(elementProfile, profileCode);
    }

    private int currentSessionId() {
        // The user check comes first, so the work session service is not consulted for anonymous
        // calls.
        return LoginHelper.getCurrentUserName() == null ? -1 : workSessionService.getWorkSessionId();
    }

    @Override
    public Collection<ContextTypeDto> getAllContextTypes(String profileCode) {
        return contextTypesDefinitionService.getAllTypes(profileCode);
    }

    @Override
    public Collection<ContextAttributeDto> getAllContextAttributes(int contextTypeId) {
        return contextTypesDefinitionService.getAllAttributes(contextTypeId);
    }

    /**
     * The attributes of the given profiles (DomainSearchJob passes the profiles of its filter), or
     * of the current profile when none is given.
     */
    @Override
    public Collection<DomainAttribute> getAllDomainAttributes(Set<String> codes, String profileCode) {
        // A null or empty set falls back to the single given profile code.
        if (codes == null || codes.isEmpty()) {
            return domainCacheService.findAllAttributesForCurrentProfileCode(profileCode);
        }
        List<DomainAttribute> attributes = new ArrayList<>();
        // Each code is passed as the profile code and the results are appended in the set's
        // iteration order.
        codes.forEach(code -> attributes.addAll(domainCacheService.findAllAttributesForCurrentProfileCode(code)));
        return attributes;
    }

    @Override
    public Collection<DomainElementBasicDto> getAllDomainElements(String profileCode) {
        return domainCacheService.findAllElements(profileCode);
    }

    /**
     * The third argument is the job's like-search flag, handed to the repository's search.
     */
    @Override
    public Collection<ParameterEntryDto> findParameterEntries(GlobalSearchCriteria globalSearchCriteria,
                                                              ParameterMatrixSearchMode matrixSearchMode,
                                                              boolean forceAllEntries) {
        log.debug("searching parameter entries: {} in mode {}", globalSearchCriteria, matrixSearchMode);
        // The switch covers all three modes, and each repository call gets the same cap of 10,000
        // rows plus the like-search flag.
        return switch (matrixSearchMode) {
            case FULL -> parameterEntryRepository.findInAllEntries(globalSearchCriteria, forceAllEntries, MATRIX_ROW_LIMIT);
            case CURRENT_VIEW -> parameterEntryRepository.findInCurrentView(globalSearchCriteria, forceAllEntries, MATRIX_ROW_LIMIT);
            case HISTORIC -> parameterEntryRepository.findInHistoricEntries(globalSearchCriteria, forceAllEntries, MATRIX_ROW_LIMIT);
        };
    }
}
