/*
 * Runs stored JavaScript function bodies and free-standing expressions on Rhino. invoke binds the
 * arguments and obtains the compiled wrapper script through the base class's compiled(...), with
 * compile as the supplier. It then builds a per-call scope over the sealed shared scope, stores
 * ctx and log on it, and runs the script to declare the wrapper function. Finally it calls that
 * function and converts the result with toJava. evaluate caches compiled expressions by their
 * text. The shared scope is built lazily and dropped by onGlobalsChanged and initContextFactory,
 * so the next call rebuilds it from the current globals.
 */
package io.oblevik.runtime.invoker;

import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.function.FunctionDefinition;
import io.oblevik.runtime.function.FunctionExecutionException;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.invoker.context.RhinoContextFactory;
import io.oblevik.runtime.rhino.ScriptGlobals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

/**
 * Runs JavaScript function bodies on Rhino. A body is compiled as {@code function f(args) {\n body \n}} starting
 * at line 0, so line n of the body is line n in errors. The global objects and the standard helpers
 * ({@code _int(x)}, {@code _num(x, y)} ...) live in one sealed shared scope; every call gets its own scope on top
 * of it holding {@code ctx} and {@code log}.
 */
@Slf4j
public class RhinoFunctionInvoker extends AbstractFunctionInvoker<Script> {

    /**
     * Used both in the generated source and in the property lookup after exec, so both uses must
     * keep the same name.
     */
    private static final String FN = "__oblevik_function";
    private static final String CTX = "ctx";
    private static final String LOG = "log";

    /**
     * Evaluated into the shared scope before it is sealed. The helpers call a global named type,
     * which must be among the completed globals. _num and _dec pick the overload by whether y is
     * undefined: _num("3") calls getNumber(x), while _num("3", 2) calls getNumber(x, y).
     */
    private static final String STD_FUNCTIONS = String.join("\n",
            "function _integer(x){return type.getInteger(x);}",
            "function _number(x){return type.getNumber(x);}",
            "function _decimal(x){return type.getDecimal(x);}",
            "function _date(x){return type.getDate(x);}",
            "function _boolean(x){return type.getBoolean(x);}",
            "function _string(x){return type.getString(x);}",
            "function _int(x){return _integer(x);}",
            "function _bool(x){return _boolean(x);}",
            "function _str(x){return _string(x);}",
            "function _num(x,y){return y===undefined ? type.getNumber(x) : type.getNumber(x,y);}",
            "function _dec(x,y){return y===undefined ? type.getDecimal(x) : type.getDecimal(x,y);}");

    private volatile ContextFactory contextFactory = new RhinoContextFactory();
    /**
     * Null means the scope must be rebuilt. It is read without a lock in callScope and written
     * only inside synchronized methods.
     */
    private volatile ScriptableObject sharedScope;
    /**
     * Keyed by expression text only, so the same text evaluated under two source names reuses the
     * first compilation.
     */
    private final Map<String, Script> expressions = new ConcurrentHashMap<>();

    public RhinoFunctionInvoker(FunctionLoggerCreator loggerCreator) {
        super(loggerCreator);
    }

    /**
     * Uses the factory for all contexts of this invoker, and installs it as the global one unless another global
     * factory is already installed.
     */
    public void initContextFactory(ContextFactory factory) {
        this.contextFactory = factory;
        // createSharedScope holds the same lock, so this waits for a build in progress and then
        // discards it.
        synchronized (this) {
            this.sharedScope = null;
        }
        // The global factory can be installed only once per JVM. The catch covers another thread
        // installing one between the check and initGlobal.
        if (!ContextFactory.hasExplicitGlobal()) {
            try {
                ContextFactory.initGlobal(factory);
            } catch (IllegalStateException e) {
                log.debug("global rhino context factory already set: {}", e.getMessage());
            }
        }
    }

    @Override
    protected synchronized void onGlobalsChanged() {
        // The next callScope rebuilds the scope with the changed globals.
        sharedScope = null;
    }

    @Override
    public Object invoke(FunctionDefinition function, ParamContext ctx, Object... args) {
        // The key order of this map gives both the parameter list in compile and the argument
        // order of the call below.
        Map<String, Object> bound = bindArguments(function, ctx, args);
        // Binds a Context to the current thread. It must be paired with the Context.exit in
        // finally, even when compilation fails.
        Context cx = contextFactory.enterContext();
        try {
            // The supplier runs inside the entered context, and the parameter names it uses come
            // from the binding of the call that compiles.
            Script script = compiled(function, () -> compile(cx, function, bound));
            Scriptable scope = callScope(cx);
            // Stored on the call scope, so ctx and log shadow same-named shared globals and stay
            // invisible to other calls.
            put(scope, CTX, ctx);
            put(scope, LOG, getLoggerCreator().create(function.getName(), function.getLogLevel()));
            // Running the wrapper source declares FN on the call scope, not on the sealed shared
            // scope.
            script.exec(cx, scope);
            Function fn = (Function) ScriptableObject.getProperty(scope, FN);
            Object[] jsArgs = bound.values().stream().map(v -> Context.javaToJS(v, scope)).toArray();
            // The call scope serves both as the scope and as this.
            return toJava(fn.call(cx, scope, scope, jsArgs));
        } catch (RhinoException e) {
            throw translate(function.getName(), e);
        } finally {
            Context.exit();
        }
    }

