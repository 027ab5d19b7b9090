/*
 * Interprets a flow definition parsed from its body text into arguments, nodes, actions,
 * transitions and outputs. invoke binds the arguments, ctx and a logger into one variable map,
 * then walks from the first node: execute runs each action, its value is stored under the action's
 * output name, and next picks the following node. Parsed definitions are cached by cache key and
 * reparsed when the body text changes. The engine must be set before any function, decision-table
 * or sub-flow action runs, and select shapes the values those calls return.
 */
package io.oblevik.runtime.invoker;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.flow.ActionType;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.flow.dto.ActionDto;
import io.oblevik.runtime.flow.dto.FlowArgumentDto;
import io.oblevik.runtime.flow.dto.FlowDto;
import io.oblevik.runtime.flow.dto.FlowDtoConverter;
import io.oblevik.runtime.flow.dto.NodeDto;
import io.oblevik.runtime.flow.dto.TransitionDto;
import io.oblevik.runtime.function.FunctionDefinition;
import io.oblevik.runtime.function.FunctionExecutionException;
import io.oblevik.runtime.rhino.ScriptValues;
import io.oblevik.runtime.rhino.value.RhinoMultiValue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Setter;

import org.mozilla.javascript.Context;

/**
 * Runs flows: binds the arguments to variables, runs the nodes from the first one, each node's actions in order,
 * and follows the first transition whose condition holds. Functions, decision tables and sub-flows are reached
 * through the engine by name; expressions and conditions are JavaScript, evaluated by the Rhino invoker with the
 * flow's variables, {@code ctx} and {@code log} in scope.
 */
public class FlowInvoker {

    /**
     * Cap on node visits in one run; a flow whose transitions form a cycle fails after 10,000
     * nodes instead of running forever.
     */
    private static final int MAX_STEPS = 10_000;

    private final RhinoFunctionInvoker rhino;
    private final Map<String, ParsedFlow> cache = new ConcurrentHashMap<>();

    @Setter
    private OblevikEngine oblevikEngine;

    public FlowInvoker(RhinoFunctionInvoker rhino) {
        this.rhino = rhino;
    }

