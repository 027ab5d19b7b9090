/*
 * Runs one parameter, function, flow or domain attribute against a test Context and returns its
 * value, recording the outcome in context.getResult() instead of throwing. Each simulate method
 * follows the same order: start the profiler if the configuration enables it, resolve and evaluate
 * the element, then in a finally block store the elapsed milliseconds and stop the profiler. On
 * failure the exception is logged, the result is marked INVALID with the error attached, and an
 * EmptyParamValue or null is returned.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.common.exception.OblevikException;
import io.oblevik.core.diagnostic.DiagnosticParamService;
import io.oblevik.core.diagnostic.dto.DiagnosticCallStackReportDto;
import io.oblevik.core.mp.api.dto.flow.FlowFunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.service.MpService;
import io.oblevik.core.mp.context.Context;
import io.oblevik.core.mp.context.evaluation.EvaluationResult;
import io.oblevik.core.mp.context.evaluation.EvaluationStatus;
import io.oblevik.core.mp.service.function.rhino.FunctionArgumentService;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;
import io.oblevik.core.mp.test.arguments.FunctionArgumentValueSource;
import io.oblevik.runtime.core.EmptyParamValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent;

import java.util.Collection;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Component;

import static java.lang.System.currentTimeMillis;

@Slf4j
@Component
@RequiredArgsConstructor
public class TestSimulator {

    private final MpService mpService;
    private final DiagnosticParamService diagnosticParamService;
    private final PerspectiveProvider perspectiveProvider;
    private final FunctionArgumentService functionArgumentService;

    /**
     * Catches Exception, not only RuntimeException, so checked failures from the parameter lookup
     * also end as an INVALID result with an EmptyParamValue instead of propagating.
     */
    public ParamValue simulateParameter(String paramCode, Context context, String profileCode, TestRunningConfiguration configuration) {
        long t = 0;
        prepareProfiling(configuration);
        try {
            t = currentTimeMillis();
            return mpService.get(paramCode, profileCode, context, diagnosticParamService);
        } catch (Exception e) {
            log.error("parameter simulation exception", e);
            addErrorStatus(context.getResult(), e);
            return new EmptyParamValue();
        } finally {
            context.getResult().setEvaluationTime(currentTimeMillis() - t);
            cleanupProfiling(configuration, paramCode, DiagnosticCallStackEvent.ElementType.PARAMETER, context);
        }
    }

    public Object simulateFunction(String functionName, Context context, Collection<FunctionArgumentValueSource> argumentSources, String profileCode,
                                   TestRunningConfiguration configuration) {
        long t = 0;
        prepareProfiling(configuration);
        try {
            // A missing function becomes a OblevikException, which the catch below turns into an
            // INVALID status and a null return.
            if (perspectiveProvider.getFunction(functionName, profileCode) == null) {
                throw new OblevikException("Function not exists");
            }
            Object[] args = createFunctionArgs(functionName, argumentSources, context, profileCode);
            // The clock starts after the existence check and argument building, so the reported
            // time covers the call alone.
            t = currentTimeMillis();
            return diagnosticParamService.call(functionName, context, profileCode, args);
        } catch (RuntimeException e) {
            log.error("function simulation exception", e);
            addErrorStatus(context.getResult(), e);
            return null;
        } finally {
            // t stays 0 when the failure came before the call started (missing function or
            // argument errors), so 0 is stored rather than the current epoch milliseconds.
            context.getResult().setEvaluationTime(t == 0 ? 0 : currentTimeMillis() - t);
            cleanupProfiling(configuration, functionName, DiagnosticCallStackEvent.ElementType.FUNCTION, context);
        }
    }

    public Object simulateFlow(String flowName, Context context, Collection<FunctionArgumentValueSource> argumentSources,
                               String profileCode,
                               TestRunningConfiguration configuration) {
        long t = 0;
        prepareProfiling(configuration);
        try {
            // The flow is fetched under its prefixed name, while diagnosticParamService.flow later
            // receives the plain flowName.
            FunctionDto flow = perspectiveProvider.getFlow(FlowPrefix.withPrefix(flowName), profileCode);
            if (flow == null) {
                throw new OblevikException("Flow not exists");
            }
            // Arguments follow the flow's declared argument list, so their order comes from the
            // flow definition, not from the order of argumentSources.
            Object[] args = getFLowArgs(argumentSources, flow);
            t = currentTimeMillis();
            return diagnosticParamService.flow(flowName, context, profileCode, args);
        } catch (RuntimeException e) {
            log.error("function simulation exception", e);
            addErrorStatus(context.getResult(), e);
            return null;
        } finally {
            context.getResult().setEvaluationTime(t == 0 ? 0 : currentTimeMillis() - t);
            cleanupProfiling(configuration, flowName, DiagnosticCallStackEvent.ElementType.FLOW, context);
        }
    }

    /**
     * Must run before the matching cleanupProfiling; it sits outside the try, so if starting the
     * diagnostic throws, the finally block and its stop call are never reached.
     */
    private void prepareProfiling(TestRunningConfiguration configuration) {
        if (configuration.isProfilerEnabled()) {
            diagnosticParamService.startDiagnostic();
        }
    }

    /**
     * Runs from finally, so the profiler report is attached to the result even when evaluation
     * failed; with profiling disabled the result's report is left untouched.
     */
    private void cleanupProfiling(TestRunningConfiguration configuration, String elementName,
                                  DiagnosticCallStackEvent.ElementType elementType, Context context) {
        if (configuration.isProfilerEnabled()) {
            DiagnosticCallStackReportDto dto = diagnosticParamService.stopDiagnostic(elementName, elementType);
            context.getResult().setProfilerReport(dto);
        }
    }

    /**
     * Only a FlowFunctionDto implementation is accepted; any other body type raises
     * OblevikRuntimeException, which simulateFlow turns into an INVALID result. Each declared
     * argument fills one array slot, null when no source supplies it.
     */
    private Object[] getFLowArgs(Collection<FunctionArgumentValueSource> argumentSources, FunctionDto flow) {
        if (flow.getImpl() instanceof FlowFunctionDto) {
            FlowFunctionDto flowDto = (FlowFunctionDto) flow.getImpl();
            return flowDto.getDtoBody().getArguments().stream()
                    .map(arg -> getFlowArgument(flow.getName(), arg.getName(), argumentSources)).toArray();
        } else {
            throw new OblevikRuntimeException("Incorrect flow body " + flow.getImpl().getClass());
        }
    }

    /**
     * Matches the function name to the flow name ignoring case but the argument name exactly,
     * case-sensitive; with several matching sources findAny may return any of them, and with none
     * the value is null.
     */
    private Object getFlowArgument(String flowName, String argumentName, Collection<FunctionArgumentValueSource> argumentSources) {
        return argumentSources.stream()
                .filter(arg -> flowName.equalsIgnoreCase(arg.getFunctionName()))
                .filter(arg -> arg.getArgumentName().equals(argumentName))
                .map(FunctionArgumentValueSource::getValue)
                .findAny()
                .orElse(null);
    }

    /**
     * FunctionArgumentService builds arguments only when the function declares more than one; with
     * 0 or 1 declared arguments, e.g. argumentsCount 1, the call gets
     * ArrayUtils.EMPTY_OBJECT_ARRAY. The repeated getFunction call relies on simulateFunction
     * having already rejected a missing function.
     */
    private Object[] createFunctionArgs(String functionName, Collection<FunctionArgumentValueSource> argumentSources, Context context, String profileCode) {
        if (perspectiveProvider.getFunction(functionName, profileCode).getImpl().getArgumentsCount() > 1) {
            return functionArgumentService.createFunctionArgs(functionName, argumentSources, context, profileCode).toArray();
        } else {
            return ArrayUtils.EMPTY_OBJECT_ARRAY;
        }
    }

    /**
     * Evaluates a DomainAttribute directly against the context; elementName only labels the
     * profiler report. Like simulateParameter it catches any Exception, but returns null on
     * failure.
     */
    Object simulateAttribute(DomainAttribute attr, String elementName, Context context, TestRunningConfiguration configuration) {
        long t = 0;
        prepareProfiling(configuration);
        try {
            t = currentTimeMillis();
            return attr.getValue(context);
        } catch (Exception e) {
            log.error("domain attribute simulation exception", e);
            addErrorStatus(context.getResult(), e);
            return null;
        } finally {
            context.getResult().setEvaluationTime(currentTimeMillis() - t);
            cleanupProfiling(configuration, elementName, DiagnosticCallStackEvent.ElementType.DOMAIN_ATTRIBUTE, context);
        }
    }

    private void addErrorStatus(EvaluationResult result, Exception e) {
        result.setStatus(EvaluationStatus.INVALID);
        result.addError(e);
    }
}
