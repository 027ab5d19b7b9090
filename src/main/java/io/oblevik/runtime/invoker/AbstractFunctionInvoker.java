/*
 * Holds the state the script invokers share: global objects, the logger creator and a cache of
 * compiled bodies keyed by each function's cache key. Subclasses call compiled() to reuse or
 * rebuild a body and bindArguments() to map actual arguments onto formal names. Every
 * addGlobalObject call then fires onGlobalsChanged. A cache entry is rebuilt when its stored body
 * or argument text differs from the current one, and is dropped by invalidate or invalidateAll.
 */
package io.oblevik.runtime.invoker;

import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.function.FunctionDefinition;
import io.oblevik.runtime.function.FunctionDefinition.FormalArgument;
import io.oblevik.runtime.function.FunctionInvoker;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;

/**
 * Shared part of the script invokers: global objects, binding of actual to formal arguments and the cache of
 * compiled bodies (keyed by uid, recompiled when the body changes).
 */
public abstract class AbstractFunctionInvoker<C> implements FunctionInvoker {

    @Getter
    private final FunctionLoggerCreator loggerCreator;

    protected final Map<String, Object> globals = new ConcurrentHashMap<>();

    private final Map<String, Compiled<C>> cache = new ConcurrentHashMap<>();

    @Setter
    private boolean validateArgumentsDataTypes;

    protected AbstractFunctionInvoker(FunctionLoggerCreator loggerCreator) {
        // Without a given creator a fresh one is made, and it starts with no listeners.
        this.loggerCreator = loggerCreator == null ? new FunctionLoggerCreator() : loggerCreator;
    }

    public AbstractFunctionInvoker<C> addGlobalObject(String name, Object value) {
        globals.put(name, value);
        onGlobalsChanged();
        return this;
    }

    /**
     * Does nothing here; subclasses override it to react after a global object is added.
     */
    protected void onGlobalsChanged() {
    }

    @Override
    public void invalidate(String uid) {
        cache.remove(uid);
    }

    @Override
    public void invalidateAll() {
        cache.clear();
    }

    protected C compiled(FunctionDefinition function, Supplier<C> compiler) {
        String key = function.cacheKey();
        // Null body and argument texts are stored and compared as empty text, so an entry built
        // from null matches a later null.
        String body = function.getBody() == null ? "" : function.getBody();
        String args = function.getArguments() == null ? "" : function.getArguments();
        Compiled<C> entry = cache.get(key);
        // Because the stored texts are compared, an edited body or argument list under the same
        // key is recompiled even without invalidate.
        if (entry == null || !entry.body.equals(body) || !entry.args.equals(args)) {
            entry = new Compiled<>(body, args, compiler.get());
            cache.put(key, entry);
        }
        return entry.value;
    }

    /**
     * Binds the context to a leading {@code ctx} argument and the actual arguments, in order, to the others.
     * Missing actual arguments are bound to null.
     */
    protected Map<String, Object> bindArguments(FunctionDefinition function, ParamContext ctx, Object[] args) {
        List<FormalArgument> formals = function.formalArguments();
        Map<String, Object> bound = new LinkedHashMap<>();
        Object[] actual = args == null ? new Object[0] : args;
        // i counts only the non-context formals, so after the loop it is the number of actual
        // arguments the function accepts.
        int i = 0;
        for (FormalArgument formal : formals) {
            if (formal.isContext()) {
                bound.put(formal.getName(), ctx);
                continue;
            }
            // Example: formals (ctx, a, b) with args [1] bind a=1 and b=null, while args [1, 2, 3]
            // end with i=2 and are rejected below.
            Object value = i < actual.length ? actual[i] : null;
            i++;
            checkType(function, formal, value);
            bound.put(formal.getName(), value);
        }
        if (i < actual.length) {
            throw new IllegalArgumentException("function " + function.getName() + " takes " + i
                    + " argument(s) besides the context, got " + actual.length);
        }
        return bound;
    }

    private void checkType(FunctionDefinition function, FormalArgument formal, Object value) {
        // The check is skipped when switched off, for null values and for formals without a class
        // name.
        if (!validateArgumentsDataTypes || value == null || formal.getClassName() == null) {
            return;
        }
        Class<?> type;
        try {
            // initialize=false loads the type without running its static initializers; an unknown
            // class name skips the check.
            type = Class.forName(formal.getClassName(), false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return;
        }
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("argument " + formal.getName() + " of function " + function.getName()
                    + " must be " + type.getName() + ", got " + value.getClass().getName());
        }
    }

    private record Compiled<C>(String body, String args, C value) {
    }
}
