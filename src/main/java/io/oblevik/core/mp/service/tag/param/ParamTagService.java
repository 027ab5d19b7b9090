/*
 * Contract for checking parameter rights by id and for reactivating a parameter's inactive
 * categories.
 */
package io.oblevik.core.mp.service.tag.param;

import io.oblevik.core.mp.api.dto.ParameterDto;

import java.util.List;

public interface ParamTagService {
    boolean hasReadAccess(List<Integer> paramIds);

    boolean hasWriteAccess(List<Integer> paramIds);

    void activate(ParameterDto parameter);
}
