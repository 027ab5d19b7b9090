/*
 * Creates, edits and reads functions through FunctionManager inside the signed-in user's work
 * session, and compares the manager's cached copy with the definition read from the database by
 * MpService. A new function is stored with its profile, is not yet a published head, and is
 * recorded as CREATE in the session. A second save of the same function in one session keeps its
 * id and updates both copies. Rhino, Groovy and Python bodies each come back with their own
 * implementation type and argument string.
 */
package io.oblevik.jobs.function;

import static io.oblevik.jobs.function.FunctionJobs.groovy;
import static io.oblevik.jobs.function.FunctionJobs.python;
import static io.oblevik.jobs.function.FunctionJobs.rhino;
import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.GroovyFunctionDto;
import io.oblevik.core.mp.api.dto.function.PythonFunctionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.service.MpService;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.JobTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** F1: create, update and read a function in the caller's session. */
class FunctionCrudJobTest extends JobTestSupport {

    @Autowired
    FunctionManager functionManager;
    @Autowired
    MpService mpService;
    @Autowired
    WorkSessionService workSessionService;

    @Test
    void createsRhinoFunctionInSessionAndReadsItBack() {
        signIn("fn_f1a", "FNP1");
        // The id returned is the one both the cache and the database lookups use.
        int id = functionManager.createOrUpdateFunction(rhino("fnF1Create", "FNP1", "ctx, a", "return a + 1;"), "FNP1");

        // getFunction reads the manager's copy; getFunctionDefinitionFromDB below reads what was
        // persisted, and the test checks both agree.
        FunctionDto cached = functionManager.getFunction(id);
        assertThat(cached.getName()).isEqualTo("fnF1Create");
        assertThat(cached.getImpl().getBody()).isEqualTo("return a + 1;");
        assertThat(functionManager.exists(id)).isTrue();
        // isDuplicate is true for a name already used and false for one never created.
        assertThat(functionManager.isDuplicate("fnF1Create")).isTrue();
        assertThat(functionManager.isDuplicate("fnF1Unknown")).isFalse();
        FunctionDto stored = mpService.getFunctionDefinitionFromDB(id);
        assertThat(stored.getImpl().getArgumentsAsString()).isEqualTo("ctx, a");
        // Not a head, because nothing has been published yet; the function exists only in the work
        // session.
        assertThat(stored.isHead()).isFalse();
        assertThat(stored.getProfileCode()).isEqualTo("FNP1");
        assertThat(workSessionService.getWorkSession(false).findElement(MpElementType.FUNCTION, id).getOperation())
                .isEqualTo(MpOperation.CREATE);
    }

    @Test
    void secondSaveInTheSameSessionEditsTheSessionCopyInPlace() {
        signIn("fn_f1b", "FNP1");
        int id = functionManager.createOrUpdateFunction(rhino("fnF1Edit", "FNP1", "ctx", "return 1;"), "FNP1");

        // Editing a copy leaves the cached instance untouched until the save, so the cache can
        // only show return 2; if createOrUpdateFunction wrote the edit.
        FunctionDto edited = functionManager.getFunction(id).copy();
        edited.getImpl().setBody("return 2;");
        int again = functionManager.createOrUpdateFunction(edited, "FNP1");

        // The same id comes back, showing the session copy was edited in place rather than a new
        // function created.
        assertThat(again).isEqualTo(id);
        assertThat(mpService.getFunctionDefinitionFromDB(id).getImpl().getBody()).isEqualTo("return 2;");
        assertThat(functionManager.getFunction(id).getImpl().getBody()).isEqualTo("return 2;");
    }

    @Test
    void storesGroovyAndPythonBodiesWithTheirOwnImplementations() {
        signIn("fn_f1c", "FNP1");
        // Groovy and Python definitions go through the same create call as rhino; only the
        // implementation object differs.
        int g = functionManager.createOrUpdateFunction(groovy("fnF1Groovy", "FNP1", "ctx, x", "return x * 2"), "FNP1");
        int p = functionManager.createOrUpdateFunction(python("fnF1Python", "FNP1", "ctx, x", "return x * 3"), "FNP1");

        FunctionDto gs = mpService.getFunctionDefinitionFromDB(g);
        FunctionDto ps = mpService.getFunctionDefinitionFromDB(p);
        assertThat(gs.getImpl()).isInstanceOf(GroovyFunctionDto.class);
        assertThat(gs.getImpl().getBody()).isEqualTo("return x * 2");
        assertThat(ps.getImpl()).isInstanceOf(PythonFunctionDto.class);
        assertThat(ps.getImpl().getArgumentsAsString()).isEqualTo("ctx, x");
    }

    @Test
    void rhinoFunctionWithLegacyArgumentsKeepsThemWhenReadBack() {
        signIn("fn_f1e", "FNP1");
        // Arguments without the leading ctx are stored and read back exactly as given.
        int id = functionManager.createOrUpdateFunction(rhino("fnF1Legacy", "FNP1", "a, b", "return a + b;"), "FNP1");

        assertThat(mpService.getFunctionDefinitionFromDB(id).getImpl().getArgumentsAsString()).isEqualTo("a, b");
    }

    @Test
    void adminHasWriteAccessToAnUntaggedFunction() {
        signIn("fn_f1d", "FNP1");
        int id = functionManager.createOrUpdateFunction(rhino("fnF1Access", "FNP1", "ctx", "return 1;"), "FNP1");

        // A function with no category tags is writable by the signed-in admin.
        assertThat(functionManager.isWriteAccess(functionManager.getFunction(id))).isTrue();
    }
}
