package io.oblevik.runtime.core;

import io.oblevik.runtime.engine.core.context.ParamContext;

/**
 * Intercepts the function calls a level creator ("$f name") makes to compute an input value.
 */
public interface FunctionInterceptor {

    Object call(String functionName, ParamContext ctx, Object... args);
}
