/*
 * Holds one shared registry of built-in functions, each stored as a lambda that takes the
 * parameter context and the argument array. The private constructor fills the map once, and
 * nothing writes to it after that. supports and supportedFunctions read the map's keys. execute
 * trims the name, looks up the lambda and applies it.
 */
package io.oblevik.runtime.builtin.executor;

import io.oblevik.runtime.engine.core.context.ParamContext;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

/**
 * The built-in util functions: {@code today} (start of the current day), {@code now} (current time),
 * {@code currentYear}, {@code uuid} (a random UUID text) and {@code ctxValue} (the context value at the path
 * given as first argument).
 */
public final class UtilFunctionExecutorImpl implements UtilFunctionExecutor {

    public static final UtilFunctionExecutorImpl INSTANCE = new UtilFunctionExecutorImpl();

    /**
     * A LinkedHashMap keeps insertion order, so supportedFunctions lists the names in the order
     * the constructor registers them.
     */
    private final Map<String, BiFunction<ParamContext, Object[], Object>> functions = new LinkedHashMap<>();

    private UtilFunctionExecutorImpl() {
        functions.put("today", (ctx, args) -> Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()));
        functions.put("now", (ctx, args) -> Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant()));
        functions.put("currentYear", (ctx, args) -> LocalDate.now().getYear());
        functions.put("uuid", (ctx, args) -> UUID.randomUUID().toString());
        // Gives null when there is no context, no argument, or a null first argument; otherwise
        // the first argument's text is the path.
        functions.put("ctxValue", (ctx, args) -> ctx == null || args.length == 0 || args[0] == null ? null : ctx.get(args[0].toString()));
    }

    @Override
    public Set<String> supportedFunctions() {
        return Collections.unmodifiableSet(functions.keySet());
    }

    @Override
    public boolean supports(String name) {
        // The name must match exactly. execute trims it first, so " now " is refused here but runs
        // through execute.
        return functions.containsKey(name);
    }

    @Override
    public Object execute(String name, ParamContext ctx, Object... args) {
        // A null name looks up the null key, which finds nothing and ends in the
        // IllegalArgumentException below.
        BiFunction<ParamContext, Object[], Object> f = functions.get(name == null ? null : name.trim());
        if (f == null) {
            throw new IllegalArgumentException("unknown util function: " + name);
        }
        // A null varargs array is replaced by an empty one, so the lambdas can read args.length
        // safely.
        return f.apply(ctx, args == null ? new Object[0] : args);
    }
}
