/*
 * Specializes CodeGroup to ParameterDto elements; ParamCacheManager keeps one per parameter code.
 */
package io.oblevik.core.mp.manager;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.manager.group.CodeGroup;

public class ParameterGroup extends CodeGroup<ParameterDto> {

    public ParameterGroup(String code) {
        super(code);
    }

}
