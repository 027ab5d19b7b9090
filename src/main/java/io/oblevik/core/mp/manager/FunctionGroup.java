package io.oblevik.core.mp.manager;

import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.manager.group.CodeGroup;

/**
 * Groups all cached functions that share one code.
 */
public class FunctionGroup extends CodeGroup<FunctionDto> {

    public FunctionGroup(String code) {
        super(code);
    }

}
