package io.oblevik.runtime.function;

import io.oblevik.runtime.engine.core.context.ParamContext;

/**
 * Runs the body of a function in one language.
 */
public interface FunctionInvoker {

    /**
     * @param args the extra arguments, in formal order, without the context (bound to the {@code ctx} argument)
     */
    Object invoke(FunctionDefinition function, ParamContext ctx, Object... args);

    /**
     * Drops the compiled form of the function with this uid.
     */
    void invalidate(String uid);

    void invalidateAll();
}
