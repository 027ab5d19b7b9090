/*
 * Given a tag id, this component finds the cached parameters and functions that carry the tag and
 * refreshes their stored state. It looks up the current work session once. It then scans the full
 * parameter cache and the full function cache with the same visibility rule: an element qualifies
 * if it is a head element, or if it belongs to the current session. The matching ids go to the
 * parameter digest service and to the function repository. Both updates run inside the single
 * transaction opened by update.
 */
package io.oblevik.core.mp.service.tag;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.dao.FunctionRepository;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.service.GroupElementHelper;
import io.oblevik.core.mp.service.job.digest.ParamSha1Service;
import io.oblevik.core.mp.service.worksession.WorkSessionProvider;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class ParametrizationTagUpdater {

    private final ParamCacheManager paramCacheManager;
    private final FunctionCacheManager functionCacheManager;
    private final ParamSha1Service paramSha1Service;
    private final FunctionRepository functionRepository;
    private final WorkSessionProvider sessionProvider;

    /**
     * Runs both passes inside one Spring transaction, so a failure in the function pass also rolls
     * back the parameter pass; the private helpers get this only because they are called from
     * here.
     */
    @Transactional
    public void update(Integer tagId) {
        // A missing session becomes null, which narrows both passes to head elements only.
        Integer workSessionId = sessionProvider.getWorkSessionId().orElse(null);

        // Parameters are handled before functions; the two passes share nothing but the tag id and
        // session id.
        updateParams(tagId, workSessionId);
        updateFunctions(tagId, workSessionId);
    }

    private void updateFunctions(Integer tagId, Integer workSessionId) {
        // Takes the whole function cache, so every cached function is tested, not only those
        // touched in this session.
        Map<Integer, FunctionDto> allFunctionsFromCache = functionCacheManager.getAll();

        Set<Integer> functionIds = getAccordingFunctionIds(tagId, workSessionId,
                allFunctionsFromCache);
        functionRepository.setLastUpdateInFunctionWithGivenId(functionIds);
    }

    private Set<Integer> getAccordingFunctionIds(Integer tagId, Integer workSessionId,
            Map<Integer, FunctionDto> allFunctionsFromCache) {
        // Keeps a function only when it passes both the visibility rule and the tag test against
        // tagId; the result is a set, so each id appears once.
        return allFunctionsFromCache.values()
                .stream()
                .filter(functionDto -> isInSessionOrIsHeadFunction(workSessionId, functionDto))
                .filter(functionDto -> GroupElementHelper.hasAnyTagsAndContainUpdateTag(tagId,
                        functionDto.getCategories()))
                .map(FunctionDto::getId)
                .collect(Collectors.toSet());
    }

    private boolean isInSessionOrIsHeadFunction(Integer workSessionId, FunctionDto functionDto) {
        // With session 7, a head function always passes, a non-head function passes only if its
        // session id is 7, and with a null session only head functions pass.
        return functionDto.isHead() || (Objects.nonNull(workSessionId)
                && workSessionId == functionDto.getSessionId());
    }

    private void updateParams(Integer tagId, Integer workSessionId) {
        // Takes the whole parameter cache; filtering happens in memory before any write.
        Map<Integer, ParameterDto> allParametersFromCache = paramCacheManager.getAll();

        Set<Integer> parameterIds = getAccordingParameterIds(tagId, workSessionId,
                allParametersFromCache);
        // Only the ids that match are passed on, so parameters without the tag are left untouched.
        paramSha1Service.calculateAndUpdateParamSha1(parameterIds);
    }

    private Set<Integer> getAccordingParameterIds(Integer tagId, Integer workSessionId,
            Map<Integer, ParameterDto> allParametersFromCache) {
        return allParametersFromCache.values()
                .stream()
                .filter(parameterDto -> isInSessionOrIsHeadParameter(workSessionId, parameterDto))
                .filter(parameterDto -> GroupElementHelper.hasAnyTagsAndContainUpdateTag(tagId,
                        parameterDto.getCategories()))
                .map(ParameterDto::getId)
                .collect(Collectors.toSet());
    }

    private boolean isInSessionOrIsHeadParameter(Integer workSessionId,
            ParameterDto parameterDto) {
        // Same rule as for functions: head parameters always count, and non-head ones count only
        // when a session exists and the ids match.
        return parameterDto.isHead() || (Objects.nonNull(workSessionId)
                && workSessionId == parameterDto.getSessionId());
    }

}