    /**
     * Evaluates a JavaScript expression (a flow condition or expression action) with the given variables.
     */
    public Object evaluate(String sourceName, String expression, Map<String, Object> variables) {
        Context cx = contextFactory.enterContext();
        try {
            Script script = expressions.computeIfAbsent(expression, e -> cx.compileString(e, sourceName, 1, null));
            Scriptable scope = callScope(cx);
            // Each variable is defined on the call scope and may shadow a shared global.
            variables.forEach((name, value) -> put(scope, name, value));
            // The result is the value of the last expression statement.
            return toJava(script.exec(cx, scope));
        } catch (RhinoException e) {
            throw translate(sourceName, e);
        } finally {
            Context.exit();
        }
    }

    @Override
    public void invalidateAll() {
        super.invalidateAll();
        // Compiled expressions depend on no function definition, but are dropped together with the
        // function cache.
        expressions.clear();
    }

    private Script compile(Context cx, FunctionDefinition function, Map<String, Object> bound) {
        String body = new RhinoPreprocessor(function.getBody()).preprocess().get();
        String source = "function " + FN + "(" + String.join(", ", bound.keySet()) + ") {\n" + body + "\n}";
        return cx.compileString(source, function.getName(), 0, null);
    }

    private Scriptable callScope(Context cx) {
        // The volatile field is read once, so a concurrent reset to null between the check and the
        // use cannot cause a failure.
        ScriptableObject shared = sharedScope;
        if (shared == null) {
            // Two threads that both see null each build a scope; the later assignment stays in the
            // field.
            shared = createSharedScope(cx);
        }
        // With the shared scope as prototype and no parent scope, the call scope acts as a
        // top-level scope. Names not found on it fall through to the shared scope.
        Scriptable scope = cx.newObject(shared);
        scope.setPrototype(shared);
        scope.setParentScope(null);
        return scope;
    }

    private synchronized ScriptableObject createSharedScope(Context cx) {
        // The standard objects are sealed as well, so scripts cannot redefine them.
        ScriptableObject scope = cx.initStandardObjects(null, true);
        ScriptGlobals.complete(globals).forEach((name, value) -> put(scope, name, value));
        cx.evaluateString(scope, STD_FUNCTIONS, "std", 1, null);
        // Sealing must come after all definitions, because any later put on this scope throws.
        scope.sealObject();
        sharedScope = scope;
        return scope;
    }

    /**
     * Defines the variable on the scope itself, so a call variable may shadow a shared global.
     */
    private static void put(Scriptable scope, String name, Object value) {
        // Passing the scope itself as the start object defines the name there even when the
        // prototype has the same name.
        scope.put(name, scope, Context.javaToJS(value, scope));
    }

    private static RuntimeException translate(String name, RhinoException e) {
        // A FunctionExecutionException thrown by Java code that the script called is rethrown as
        // is, so it keeps its own function name and line.
        if (e instanceof WrappedException w && w.getWrappedException() instanceof FunctionExecutionException inner) {
            return inner;
        }
        Throwable cause = e instanceof WrappedException w ? w.getWrappedException() : e;
        // A wrapped Java exception reports its own message, with null becoming "null". Other Rhino
        // errors report details(), which is the message without the source position.
        String message = e instanceof WrappedException ? String.valueOf(cause.getMessage()) : e.details();
        // Rhino gives 0 or a negative line number when the position is unknown; this is clamped to
        // 0.
        return new FunctionExecutionException(name, Math.max(e.lineNumber(), 0), message, cause);
    }

    /**
     * Converts a JavaScript result to plain Java: undefined to null, wrappers unwrapped, whole numbers to Integer,
     * arrays to lists, objects to maps and dates to java.util.Date.
     */
    static Object toJava(Object value) {
        if (value == null || value instanceof Undefined) {
            return null;
        }
        // Checked first, so a Java object passed through JavaScript comes back as the original
        // object.
        if (value instanceof Wrapper w) {
            return w.unwrap();
        }
        if (value instanceof CharSequence cs) {
            return cs.toString();
        }
        // Only whole doubles within ±Integer.MAX_VALUE become Integer. For example, 3.0 gives 3,
        // while 2.5, 3e9 and NaN stay Double, and -0.0 gives 0.
        if (value instanceof Double d && d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) {
            return d.intValue();
        }
        if (value instanceof NativeArray array) {
            List<Object> list = new ArrayList<>();
            // Elements are converted recursively, so nested arrays become nested lists.
            for (Object item : array) {
                list.add(toJava(item));
            }
            return list;
        }
        if (value instanceof Scriptable s && "Date".equals(s.getClassName())) {
            // A Date's number value is its epoch milliseconds. An invalid date is NaN, which the
            // long cast turns into 0.
            return new java.util.Date((long) ScriptRuntime.toNumber(s));
        }
        if (value instanceof NativeObject object) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Keys are turned into strings and values converted recursively, in the object's
            // iteration order.
            object.forEach((k, v) -> map.put(String.valueOf(k), toJava(v)));
            return map;
        }
        // Anything else, such as booleans, non-integral doubles or functions, is returned
        // unchanged.
        return value;
    }
}