    public FlowResult invoke(FunctionDefinition flow, ParamContext ctx, Object... args) {
        FlowDto dto = parsed(flow);
        Map<String, Object> vars = new LinkedHashMap<>();
        Object[] actual = args == null ? new Object[0] : args;
        List<FlowArgumentDto> formals = dto.getArguments();
        // Fewer actual arguments are allowed and leave the trailing flow arguments null; more are
        // rejected.
        if (actual.length > formals.size()) {
            throw new IllegalArgumentException("flow " + flow.getName() + " takes " + formals.size() + " argument(s), got " + actual.length);
        }
        for (int i = 0; i < formals.size(); i++) {
            vars.put(formals.get(i).getName(), i < actual.length ? actual[i] : null);
        }
        // ctx and log are put after the arguments, so a flow argument named ctx or log is
        // overwritten by them.
        vars.put("ctx", ctx);
        vars.put("log", rhino.getLoggerCreator().create(flow.getName(), flow.getLogLevel()));

        // Keeps each output assignment in order; it becomes the result when the flow declares no
        // outputs.
        Map<String, Object> assigned = new LinkedHashMap<>();
        Map<String, NodeDto> nodes = new HashMap<>();
        dto.getNodes().forEach(n -> nodes.put(n.getId(), n));
        // The run starts at the first node in the list; a flow without nodes runs no actions.
        NodeDto node = dto.getNodes().isEmpty() ? null : dto.getNodes().get(0);
        int steps = 0;
        while (node != null) {
            if (++steps > MAX_STEPS) {
                throw new FunctionExecutionException(flow.getName(), 0, "more than " + MAX_STEPS + " nodes run, the flow loops", null);
            }
            for (ActionDto action : node.getActions()) {
                Object value = execute(flow.getName(), node, action, ctx, vars);
                if (action.getOutput() != null && !action.getOutput().isBlank()) {
                    vars.put(action.getOutput(), value);
                    assigned.put(action.getOutput(), value);
                }
            }
            node = next(flow.getName(), node, nodes, vars);
        }
        // With declared outputs only those names are returned, read from the variables, arguments
        // included, and a name never set gives null.
        if (dto.getOutputs().isEmpty()) {
            return new FlowResult(assigned);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        dto.getOutputs().forEach(name -> result.put(name, vars.get(name)));
        return new FlowResult(result);
    }

    public void invalidate(String uid) {
        cache.remove(uid);
    }

    public void invalidateAll() {
        cache.clear();
    }

    private FlowDto parsed(FunctionDefinition flow) {
        String body = flow.getBody() == null ? "" : flow.getBody();
        ParsedFlow parsed = cache.get(flow.cacheKey());
        // The cached body is compared with the current one, so a changed body is reparsed under
        // the same key.
        if (parsed == null || !parsed.body.equals(body)) {
            parsed = new ParsedFlow(body, FlowDtoConverter.convertToDto(body));
            cache.put(flow.cacheKey(), parsed);
        }
        return parsed.dto;
    }

    private NodeDto next(String flowName, NodeDto node, Map<String, NodeDto> nodes, Map<String, Object> vars) {
        for (TransitionDto t : node.getTransitions()) {
            // A transition without a condition is always taken; otherwise the JavaScript result is
            // converted by Rhino's truthiness rules. Transitions are tried in order and the first
            // taken one wins, so an unconditional transition hides any after it.
            boolean taken = t.getCondition() == null || t.getCondition().isBlank()
                    || Context.toBoolean(evaluate(flowName, node, t.getCondition(), vars));
            if (taken) {
                // A taken transition without a target ends the flow, as does a node where no
                // transition is taken.
                if (t.getTarget() == null || t.getTarget().isBlank()) {
                    return null;
                }
                NodeDto target = nodes.get(t.getTarget());
                if (target == null) {
                    throw new FunctionExecutionException(flowName, 0, "node " + node.getId() + " leads to unknown node " + t.getTarget(), null);
                }
                return target;
            }
        }
        return null;
    }

    private Object execute(String flowName, NodeDto node, ActionDto action, ParamContext ctx, Map<String, Object> vars) {
        if (action.getType() == null || action.getValue() == null) {
            throw new FunctionExecutionException(flowName, 0, "node " + node.getId() + " has an action without type or value", null);
        }
        if (action.getType() == ActionType.EXPRESSION) {
            return evaluate(flowName, node, action.getValue(), vars);
        }
        // Non-expression values have the form name or name[selector]; "rates[2]" gives name
        // "rates" and selector "2", and a missing closing bracket is tolerated.
        String value = action.getValue().trim();
        int bracket = value.indexOf('[');
        String name = bracket < 0 ? value : value.substring(0, bracket).trim();
        String selector = bracket < 0 ? null : value.substring(bracket + 1, value.endsWith("]") ? value.length() - 1 : value.length()).trim();
        // Each action argument is a JavaScript expression evaluated against the current variables
        // before the call.
        Object[] args = action.getArgs().stream().map(a -> evaluate(flowName, node, a, vars)).toArray();
        try {
            return switch (action.getType()) {
                case FUNCTION -> select(engine().call(name, ctx, args), selector);
                case DECISION_TABLE -> select(engine().get(name, ctx), selector);
                case FLOW -> select(engine().flow(name, ctx, args), selector);
                // Not reached, since expression actions returned above; the case keeps the switch
                // exhaustive.
                case EXPRESSION -> throw new IllegalStateException();
            };
        } catch (FunctionExecutionException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new FunctionExecutionException(flowName, 0, "node " + node.getId() + ", " + action.getType() + " " + name + ": " + e.getMessage(), e);
        }
    }

    private Object evaluate(String flowName, NodeDto node, String expression, Map<String, Object> vars) {
        // The source name joins flow name and node id, as in "pricing#n3", so script errors point
        // at the node.
        return rhino.evaluate(flowName + "#" + node.getId(), expression, vars);
    }

    private OblevikEngine engine() {
        if (oblevikEngine == null) {
            throw new IllegalStateException("no engine set on the flow invoker");
        }
        return oblevikEngine;
    }

    /**
     * Picks a part of a result: a sub-flow output by name, a list element or row cell by 1-based position, a row
     * cell by output name. Without selector a one-cell table value is its cell and a one-row value its row.
     */
    static Object select(Object result, String selector) {
        Object value = result instanceof FlowResult fr ? fr.getResult() : result;
        if (value instanceof ParamValue pv) {
            // An empty table value gives null; a value with several rows is returned whole without
            // a selector, and with a selector its first row is used.
            if (pv.size() == 0) {
                return null;
            }
            if (selector == null && pv.size() > 1) {
                return pv;
            }
            value = pv.rows().get(0);
        }
        if (selector == null || selector.isEmpty()) {
            if (value instanceof MultiValue mv) {
                return mv.size() == 1 ? ScriptValues.unwrap(mv.getHolder(0)) : new RhinoMultiValue(mv);
            }
            return value;
        }
        // A selector made only of digits is a 1-based position, so [2] reads index 1; any other
        // text is a name.
        boolean positional = selector.chars().allMatch(Character::isDigit);
        if (value instanceof MultiValue mv) {
            return ScriptValues.unwrap(positional ? mv.getHolder(Integer.parseInt(selector) - 1) : mv.getHolder(selector));
        }
        // A map is looked up by key, so a digit selector is a key there; a list takes only
        // positions, and anything else is rejected.
        if (value instanceof Map<?, ?> map) {
            return map.get(selector);
        }
        if (value instanceof List<?> list && positional) {
            return list.get(Integer.parseInt(selector) - 1);
        }
        throw new IllegalArgumentException("cannot select [" + selector + "] from " + value);
    }

    private record ParsedFlow(String body, FlowDto dto) {
    }
}
