/*
 * Static helpers that assemble the FunctionDto objects the tests pass to FunctionManager and
 * FlowManager. Each one sets the code as both function name and implementation name, attaches the
 * body and profile, and leaves the id at 0.
 */
package io.oblevik.jobs.function;

import io.oblevik.core.mp.api.dto.flow.FlowFunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.core.mp.api.dto.function.GroovyFunctionDto;
import io.oblevik.core.mp.api.dto.function.PythonFunctionDto;
import io.oblevik.core.mp.api.dto.function.RhinoFunctionDto;

/** Builds the function definitions the editor sends. */
final class FunctionJobs {

    /**
     * Not to be instantiated; only the static builders are meant for use.
     */
    private FunctionJobs() {
    }

    static FunctionDto rhino(String code, String profile, String args, String body) {
        return function(code, profile, new RhinoFunctionDto(code), args, body);
    }

    static FunctionDto groovy(String code, String profile, String args, String body) {
        return function(code, profile, new GroovyFunctionDto(code), args, body);
    }

    static FunctionDto python(String code, String profile, String args, String body) {
        return function(code, profile, new PythonFunctionDto(code), args, body);
    }

    /**
     * Flows take no argument string; their arguments live inside the JSON body, and the type is
     * set to flow directly.
     */
    static FunctionDto flow(String code, String profile, String body) {
        FunctionDto f = new FunctionDto(0, code, "flow");
        FlowFunctionDto impl = new FlowFunctionDto(code);
        impl.setBody(body);
        f.setImpl(impl);
        f.setProfileCode(profile);
        return f;
    }

    /**
     * The function type is taken from the implementation, so rhino, groovy and python definitions
     * always carry a matching type.
     */
    private static FunctionDto function(String code, String profile, FunctionImplDto impl, String args, String body) {
        FunctionDto f = new FunctionDto(0, code, impl.getType());
        impl.setArguments(args);
        impl.setBody(body);
        f.setImpl(impl);
        f.setProfileCode(profile);
        return f;
    }
}
