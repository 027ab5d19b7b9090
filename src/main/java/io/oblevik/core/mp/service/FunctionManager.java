package io.oblevik.core.mp.service;

import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Operations on functions as head versions and as work-session copies.
 */
public interface FunctionManager {

    int createOrUpdateFunction(FunctionDto function, boolean activateInHeadAndReloadCache, String originalProfileCode, boolean setDefaultTags);

    int createOrUpdateFunction(FunctionDto function, String originalProfileCode);

    void reload(int functionId);

    void publishFunction(int functionId);

    void markFunctionAsHead(int functionId);

    void markFunctionToDelete(int functionId);

    void revertFunctionDelete(int functionId);

    /**
     * Variants taking workSessionId name the session explicitly. The single-argument forms leave
     * the choice of session to the implementation.
     */
    void revertFunctionDelete(int workSessionId, int functionId);

    void revertFunctionChange(int functionId);

    void revertFunctionChange(int workSessionId, int functionId);

    void revert(WorkSessionElement element);

    void markFunctionsToDelete(Collection<Integer> functionIds);

    void revertTagInactivation(String tagCode);

    void revertTagInactivation(String tagCode, String functionName);

    int changeName(int functionId, String newFunctionName, String oldName);

    void copyToRegionVersion(FunctionDto dto, RegionVersionDto regionVersion, boolean setHead, String profileCode);

    FunctionDto getFunction(int functionId);

    ImportResult importFunction(FunctionDto functionDto, String originalProfileCode);

    void detachFromHead(int functionId);

    boolean isWriteAccess(FunctionDto functionDto);

    boolean isAnyFunctionWithRegionAssign(List<Integer> functionIds);

    /**
     * Unlike FunctionCrudService.isDuplicate, this takes no work session id.
     */
    boolean isDuplicate(String newCode);

    boolean exists(int functionId);

    long countInVersion(String functionName, String regionCode, String versionNumber, Set<String> profileCodes);
}
