/*
 * Runs a parameter simulation: for each data set and each generated sample it prepares the shared
 * context, computes a parameter or function value, and reports each step to registered listeners
 * as events. initialize must come before registerListeners and execute, because it stores the
 * parameters and creates the listener support. The whole run happens inside one bound work
 * session, and the single context object from the parameters is reset and refilled for every data
 * set and every sample. Prototype scope gives each caller its own instance, so this per-run state
 * is not shared between callers.
 */
package io.oblevik.core.mp.simulation.parameter;

import io.oblevik.core.mp.api.service.MpService;
import io.oblevik.core.mp.context.Context;
import io.oblevik.core.mp.service.test.TestRunningConfiguration;
import io.oblevik.core.mp.service.test.TestSimulator;
import io.oblevik.core.mp.service.worksession.WorkSessionBinder;
import io.oblevik.core.mp.simulation.samples.SamplesFactory;
import io.oblevik.core.mp.test.arguments.FunctionArgumentValueSource;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.mp.simulation.Simulator;
import io.oblevik.runtime.mp.simulation.event.SimulationListener;
import io.oblevik.runtime.mp.simulation.event.SimulationListenerSupport;
import io.oblevik.runtime.mp.simulation.samples.Samples;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ParameterSimulator implements Simulator {

    private static final String ELEMENT_TYPE_PARAMETER = "parameter";
    private static final String ELEMENT_TYPE_FUNCTION = "function";
    private ParameterSimulationParameters parameters;
    private String profileCode;
    private SimulationListenerSupport listenerSupport;
    private final MpService service;
    private final WorkSessionBinder sessionBinder;
    private final TestSimulator testSimulator;

    /**
     * Uses a null profile code, which is then passed to every service and function call.
     */
    public void initialize(Object parameters) {
        initialize(parameters, null);
    }

    @Override
    public void initialize(Object parameters, String profileCode) {
        this.parameters = (ParameterSimulationParameters) parameters;
        this.profileCode = profileCode;
        // A new listener support is created on every initialize, so listeners registered before a
        // re-initialize are no longer notified.
        listenerSupport = new SimulationListenerSupport();
    }

    @Override
    public void registerListeners(SimulationListener... listeners) {
        listenerSupport.registerListeners(Arrays.asList(listeners));
    }

    @Override
    public void execute() {

        sessionBinder.executeWithBoundSession(false, () -> {
            // Samples are built once, before the start event, and the same Samples object is
            // iterated again for every data set.
            Samples<?> samples = prepareSamples();
            riseEvent(ParameterSimulationEvent.newEvent(this, ParameterSimulationEvent.EVENT_SIMULATION_STARTED));
            for (DataSetDefinition dataSet : parameters.getDataSets()) {
                // Overwritten parameters are written into the context before the before-data-set
                // event is raised for this data set.
                initializeBeforeDataSetCalculation(dataSet);
                calculateDataSet(dataSet, samples);
            }
            riseEvent(ParameterSimulationEvent.newEvent(this, ParameterSimulationEvent.EVENT_SIMULATION_FINISHED));
        });
    }

    private void calculateDataSet(DataSetDefinition dataSet, Samples<?> samples) {
        riseEvent(ParameterSimulationEvent.newEvent(this, ParameterSimulationEvent.EVENT_BEFORE_DATA_SET_CALCULATION).withDataSet(dataSet));
        // Per sample the order is: context reset with the sample stored, before-sample event,
        // calculation, then after-sample event carrying the value.
        for (Object sample : samples) {
            initializeBeforeSampleCalculation(sample);
            calculateSample(dataSet, sample);
        }
        riseEvent(ParameterSimulationEvent.newEvent(this, ParameterSimulationEvent.EVENT_AFTER_DATA_SET_CALCULATION).withDataSet(dataSet));
    }

    private void calculateSample(DataSetDefinition dataSet, Object sample) {
        riseEvent(ParameterSimulationEvent.newEvent(this, ParameterSimulationEvent.EVENT_BEFORE_SAMPLE_CALCULATION).withDataSet(dataSet).withSampleValue(sample, null));
        // The data set's type and name pick what is computed; the sample reaches the calculation
        // only through the context prepared just before.
        Object value = calculateValue(dataSet.getType(), dataSet.getName(), parameters.getParamContext());
        riseEvent(ParameterSimulationEvent.newEvent(this, ParameterSimulationEvent.EVENT_AFTER_SAMPLE_CALCULATION).withDataSet(dataSet).withSampleValue(sample, value));
    }

    private Samples<?> prepareSamples() {

        SamplesDefinition samplesDefinition = parameters.getSamples();
        // The factory gets the samples type, property type and setting strings; a null samples
        // definition fails here, before the start event is raised.
        return SamplesFactory.createSamples(samplesDefinition.getSamplesType(), samplesDefinition.getPropertyType(), samplesDefinition.getSettings());
    }

    private void initializeBeforeSampleCalculation(Object sample) {
        Context context = (Context) parameters.getParamContext();
        // reset is called again before each sample, after the data-set setup has already written
        // the overwritten parameters, and only the sample property is set afterwards.
        context.reset();
        // Stores the sample under the configured property name, which is how the current sample
        // becomes visible to the calculation.
        context.set(parameters.getSamples().getPropertyName(), null, sample);
    }

    private void initializeBeforeDataSetCalculation(DataSetDefinition dataSet) {

        Context context = (Context) parameters.getParamContext();
        context.reset();

        // Each overwritten parameter is written by key with its value as given.
        for (Map.Entry<String, Object> p : dataSet.getOverwrittenParameters().entrySet()) {
            context.set(p.getKey(), null, p.getValue());
        }

    }

    private Object calculateValue(String type, String name, ParamContext context) {

        // Matching is exact and case-sensitive: parameter goes to the service, function goes to
        // the test simulator with no argument sources, and any other type, including null, throws.
        if (ELEMENT_TYPE_PARAMETER.equals(type)) {
            return service.get(name, profileCode, context);
        } else if (ELEMENT_TYPE_FUNCTION.equals(type)) {
            return simulateFunctionInSession(name, (Context) context, Collections.emptyList(), profileCode);
        } else {
            throw new RuntimeException("unknown element type");
        }
    }

    private void riseEvent(ParameterSimulationEvent event) {
        listenerSupport.dispatchEvent(event);
    }

    /**
     * Called from inside execute's bound session, this opens its own bound-session call and runs
     * the function with a default running configuration.
     */
    private Object simulateFunctionInSession(String functionName, Context context, Collection<FunctionArgumentValueSource> argumentSources, String profileCode) {
        return sessionBinder.computeWithBoundSession(false,
                () -> testSimulator.simulateFunction(functionName, context, argumentSources, profileCode,
                        TestRunningConfiguration.builder().build()));
    }

}
