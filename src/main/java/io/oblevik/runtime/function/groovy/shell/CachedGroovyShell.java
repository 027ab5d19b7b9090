/*
 * Keeps one shared GroovyClassLoader and a map from each function's cacheKey() to its body and
 * compiled class. run builds a fresh Binding per call and gets the class from scriptClass, which
 * compiles only on a miss or a changed body. validate compiles with its own throwaway loader and
 * never touches the map. invalidateAll empties the map and swaps in a new loader. Both paths use
 * the same configuration, so secured restrictions govern validation and running alike.
 */
package io.oblevik.runtime.function.groovy.shell;

import io.oblevik.runtime.function.FunctionDefinition;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.Script;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.customizers.SecureASTCustomizer;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.syntax.SyntaxException;

/**
 * Compiles Groovy function bodies as scripts and keeps the compiled classes per function key (recompiled when
 * the body changes). The body is compiled unchanged, so error lines are lines of the body; arguments, {@code ctx},
 * {@code log} and the global objects reach the script through its binding. Thread-safe.
 */
public class CachedGroovyShell {

    private static final String SCRIPT_BASE_NAME = "OblevikFunction";
    private static final String CODE_BASE = "/groovy/shell";

    private final FunctionLoggerCreator loggerCreator;
    private final CompilerConfiguration configuration;
    private final Map<String, CompiledScript> cache = new ConcurrentHashMap<>();
    /**
     * Volatile because invalidateAll replaces the loader while other threads may be compiling
     * through it.
     */
    private volatile GroovyClassLoader classLoader;

    public CachedGroovyShell(FunctionLoggerCreator loggerCreator) {
        this(loggerCreator, false);
    }

    /**
     * The customizer must be added before the loader is created, because the loader and validate
     * both take this configuration.
     */
    public CachedGroovyShell(FunctionLoggerCreator loggerCreator, boolean secured) {
        this.loggerCreator = loggerCreator;
        this.configuration = new CompilerConfiguration();
        if (secured) {
            configuration.addCompilationCustomizers(securityCustomizer());
        }
        this.classLoader = newClassLoader();
    }

    /**
     * Compiles without running. An empty list means valid; otherwise every element is a SyntaxErrorMessage whose
     * cause carries the body line (0 for problems without a position).
     */
    public List<Message> validate(String scriptText) {
        // A separate loader keeps classes produced by validation out of the shared loader used by
        // run.
        CompilationUnit unit = new CompilationUnit(configuration, null, new GroovyClassLoader(getClass().getClassLoader(), configuration));
        unit.addSource(SCRIPT_BASE_NAME + ".groovy", scriptText == null ? "" : scriptText);
        try {
            // Compiling up to class generation also reports errors from later phases, not only
            // syntax errors.
            unit.compile(Phases.CLASS_GENERATION);
            return new ArrayList<>();
        } catch (MultipleCompilationErrorsException e) {
            List<Message> result = new ArrayList<>();
            for (Message m : e.getErrorCollector().getErrors()) {
                result.add(m instanceof SyntaxErrorMessage ? m : new SyntaxErrorMessage(new SyntaxException(render(m), 0, 0), null));
            }
            return result;
        } catch (CompilationFailedException e) {
            List<Message> result = new ArrayList<>();
            result.add(new SyntaxErrorMessage(new SyntaxException(e.getMessage(), 0, 0), null));
            return result;
        }
    }

    /**
     * Runs the function body with the given variables bound, plus {@code log} bound to the function's logger.
     */
    public Object run(FunctionDefinition function, Map<String, Object> variables) {
        Binding binding = new Binding();
        variables.forEach(binding::setVariable);
        // Bound after the variables, so a variable named log is replaced by the logger.
        binding.setVariable("log", loggerCreator.create(function.getName(), function.getLogLevel()));
        // Each call gets its own script instance and binding; only the compiled class is shared
        // between calls.
        Script script = InvokerHelper.createScript(scriptClass(function), binding);
        return script.run();
    }

    public void invalidate(String key) {
        cache.remove(key);
    }

    public void invalidateAll() {
        cache.clear();
        classLoader = newClassLoader();
    }

    private Class<?> scriptClass(FunctionDefinition function) {
        String body = function.getBody() == null ? "" : function.getBody();
        CompiledScript compiled = cache.get(function.cacheKey());
        // The body is compared too, so a changed body under the same key recompiles without an
        // invalidate.
        if (compiled == null || !compiled.body.equals(body)) {
            // Characters other than letters, digits and underscore become underscores: "my-calc"
            // gives OblevikFunction_my_calc.groovy, and a null name gives
            // OblevikFunction_null.groovy.
            String name = SCRIPT_BASE_NAME + "_" + String.valueOf(function.getName()).replaceAll("[^A-Za-z0-9_]", "_") + ".groovy";
            // Passing false skips the loader's own source cache, leaving this map as the only
            // cache.
            Class<?> cls = classLoader.parseClass(new GroovyCodeSource(body, name, CODE_BASE), false);
            compiled = new CompiledScript(body, cls);
            cache.put(function.cacheKey(), compiled);
        }
        return compiled.scriptClass;
    }

    private GroovyClassLoader newClassLoader() {
        return new GroovyClassLoader(getClass().getClassLoader(), configuration);
    }

    private static String render(Message m) {
        StringWriter out = new StringWriter();
        try (PrintWriter writer = new PrintWriter(out)) {
            m.write(writer);
        }
        return out.toString().trim();
    }

    /**
     * Restricted mode: no access to the process, threads, files, reflection, class loading or the network.
     */
    private static SecureASTCustomizer securityCustomizer() {
        SecureASTCustomizer secure = new SecureASTCustomizer();
        // Indirect checks apply the import lists to class references in the code, not only to
        // import statements.
        secure.setIndirectImportCheckEnabled(true);
        List<String> forbidden = List.of("java.lang.System", "java.lang.Runtime", "java.lang.ProcessBuilder",
                "java.lang.Process", "java.lang.Thread", "java.lang.Class", "java.lang.ClassLoader",
                "groovy.lang.GroovyShell", "groovy.lang.GroovyClassLoader", "groovy.util.Eval",
                "java.io.File", "java.nio.file.Files", "java.nio.file.Paths", "java.net.URL", "java.net.Socket");
        // Disallowed receivers block method calls on these types; the import lists block naming
        // them.
        secure.setDisallowedReceivers(forbidden);
        secure.setDisallowedImports(forbidden);
        // Star-import entries are package prefixes ending in a dot, the form this customizer
        // matches.
        secure.setDisallowedStarImports(List.of("java.io.", "java.nio.file.", "java.net.", "java.lang.reflect.",
                "java.lang.invoke.", "java.util.concurrent."));
        return secure;
    }

    /**
     * The body is kept with the class so scriptClass can detect an edited body.
     */
    private record CompiledScript(String body, Class<?> scriptClass) {
    }
}
