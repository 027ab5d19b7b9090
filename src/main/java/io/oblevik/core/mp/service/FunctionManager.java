/*
 * Contract for the whole function lifecycle: creating or updating, reloading, publishing and
 * marking as head, marking for deletion and reverting deletes or changes, renaming, copying to a
 * region version, importing, detaching from head, access checks, duplicate and existence checks,
 * and counting. Most operations take a function id; bulk deletion takes a collection of ids. The
 * profile code arguments carry the profile a function had before an edit, as used when looking up
 * its head.
 */
package io.oblevik.core.mp.service;

import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface FunctionManager {

    int createOrUpdateFunction(FunctionDto f, boolean syncRegionIfNeeded, String originalProfileCode, boolean setDefaultTags);

    int createOrUpdateFunction(FunctionDto function, String originalProfileCode);

    void reload(int functionId);

    void publishFunction(int functionId);

    void markFunctionAsHead(int functionId);

    void markFunctionToDelete(int functionId);

    void revertFunctionDelete(int functionId);

    /**
     * Variants taking sessionId name the session explicitly. The single-argument forms leave
     * the choice of session to the implementation.
     */
    void revertFunctionDelete(int fid, int sessionId);

    void revertFunctionChange(int functionId);

    void revertFunctionChange(int fid, int sessionId);

    void revert(WorkSessionElement element);

    void markFunctionsToDelete(Collection<Integer> functionIds);

    void revertTagInactivation(String functionCode);

    void revertTagInactivation(String functionCode, String profileCode);

    int changeName(int fid, String newCodeValue, String currentProfileCode);

    void copyToRegionVersion(FunctionDto src, RegionVersionDto regionVersionDto, boolean assertVersionNotSet, String currentProfileCode);

    FunctionDto getFunction(int functionId);

    ImportResult importFunction(FunctionDto functionDto, String originalProfileCode);

    void detachFromHead(int functionId);

    boolean isWriteAccess(FunctionDto functionDto);

    boolean isAnyFunctionWithRegionAssign(List<Integer> functionIds);

    boolean isDuplicate(String newCode);

    boolean exists(int functionId);

    /**
     * The count is scoped by profile code, region code and region version number, with
     * filterByType narrowing it by function type.
     */
    long countInVersion(String profileCode, String regionCode, String regionVersionNumber, Set<String> filterByType);
}
