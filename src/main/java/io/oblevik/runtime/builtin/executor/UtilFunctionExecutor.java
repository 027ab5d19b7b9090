package io.oblevik.runtime.builtin.executor;

import io.oblevik.runtime.engine.core.context.ParamContext;

import java.util.Set;

/**
 * Built-in named functions, referenced from domain attribute values as {@code "$u <name>"}.
 */
public interface UtilFunctionExecutor {

    Set<String> supportedFunctions();

    boolean supports(String name);

    /**
     * @throws IllegalArgumentException for an unknown name
     */
    Object execute(String name, ParamContext ctx, Object... args);
}
