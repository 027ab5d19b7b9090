/*
 * Runs a ParameterSimulator over a list of samples for the property n, once per data set, and
 * reads back the per-sample values collected by a DataSetResultBuilder. Each data set fixes the
 * element type and code and overrides the parameter k. The tests initialise the simulator,
 * register the builder as listener, and then execute. The numbers helper normalises the result map
 * so that values can be compared as integers in order.
 */
package io.oblevik.jobs.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.JobTestSupport;
import io.oblevik.core.mp.context.Context;
import io.oblevik.core.mp.context.ContextInspector;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.simulation.parameter.DataSetDefinition;
import io.oblevik.core.mp.simulation.parameter.DataSetResult;
import io.oblevik.core.mp.simulation.parameter.DataSetResultBuilder;
import io.oblevik.core.mp.simulation.parameter.ParameterSimulationParameters;
import io.oblevik.core.mp.simulation.parameter.ParameterSimulator;
import io.oblevik.core.mp.simulation.parameter.SamplesDefinition;
import io.oblevik.runtime.mp.simulation.samples.SamplesType;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;

/** T4: evaluate an element for every sample of a property, per data set. */
class ParameterSimulationJobTest extends JobTestSupport {

    @Autowired
    ObjectProvider<ParameterSimulator> simulators;
    @Autowired
    FunctionManager functionManager;
    @Autowired
    ContextInspector contextInspector;

    /**
     * Samples are the integers 1, 2 and 3 for property n; two data sets share the element but
     * override k with 0 ("plain") and 10 ("shifted").
     */
    private ParameterSimulationParameters parameters(String profile, String type, String element) {
        SamplesDefinition samples = new SamplesDefinition();
        samples.setPropertyName("n");
        samples.setPropertyType("integer");
        samples.setSamplesType(SamplesType.LIST_BASED);
        samples.setSettings(List.of("1", "2", "3"));
        ParameterSimulationParameters parameters = new ParameterSimulationParameters();
        parameters.setSamples(samples);
        parameters.setParamContext(new Context(contextInspector, profile));
        parameters.addDataSetConfigurations(List.of(dataSet("plain", type, element, 0), dataSet("shifted", type, element, 10)));
        return parameters;
    }

    private static DataSetDefinition dataSet(String name, String type, String element, int k) {
        DataSetDefinition dataSet = new DataSetDefinition();
        dataSet.setDataSetName(name);
        dataSet.setType(type);
        dataSet.setName(element);
        // k is put into the data set's overwritten parameters, so the evaluated function reads it
        // from the context like n.
        dataSet.getOverwrittenParameters().put("k", k);
        return dataSet;
    }

    @Test
    void evaluatesAFunctionForEverySampleOfEachDataSet() {
        signIn("tc_t4a", "TCP4");
        // Value is n * 2 + k: with plain, n = 3 gives 6; with shifted, n = 3 gives 3 * 2 + 10 =
        // 16.
        Functions.rhino(functionManager, "fnT4Line", "TCP4", "ctx", "return ctx.get('n') * 2 + ctx.get('k');");
        ParameterSimulator simulator = simulators.getObject();
        DataSetResultBuilder results = new DataSetResultBuilder();
        simulator.initialize(parameters("TCP4", "function", "fnT4Line"), "TCP4");
        simulator.registerListeners(results);

        simulator.execute();

        List<DataSetResult> sets = results.getSimulationResult();
        assertThat(sets).extracting(DataSetResult::getName).containsExactly("plain", "shifted");
        assertThat(numbers(sets.get(0).getValuesMap())).containsExactly(Map.entry(1, 2), Map.entry(2, 4), Map.entry(3, 6));
        assertThat(numbers(sets.get(1).getValuesMap())).containsExactly(Map.entry(1, 12), Map.entry(2, 14), Map.entry(3, 16));
    }

    @Test
    void anUnknownElementTypeAbortsTheRun() {
        signIn("tc_t4b", "TCP4");
        ParameterSimulator simulator = simulators.getObject();
        // "domain" is not an element type the simulator evaluates, so execute fails with "unknown
        // element type".
        simulator.initialize(parameters("TCP4", "domain", "x"), "TCP4");
        simulator.registerListeners(new DataSetResultBuilder());

        assertThatThrownBy(simulator::execute).hasMessageContaining("unknown element type");
    }

    /**
     * Keys and values arrive as Objects of any Number subtype; intValue turns them into Integers,
     * and the LinkedHashMap keeps sample order, which containsExactly checks.
     */
    private static Map<Integer, Integer> numbers(Map<Object, Object> values) {
        Map<Integer, Integer> out = new java.util.LinkedHashMap<>();
        values.forEach((k, v) -> out.put(((Number) k).intValue(), ((Number) v).intValue()));
        return out;
    }
}
