/*
 * Tests renaming and deleting functions within the work session, both for functions created in
 * that session and for ones already published. Functions created in the session are simply
 * replaced or dropped from the session. A published function gets a DELETE entry instead, which
 * can be reverted. Published functions come from publishedFunction, which publishes the session
 * and then polls until the cached copy turns into a head. Assertions read the session element for
 * a given id to see which operation was recorded.
 */
package io.oblevik.jobs.function;

import static io.oblevik.jobs.function.FunctionJobs.rhino;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.JobTestSupport;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** F4: rename, mark for deletion and restore functions. */
class FunctionRenameDeleteJobTest extends JobTestSupport {

    @Autowired
    FunctionManager functionManager;
    @Autowired
    WorkSessionService workSessionService;
    @Autowired
    MppFacade mppFacade;

    /**
     * Creates a function, publishes the current session and waits for the cache to show it as head
     * before returning its id.
     */
    private int publishedFunction(String code, String profile) {
        int id = functionManager.createOrUpdateFunction(rhino(code, profile, "ctx", "return 1;"), profile);
        mppFacade.publishWorkSession(workSessionService.getWorkSessionId());
        // the function watcher (every few seconds) brings the published head into the cache
        for (int i = 0; i < 60 && !functionManager.getFunction(id).isHead(); i++) {
            // 60 polls of 500 ms each give the cache up to 30 seconds to pick up the published
            // head before the caller's own assertions decide.
            sleep();
        }
        return id;
    }

    /**
     * An interruption ends the wait early, and the thread's interrupt flag is set again so that
     * callers can still see it.
     */
    private static void sleep() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns null when the session holds no entry for the id, which the deletion tests rely on.
     */
    private WorkSessionElement sessionElement(int id) {
        return workSessionService.getWorkSession(false).findElement(MpElementType.FUNCTION, id);
    }

    @Test
    void renamingAFunctionCreatedInTheSessionReplacesIt() {
        signIn("fn_f4a", "FNP4");
        int id = functionManager.createOrUpdateFunction(rhino("fnF4Old", "FNP4", "ctx", "return 4;"), "FNP4");

        // The padded name is trimmed, so the renamed function is called fnF4New.
        int renamed = functionManager.changeName(id, "  fnF4New ", "FNP4");

        // Renaming a function created in this session makes a new function under a new id, keeping
        // the body.
        assertThat(renamed).isNotEqualTo(id);
        assertThat(functionManager.getFunction(renamed).getName()).isEqualTo("fnF4New");
        assertThat(functionManager.getFunction(renamed).getImpl().getBody()).isEqualTo("return 4;");
        assertThat(sessionElement(renamed).getOperation()).isEqualTo(MpOperation.CREATE);
        // The old name is gone from the session, so it is free for reuse.
        assertThat(functionManager.isDuplicate("fnF4Old")).isFalse();
    }

    @Test
    void renamingToTheSameOrABlankNameIsRefused() {
        signIn("fn_f4b", "FNP4");
        int id = functionManager.createOrUpdateFunction(rhino("fnF4Same", "FNP4", "ctx", "return 1;"), "FNP4");

        // Renaming to the current name or to a blank one throws, and the function stays as it was.
        assertThatThrownBy(() -> functionManager.changeName(id, "fnF4Same", "FNP4")).isInstanceOf(OblevikRuntimeException.class);
        assertThatThrownBy(() -> functionManager.changeName(id, "  ", "FNP4")).isInstanceOf(OblevikRuntimeException.class);
        assertThat(functionManager.exists(id)).isTrue();
    }

    @Test
    void deletingAPublishedFunctionIsRecordedAndCanBeUndone() {
        signIn("fn_f4c", "FNP4");
        int id = publishedFunction("fnF4Head", "FNP4");
        assertThat(functionManager.getFunction(id).isHead()).isTrue();

        functionManager.markFunctionToDelete(id);
        assertThat(sessionElement(id).getOperation()).isEqualTo(MpOperation.DELETE);
        // Marking the same published function a second time adds no second entry; the session
        // still holds exactly one element.
        functionManager.markFunctionToDelete(id);
        assertThat(workSessionService.getWorkSession(false).getElements()).hasSize(1);

        // Reverting removes the DELETE entry, and the published function is still there.
        functionManager.revertFunctionDelete(id);
        assertThat(sessionElement(id)).isNull();
        assertThat(functionManager.exists(id)).isTrue();
    }

    @Test
    void renamingAPublishedFunctionMarksTheOldOneForDeletion() {
        signIn("fn_f4d", "FNP4");
        int id = publishedFunction("fnF4HeadOld", "FNP4");

        int renamed = functionManager.changeName(id, "fnF4HeadNew", "FNP4");

        // A published function is not replaced in place: the old id is marked DELETE and the new
        // name is a separate CREATE.
        assertThat(sessionElement(id).getOperation()).isEqualTo(MpOperation.DELETE);
        assertThat(sessionElement(renamed).getOperation()).isEqualTo(MpOperation.CREATE);
    }

    @Test
    void aPublishedFunctionIsADuplicateInALaterSessionUntilMarkedForDeletion() {
        signIn("fn_f4f", "FNP4");
        int id = publishedFunction("fnF4DupHead", "FNP4");
        // a new session that does not touch the published function
        functionManager.createOrUpdateFunction(rhino("fnF4DupOther", "FNP4", "ctx", "return 2;"), "FNP4");

        // The published name still counts as taken in the new session until this session marks it
        // for deletion.
        assertThat(functionManager.isDuplicate("fnF4DupHead")).isTrue();
        functionManager.markFunctionToDelete(id);
        assertThat(functionManager.isDuplicate("fnF4DupHead")).isFalse();
    }

    @Test
    void deletingFunctionsCreatedInTheSessionDropsThem() {
        signIn("fn_f4e", "FNP4");
        int a = functionManager.createOrUpdateFunction(rhino("fnF4DelA", "FNP4", "ctx", "return 1;"), "FNP4");
        int b = functionManager.createOrUpdateFunction(rhino("fnF4DelB", "FNP4", "ctx", "return 2;"), "FNP4");

        // Both functions were created in this session, so deleting them removes their session
        // entries instead of recording DELETE.
        functionManager.markFunctionsToDelete(List.of(a, b));

        assertThat(sessionElement(a)).isNull();
        assertThat(sessionElement(b)).isNull();
        assertThat(functionManager.isDuplicate("fnF4DelA")).isFalse();
        assertThat(functionManager.isDuplicate("fnF4DelB")).isFalse();
    }
}
