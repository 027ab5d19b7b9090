/*
 * Contract that returns the rights, as strings, that stop a given parameter or function from being
 * modified.
 */
package io.oblevik.core.mp.service.tag;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;

import java.util.Set;

public interface TagAuthFacade {

    Set<String> getUserMissingRightsToModifyParameter(ParameterDto parameter);
    Set<String> getUserMissingRightsToModifyFunction(FunctionDto function);
}
