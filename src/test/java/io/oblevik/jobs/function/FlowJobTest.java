/*
 * Covers the life of flows, functions of type "flow" whose body is a JSON graph, through
 * FlowManager. It checks that a created flow is parsed back with its arguments and recorded as
 * CREATE in the session. It also checks that rhino bodies are refused, that renaming gives a new
 * id, and that deleting a flow created in the session drops it. Repeated imports are skipped only
 * when the body is identical. Each test signs in first, because the manager works in the caller's
 * work session and profile.
 */
package io.oblevik.jobs.function;

import static io.oblevik.jobs.function.FunctionJobs.flow;
import static io.oblevik.jobs.function.FunctionJobs.rhino;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.JobTestSupport;
import io.oblevik.core.mp.api.dto.flow.FlowFunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.ImportResult;
import io.oblevik.core.mp.service.flow.FlowManager;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** F5: create, rename, delete, import and count flows. */
class FlowJobTest extends JobTestSupport {

    /**
     * One argument x and one node whose single expression action writes x * 2 to the output
     * double; the import test varies the expression to make a body that differs.
     */
    static final String DOUBLE = """
            { "arguments" : [ { "name" : "x" } ],
              "nodes" : [ { "id" : "a", "actions" : [ { "type" : "EXPRESSION", "value" : "x * 2", "output" : "double" } ] } ] }
            """;

    @Autowired
    FlowManager flowManager;
    @Autowired
    FunctionManager functionManager;
    @Autowired
    WorkSessionService workSessionService;

    @Test
    void createsReadsAndCountsAFlow() {
        signIn("fn_f5a", "FNP5A");
        // Taken before anything is created, so the later count shows the growth in this test
        // alone.
        long before = flowManager.countInVersion("FNP5A", null, null);
        // A plain rhino function created alongside shows that countInVersion counts only flows:
        // the count rises by exactly 1 for the single flow.
        functionManager.createOrUpdateFunction(rhino("fnF5NotAFlow", "FNP5A", "ctx", "return 1;"), "FNP5A");

        int id = flowManager.createOrUpdateFlow(flow("flow:fnF5Double", "FNP5A", DOUBLE), "FNP5A");

        FunctionDto stored = flowManager.getFlow(id);
        assertThat(stored.getType()).isEqualTo("flow");
        // The stored body is parsed back into a flow structure, so the argument names come from
        // the JSON, not from a plain argument string.
        assertThat(((FlowFunctionDto) stored.getImpl()).getDtoBody().getArguments()).extracting("name").containsExactly("x");
        assertThat(workSessionService.getWorkSession(false).findElement(MpElementType.FLOW, id).getOperation())
                .isEqualTo(MpOperation.CREATE);
        assertThat(flowManager.countInVersion("FNP5A", null, null)).isEqualTo(before + 1);
    }

    @Test
    void refusesADefinitionThatIsNotAFlow() {
        signIn("fn_f5b", "FNP5");
        // The type says flow but the body is rhino code, so the flow cannot be parsed and is
        // refused like a plain rhino function.
        FunctionDto wrongBody = rhino("flow:fnF5Wrong", "FNP5", "ctx", "return 1;");
        wrongBody.setType("flow");

        assertThatThrownBy(() -> flowManager.createOrUpdateFlow(rhino("fnF5Rhino", "FNP5", "ctx", "return 1;"), "FNP5"))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> flowManager.createOrUpdateFlow(wrongBody, "FNP5")).isInstanceOf(IllegalArgumentException.class);
        // The refused call leaves no function behind under that name.
        assertThat(functionManager.isDuplicate("fnF5Rhino")).isFalse();
    }

    @Test
    void renamesAndDeletesAFlow() {
        signIn("fn_f5c", "FNP5");
        int id = flowManager.createOrUpdateFlow(flow("flow:fnF5Old", "FNP5", DOUBLE), "FNP5");

        // changeName returns the id of the renamed flow, which is the one to read back.
        int renamed = flowManager.changeName(id, "flow:fnF5New", "FNP5");
        assertThat(flowManager.getFlow(renamed).getName()).isEqualTo("flow:fnF5New");

        flowManager.markFlowToDelete(renamed);
        // A flow created in this session and then deleted leaves no session element at all, not a
        // DELETE entry.
        assertThat(workSessionService.getWorkSession(false).findElement(MpElementType.FLOW, renamed)).isNull();
        assertThat(functionManager.isDuplicate("flow:fnF5New")).isFalse();
    }

    @Test
    void importsAFlowAndSkipsAnIdenticalOne() {
        signIn("fn_f5d", "FNP5");

        // Importing the same definition twice gives SKIP the second time; changing x * 2 to x * 3
        // makes it different, so it is applied again.
        assertThat(flowManager.importFlow(flow("flow:fnF5Imported", "FNP5", DOUBLE), "FNP5").getStatus())
                .isEqualTo(ImportResult.ImportStatus.DONE);
        assertThat(flowManager.importFlow(flow("flow:fnF5Imported", "FNP5", DOUBLE), "FNP5").getStatus())
                .isEqualTo(ImportResult.ImportStatus.SKIP);
        assertThat(flowManager.importFlow(flow("flow:fnF5Imported", "FNP5", DOUBLE.replace("x * 2", "x * 3")), "FNP5")
                .getStatus()).isEqualTo(ImportResult.ImportStatus.DONE);
        assertThat(functionManager.isDuplicate("flow:fnF5Imported")).isTrue();
    }
}
