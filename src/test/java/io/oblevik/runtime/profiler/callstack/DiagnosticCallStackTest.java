package io.oblevik.runtime.profiler.callstack;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent.ElementType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DiagnosticCallStackTest {

    private final NoopDiagnosticCallStackFlushStrategy noop = new NoopDiagnosticCallStackFlushStrategy();

    @AfterEach
    void clear() {
        DiagnosticCallStack.clear();
    }

    @Test
    void summarisesNestedAndRepeatedEvaluations() {
        DiagnosticCallStack.clear();
        DiagnosticCallStack.record(ElementType.PARAMETER, "tariff", noop, "i1", () -> {
            DiagnosticCallStack.record(ElementType.FUNCTION, "calc", noop, "i1", () -> 1);
            DiagnosticCallStack.record(ElementType.FUNCTION, "calc", noop, "i1", () -> 2);
            return DiagnosticCallStack.record(ElementType.DOMAIN_ATTRIBUTE, "/a.b", noop, "i1", () -> 3);
        });

        DiagnosticCallStackSummary summary = new DiagnosticCallStackSummaryGenerator().generate(DiagnosticCallStack.current());

        DiagnosticCallStackSummaryNode root = summary.getRootNode();
        assertThat(root.getElementName()).isEqualTo("tariff");
        assertThat(root.getChildren()).extracting("elementName").containsExactly("calc", "/a.b");
        assertThat(root.getChildren().get(0).getCount()).isEqualTo(2);
        assertThat(summary.getTotalDurationNanos()).isEqualTo(root.getDurationNanos()).isPositive();
    }

    @Test
    void emptyStackGivesEmptySummary() {
        DiagnosticCallStackSummary summary = new DiagnosticCallStackSummaryGenerator().generate(DiagnosticCallStack.current());

        assertThat(summary.getRootNode()).isNull();
        assertThat(summary.getTotalDurationNanos()).isZero();
    }

    @Test
    void mergeAddsDurationsAndCombinesTrees() {
        DiagnosticCallStackSummaryNode a = node("p", ElementType.PARAMETER, 10);
        a.getChildren().add(node("f", ElementType.FUNCTION, 4));
        DiagnosticCallStackSummaryNode b = node("p", ElementType.PARAMETER, 20);
        b.getChildren().add(node("f", ElementType.FUNCTION, 6));
        b.getChildren().add(node("g", ElementType.FUNCTION, 1));

        DiagnosticCallStackSummaryNode merged = a.copy();
        merged.mergeWith(b);

        assertThat(merged.getDurationNanos()).isEqualTo(30);
        assertThat(merged.getChildren()).extracting("elementName").containsExactly("f", "g");
        assertThat(merged.getChildren().get(0).getDurationNanos()).isEqualTo(10);
        assertThat(a.getDurationNanos()).isEqualTo(10);
    }

    private static DiagnosticCallStackSummaryNode node(String name, ElementType type, long nanos) {
        DiagnosticCallStackSummaryNode n = new DiagnosticCallStackSummaryNode(name, type);
        n.setCount(1);
        n.setDurationNanos(nanos);
        return n;
    }
}
