/*
 * Contract for checking function rights by id and for reactivating a function's inactive
 * categories.
 */
package io.oblevik.core.mp.service.tag.function;

import io.oblevik.core.mp.api.dto.function.FunctionDto;

import java.util.List;

public interface FunctionTagService {
    boolean hasWriteAccess(List<Integer> functionIds);

    boolean hasReadAccess(List<Integer> functionIds);

    void activate(FunctionDto function);
}
