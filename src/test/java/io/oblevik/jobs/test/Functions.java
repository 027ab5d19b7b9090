/*
 * Helpers that save a function the way the editor does: each builds a FunctionDto with id 0,
 * attaches a rhino or flow implementation under the same code, sets the profile and returns the id
 * from createOrUpdateFunction. A null profile passes straight through, which StudioEngineJobTest
 * uses for global functions.
 */
package io.oblevik.jobs.test;

import io.oblevik.core.mp.api.dto.flow.FlowFunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.RhinoFunctionDto;
import io.oblevik.core.mp.service.FunctionManager;

/** Saves the functions and flows the tests evaluate, as the editor does. */
final class Functions {

    /**
     * One argument x and one node "a" computing x * 2 into the listed output "double"; tests
     * expect 21 to give 42 and 4 to give 8.
     */
    static final String DOUBLE_FLOW = """
            { "arguments" : [ { "name" : "x" } ],
              "nodes" : [ { "id" : "a", "actions" : [ { "type" : "EXPRESSION", "value" : "x * 2", "output" : "double" } ] } ],
              "outputs" : [ "double" ] }
            """;

    private Functions() {
    }

    static int rhino(FunctionManager manager, String code, String profile, String args, String body) {
        FunctionDto f = new FunctionDto(0, code, "rhino");
        RhinoFunctionDto impl = new RhinoFunctionDto(code);
        impl.setArguments(args);
        impl.setBody(body);
        f.setImpl(impl);
        f.setProfileCode(profile);
        return manager.createOrUpdateFunction(f, profile);
    }

    static int flow(FunctionManager manager, String code, String profile, String body) {
        // Callers pass the bare code; both the definition and its implementation are stored under
        // "flow:" plus that code.
        FunctionDto f = new FunctionDto(0, "flow:" + code, "flow");
        FlowFunctionDto impl = new FlowFunctionDto("flow:" + code);
        impl.setBody(body);
        f.setImpl(impl);
        f.setProfileCode(profile);
        return manager.createOrUpdateFunction(f, profile);
    }
}
