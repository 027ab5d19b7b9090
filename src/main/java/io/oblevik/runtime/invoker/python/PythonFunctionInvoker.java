package io.oblevik.runtime.invoker.python;

import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.function.FunctionDefinition;
import io.oblevik.runtime.function.FunctionDefinition.FormalArgument;
import io.oblevik.runtime.function.FunctionExecutionException;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.invoker.AbstractFunctionInvoker;
import io.oblevik.runtime.rhino.ScriptGlobals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.core.PySyntaxError;
import org.python.core.PySystemState;
import org.python.core.PyTraceback;

/**
 * Runs Python (Jython, language level 2.7) function bodies. A body is compiled as the body of
 * {@code def f(args):}, each line indented by one tab; that shifts every column by one tab stop and keeps the
 * indentation of the body consistent. Line n of the body is line n + 1 of the module, and reported as n.
 * External modules are entries of {@code oblevik.support.python.modules}: a path (directory, .jar, .zip) is added
 * to {@code sys.path}, a name is imported into every function's namespace.
 */
@Slf4j
public class PythonFunctionInvoker extends AbstractFunctionInvoker<PyCode> {

    private static final String FN = "__oblevik_function";

    private final List<String> importedModules = new ArrayList<>();

    public PythonFunctionInvoker(FunctionLoggerCreator loggerCreator, List<String> externalModules) {
        super(loggerCreator);
        PySystemState.initialize();
        for (String module : externalModules == null ? List.<String>of() : externalModules) {
            String m = module.trim();
            if (m.isEmpty()) {
                continue;
            }
            if (m.contains("/") || m.contains("\\") || m.endsWith(".jar") || m.endsWith(".zip")) {
                Py.getSystemState().path.append(Py.newString(m));
            } else {
                importedModules.add(m);
            }
        }
    }

    /**
     * Compiles the body; throws when it is not valid Python, with the body line in the message.
     */
    public void validate(String functionName, String body, String argumentsAsString) {
        List<String> names = new ArrayList<>();
        for (FormalArgument arg : FormalArgument.parse(argumentsAsString)) {
            names.add(arg.getName());
        }
        compile(functionName, body, names);
    }

    @Override
    public Object invoke(FunctionDefinition function, ParamContext ctx, Object... args) {
        Map<String, Object> bound = bindArguments(function, ctx, args);
        PyCode code = compiled(function, () -> compile(function.getName(), function.getBody(), new ArrayList<>(bound.keySet())));
        PyStringMap ns = Py.newStringMap();
        try {
            ScriptGlobals.complete(globals).forEach((name, value) -> ns.__setitem__(name, Py.java2py(value)));
            ns.__setitem__("ctx", Py.java2py(ctx));
            ns.__setitem__("log", Py.java2py(getLoggerCreator().create(function.getName(), function.getLogLevel())));
            for (String module : importedModules) {
                Py.exec(Py.newString("import " + module), ns, ns);
            }
            Py.runCode(code, ns, ns);
            PyObject[] pyArgs = bound.values().stream().map(Py::java2py).toArray(PyObject[]::new);
            return toJava(ns.__finditem__(FN).__call__(pyArgs));
        } catch (PyException e) {
            e.normalize();
            Object javaCause = e.value == null ? null : e.value.__tojava__(Throwable.class);
            if (javaCause instanceof FunctionExecutionException inner) {
                throw inner;
            }
            throw new FunctionExecutionException(function.getName(), lineOf(e, function.getName()), String.valueOf(e.value), e);
        }
    }

    private PyCode compile(String name, String body, List<String> argumentNames) {
        StringBuilder src = new StringBuilder("def ").append(FN).append('(').append(String.join(", ", argumentNames)).append("):\n");
        String text = body == null ? "" : body.replace("\r\n", "\n").replace('\r', '\n');
        for (String line : text.split("\n", -1)) {
            src.append('\t').append(line).append('\n');
        }
        src.append("\tpass\n");
        try {
            return Py.compile_flags(src.toString(), fileName(name), CompileMode.exec, new CompilerFlags());
        } catch (PySyntaxError e) {
            e.normalize();
            int line = Math.max(intAttr(e.value, "lineno") - 1, 0);
            PyObject msg = e.value == null ? null : e.value.__findattr__("msg");
            throw new FunctionExecutionException(name, line, msg == null ? String.valueOf(e.value) : msg.toString(), e);
        }
    }

    private static String fileName(String name) {
        return "<" + name + ">";
    }

    private static int intAttr(PyObject obj, String attr) {
        PyObject v = obj == null ? null : obj.__findattr__(attr);
        return v == null || v == Py.None ? 0 : v.asInt();
    }

    /**
     * The body line of the innermost traceback entry of this function, 0 when none.
     */
    private static int lineOf(PyException e, String name) {
        int line = 0;
        PyObject tb = e.traceback;
        while (tb instanceof PyTraceback t) {
            if (t.tb_frame != null && t.tb_frame.f_code != null && fileName(name).equals(t.tb_frame.f_code.co_filename)) {
                line = t.tb_lineno - 1;
            }
            tb = t.tb_next;
        }
        return Math.max(line, 0);
    }

    /**
     * None to null, Python values to their Java counterparts, lists and dicts to Java copies.
     */
    private static Object toJava(PyObject result) {
        if (result == null || result == Py.None) {
            return null;
        }
        Object value = result.__tojava__(Object.class);
        if (value instanceof PyObject && value instanceof List<?> list) {
            return new ArrayList<>(list);
        }
        if (value instanceof PyObject && value instanceof Map<?, ?> map) {
            return new LinkedHashMap<>(map);
        }
        return value == Py.NoConversion ? result : value;
    }
}
