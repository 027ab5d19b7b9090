/*
 * Profiles one function evaluation and checks the call-stack report it produces, then stores the
 * report and finds it again. startDiagnostic, call and stopDiagnostic run in that order on the
 * test thread, and stop returns a report built from what was evaluated between them. reportService
 * then saves that report and looks it up by id and by element name.
 */
package io.oblevik.jobs.diagnostic;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.JobTestSupport;
import io.oblevik.core.diagnostic.DiagnosticParamService;
import io.oblevik.core.diagnostic.dao.FindDiagnosticCallStackReportsByFilter;
import io.oblevik.core.diagnostic.dto.DiagnosticCallStackReportDto;
import io.oblevik.core.diagnostic.dto.DiagnosticCallStackReportHeaderDto;
import io.oblevik.core.diagnostic.service.DiagnosticCallStackReportService;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.RhinoFunctionDto;
import io.oblevik.core.mp.context.Context;
import io.oblevik.core.mp.context.ContextInspector;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackSummaryNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

/** Dg1: profile an evaluation on this thread, keep the call-stack report and list it. */
class CallStackReportJobTest extends JobTestSupport {

    @Autowired
    DiagnosticParamService diagnosticParamService;
    @Autowired
    DiagnosticCallStackReportService reportService;
    @Autowired
    FunctionManager functionManager;
    @Autowired
    ContextInspector contextInspector;

    /**
     * Defines a rhino function whose body receives one argument named ctx, so a body can pass ctx
     * on to another function.
     */
    private void rhino(String code, String body) {
        FunctionDto f = new FunctionDto(0, code, "rhino");
        RhinoFunctionDto impl = new RhinoFunctionDto(code);
        impl.setArguments("ctx");
        impl.setBody(body);
        f.setImpl(impl);
        // global functions: a nested oblevik.call resolves names without a profile
        functionManager.createOrUpdateFunction(f, null);
    }

    @Test
    void profilesANestedCallAndKeepsTheReport() {
        signIn("dg_1a", "DGP1");
        rhino("fnDg1Inner", "return 2;");
        // The outer function calls the inner one and adds 1, so the report should show outer as
        // the root with inner as its only child.
        rhino("fnDg1Outer", "return oblevik.call('fnDg1Inner', ctx) + 1;");

        diagnosticParamService.startDiagnostic();
        // The context is built from the inspector and a null second argument; the functions only
        // pass it on.
        diagnosticParamService.call("fnDg1Outer", new Context(contextInspector, null));
        // The element name and type given here are stored with the report and used later to find
        // it.
        DiagnosticCallStackReportDto report = diagnosticParamService.stopDiagnostic("fnDg1Outer", DiagnosticCallStackEvent.ElementType.FUNCTION);

        DiagnosticCallStackSummaryNode root = report.summary().getRootNode();
        assertThat(root.getElementName()).contains("fnDg1Outer");
        assertThat(root.getChildren()).singleElement().satisfies(c -> assertThat(c.getElementName()).contains("fnDg1Inner"));
        assertThat(report.totalDurationNanos()).isPositive();

        // Only the saved copy carries the generated id, so every lookup below uses saved.id().
        DiagnosticCallStackReportDto saved = reportService.save(report);
        assertThat(saved.id()).isNotNull();
        assertThat(reportService.findById(saved.id())).hasValueSatisfying(found -> {
            assertThat(found.elementName()).isEqualTo("fnDg1Outer");
            assertThat(found.summary().getRootNode().getChildren()).hasSize(1);
        });
        // The header search by element name, first page of ten, must hold exactly this report, so
        // no other test may save a report under fnDg1Outer.
        assertThat(reportService.findHeaders(FindDiagnosticCallStackReportsByFilter.builder().elementName("fnDg1Outer").build(),
                PageRequest.of(0, 10)).getContent()).extracting(DiagnosticCallStackReportHeaderDto::id).containsExactly(saved.id());
    }

    @Test
    void stoppingWithoutAnEvaluationGivesAnEmptyReportAndUnknownIdsAreNotFound() {
        signIn("dg_1b", "DGP1");
        diagnosticParamService.startDiagnostic();

        // Stopping with nothing evaluated since start still returns a report instead of throwing.
        DiagnosticCallStackReportDto report = diagnosticParamService.stopDiagnostic("fnDg1None", DiagnosticCallStackEvent.ElementType.FUNCTION);

        assertThat(report.summary().getRootNode()).isNull();
        assertThat(report.totalDurationNanos()).isZero();
        // An id that was never saved gives an empty Optional.
        assertThat(reportService.findById(-42L)).isEmpty();
    }
}
