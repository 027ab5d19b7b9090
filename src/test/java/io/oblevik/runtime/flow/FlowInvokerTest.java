/*
 * Tests flow execution: a flow body is JSON listing arguments, nodes whose expression actions
 * assign output variables, and transitions, and FlowInvoker runs it from the first node with the
 * call's arguments bound to the argument names by position. The tests cover taking the first
 * transition whose condition holds, results with and without declared outputs, stopping a flow
 * that loops, the JSON round trip through FlowDtoConverter, and the flow name prefix.
 */
package io.oblevik.runtime.flow;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.runtime.function.FunctionDefinition;
import io.oblevik.runtime.function.FunctionExecutionException;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.invoker.FlowInvoker;
import io.oblevik.runtime.invoker.RhinoFunctionInvoker;
import io.oblevik.runtime.flow.dto.FlowDto;
import io.oblevik.runtime.flow.dto.FlowDtoConverter;

import java.util.List;

import org.junit.jupiter.api.Test;

class FlowInvokerTest {

    /**
     * start sets adult; !adult leads to minor, otherwise score sets points to income / 1000, then
     * points > 50 leads to accept and anything else to review; nodes without transitions end the
     * flow.
     */
    private static final String BODY = """
            {
              "arguments" : [ { "name" : "age" }, { "name" : "income" } ],
              "nodes" : [ {
                "id" : "start",
                "actions" : [ { "type" : "EXPRESSION", "value" : "age >= 18", "output" : "adult" } ],
                "transitions" : [ { "condition" : "!adult", "target" : "minor" }, { "target" : "score" } ]
              }, {
                "id" : "minor",
                "actions" : [ { "type" : "EXPRESSION", "value" : "'rejected'", "output" : "decision" } ]
              }, {
                "id" : "score",
                "actions" : [ { "type" : "EXPRESSION", "value" : "income / 1000", "output" : "points" } ],
                "transitions" : [ { "condition" : "points > 50", "target" : "accept" }, { "target" : "review" } ]
              }, {
                "id" : "accept",
                "actions" : [ { "type" : "EXPRESSION", "value" : "'accepted'", "output" : "decision" } ]
              }, {
                "id" : "review",
                "actions" : [ { "type" : "EXPRESSION", "value" : "'review'", "output" : "decision" } ]
              } ],
              "outputs" : [ "decision", "points" ]
            }
            """;

    /**
     * The flow invoker evaluates its expressions through a script function invoker built with a
     * logger creator.
     */
    private final FlowInvoker invoker = new FlowInvoker(new RhinoFunctionInvoker(new FunctionLoggerCreator()));

    private static FunctionDefinition flow(String body) {
        // Wraps a body as a function definition of type flow named loan.
        return FunctionDefinition.builder().uid("loan").name("loan").type("flow").body(body).build();
    }

    @Test
    void followsTheFirstTransitionWhoseConditionHolds() {
        // Age 17 makes adult false, so minor sets decision and score never runs; points is still a
        // declared output and comes back null, with entries in declared order.
        assertThat(invoker.invoke(flow(BODY), null, 17, 90000).getResult())
                .containsExactly(entryOf("decision", "rejected"), entryOf("points", null));
        // Age 30 with 90000 gives 90 points, above 50, so accept; 20000 gives 20 points, so
        // review.
        assertThat(invoker.invoke(flow(BODY), null, 30, 90000).getResult().get("decision")).isEqualTo("accepted");
        assertThat(invoker.invoke(flow(BODY), null, 30, 20000).getResult().get("decision")).isEqualTo("review");
    }

    @Test
    void withoutDeclaredOutputsReturnsAssignedVariablesInOrder() {
        String body = """
                { "arguments" : [ { "name" : "x" } ],
                  "nodes" : [ { "id" : "a", "actions" : [
                    { "type" : "EXPRESSION", "value" : "x * 2", "output" : "double" },
                    { "type" : "EXPRESSION", "value" : "double + 1", "output" : "next" } ] } ] }
                """;

        // With no outputs list, the result holds the assigned variables in assignment order,
        // double then next, without the argument x.
        assertThat(invoker.invoke(flow(body), null, 4).getResult().keySet()).containsExactly("double", "next");
    }

    @Test
    void stopsALoopingFlow() {
        // The only node's transition leads back to itself, so the invoker has to end the run and
        // throw FunctionExecutionException.
        String body = "{ \"nodes\" : [ { \"id\" : \"a\", \"transitions\" : [ { \"target\" : \"a\" } ] } ] }";

        assertThatThrownBy(() -> invoker.invoke(flow(body), null)).isInstanceOf(FunctionExecutionException.class);
    }

    @Test
    void bodyTextRoundTripsAndKeepsNamesLiteral() {
        FlowDto dto = FlowDtoConverter.convertToDto(BODY);

        String text = FlowDtoConverter.convertToString(dto);

        // Text produced from a DTO parses back to an equal DTO.
        assertThat(FlowDtoConverter.convertToDto(text)).isEqualTo(dto);
        assertThat(dto.getArguments()).extracting("name").containsExactly("age", "income");
        // The type text EXPRESSION maps to the ActionType enum constant.
        assertThat(dto.getNodes().get(0).getActions().get(0).getType()).isEqualTo(ActionType.EXPRESSION);
        // Expressions are written into the text verbatim.
        assertThat(text).contains("income / 1000");
        // A null body gives a DTO with an empty node list, not null.
        assertThat(FlowDtoConverter.convertToDto(null).getNodes()).isEmpty();
    }

    @Test
    void prefixIsAddedOnceAndStripped() {
        // Applying withPrefix twice equals applying it once; withoutPrefix removes it and leaves
        // names without it unchanged.
        assertThat(FlowPrefix.withPrefix("loan")).isEqualTo(FlowPrefix.withPrefix(FlowPrefix.withPrefix("loan")));
        assertThat(FlowPrefix.withoutPrefix(FlowPrefix.withPrefix("loan"))).isEqualTo("loan");
        assertThat(FlowPrefix.withoutPrefix("plain")).isEqualTo("plain");
    }

    /**
     * SimpleEntry is used because it accepts the null value expected for points, which Map.entry
     * rejects.
     */
    private static java.util.Map.Entry<String, Object> entryOf(String key, Object value) {
        return new java.util.AbstractMap.SimpleEntry<>(key, value);
    }
}
