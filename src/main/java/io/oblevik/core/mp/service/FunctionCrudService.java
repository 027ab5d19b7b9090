/*
 * Contract for publishing, creating or updating, duplicate-checking and re-profiling functions;
 * the duplicate check takes an optional work session id.
 */
package io.oblevik.core.mp.service;

import io.oblevik.core.mp.api.dto.function.FunctionDto;

import jakarta.validation.constraints.NotNull;

public interface FunctionCrudService {

    void publishFunction(int functionId);

    FunctionDto createOrUpdateFunction(@NotNull FunctionDto function, String originalProfileCode, boolean setDefaultTags);

    boolean isDuplicate(@NotNull String newCode, Integer workSessionId);


    void changeFunctionProfile(int functionId, String newProfileCode);
}
