/*
 * Wraps a profiling session around parameter evaluation. startDiagnostic empties the diagnostic
 * call stack and raises a per-thread flag. stopDiagnostic drops the flag, summarizes what the call
 * stack collected, and empties it again. It then returns a report DTO holding the element name and
 * type, the current time, this instance's name and id, and the summary. The flag is a ThreadLocal,
 * so stop clears it only when it runs on the same thread as start.
 */
package io.oblevik.core.diagnostic;

import io.oblevik.core.diagnostic.dto.DiagnosticCallStackReportDto;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;
import io.oblevik.core.mp.smartparam.proxy.ParamServiceImpl;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStack;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackSummary;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackSummaryGenerator;

import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

@Service("DiagnosticParamService")
public class DiagnosticParamService extends ParamServiceImpl {

    private final DiagnosticCallStackSummaryGenerator diagnosticCallStackSummaryGenerator;

    /**
     * Reads false on any thread that has not started a session; remove() in deactivateProfiling
     * returns the thread to that default instead of leaving a stored value behind on a pooled
     * thread.
     */
    private static final ThreadLocal<Boolean> active = ThreadLocal.withInitial(() -> false);

    public DiagnosticParamService(
        PerspectiveProvider perspective,
        DiagnosticCallStackSummaryGenerator diagnosticCallStackSummaryGenerator
    ) {
        super(perspective);
        this.diagnosticCallStackSummaryGenerator = diagnosticCallStackSummaryGenerator;
    }

    public void startDiagnostic() {
        // Clearing first discards events left over from an earlier session, so the summary covers
        // only this one.
        DiagnosticCallStack.clear();
        activateProfiling();
    }

    public DiagnosticCallStackReportDto stopDiagnostic(String elementName, DiagnosticCallStackEvent.ElementType elementType) {
        deactivateProfiling();
        DiagnosticCallStackSummary summary = diagnosticCallStackSummaryGenerator.generate(DiagnosticCallStack.current());
        // Clearing after the summary is built keeps these events out of the next session on this
        // call stack.
        DiagnosticCallStack.clear();
        return new DiagnosticCallStackReportDto(
            elementName, elementType, LocalDateTime.now(), getInstanceName(), getInstanceId(), summary);
    }

    private static void activateProfiling() {
        active.set(true);
    }

    private static void deactivateProfiling() {
        active.remove();
    }
}
