package io.oblevik.runtime.core;

import io.oblevik.runtime.engine.core.context.ParamContext;

import lombok.RequiredArgsConstructor;

/**
 * The standard level-creator interceptor: calls go through the given engine, so names are resolved
 * the way that engine resolves them.
 */
@RequiredArgsConstructor
public class StdFunctionInterceptor implements FunctionInterceptor {

    private final OblevikEngine engine;

    @Override
    public Object call(String functionName, ParamContext ctx, Object... args) {
        return engine.call(functionName, ctx, args);
    }
}
