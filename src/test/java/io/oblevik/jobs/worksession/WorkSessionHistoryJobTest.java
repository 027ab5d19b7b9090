/*
 * Integration tests that take a function through create, publish, update, publish and a published
 * deletion, then read back the history the session service keeps for those steps. A second test
 * checks one case: when an element already marked for deletion in the open session is edited
 * again, the session's entry becomes an update of the new copy. Head state is read through the
 * function cache, which catches up asynchronously. The helper therefore polls that state before
 * later steps depend on it.
 */
package io.oblevik.jobs.worksession;

import io.oblevik.JobTestSupport;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionChangedElementDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static io.oblevik.jobs.worksession.WorkSessionJobTest.newFunction;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * W4 publishing a deletion (the head is detached), W2 history of changed and deleted elements,
 * W1 a deleted element edited again becomes an update.
 */
class WorkSessionHistoryJobTest extends JobTestSupport {

    @Autowired
    WorkSessionService workSessionService;
    @Autowired
    FunctionManager functionManager;
    @Autowired
    FunctionCacheManager functionCacheManager;
    @Autowired
    MppFacade mppFacade;

    /**
     * Polls for up to 30 seconds until the cache holds the function and its head flag equals the
     * wanted value. The null check comes first because the cache may not hold the id yet right
     * after publishing.
     */
    void awaitHeadFlag(int fid, boolean head) {
        Awaitility.await().atMost(Duration.ofSeconds(30)).until(() ->
                functionCacheManager.get(fid) != null && functionCacheManager.get(fid).isHead() == head);
    }

    @Test
    void publishedDeletionDetachesHeadAndIsFoundInHistory() {
        signIn("wsh", "WSH");
        int first = newFunction(functionManager, "wsh_f", "return 1;", "WSH");
        // getWorkSessionId returns the id of the signed-in user's current session, which
        // newFunction opened. Publishing it with a null description makes the first version the
        // head.
        mppFacade.publishWorkSession(workSessionService.getWorkSessionId(), null);
        awaitHeadFlag(first, true);
        int second = newFunction(functionManager, "wsh_f", "return 2;", "WSH");
        // The id is kept because findDetailsOfChangedElements later looks up the update by the
        // session that published it.
        int updateSid = workSessionService.getWorkSessionId();
        mppFacade.publishWorkSession(updateSid, null);
        awaitHeadFlag(second, true);

        // The deletion is recorded in a fresh session, since the previous one was closed by
        // publishing.
        functionManager.markFunctionToDelete(second);
        int deleteSid = workSessionService.getWorkSessionId();
        mppFacade.publishWorkSession(deleteSid, "gone");
        // Once the deletion is published, the group has no head for the profile and the lookup
        // yields an empty Optional. Waiting on that shows the head was detached, not replaced.
        Awaitility.await().atMost(Duration.ofSeconds(30)).until(() ->
                functionCacheManager.getGroup("wsh_f").getHead((String) null, null, "WSH").isEmpty());

        WorkSessionChangedElementDto deleted = workSessionService.findDetailsOfDeletedElements("wsh_f", second);
        assertThat(deleted.getOperation()).isEqualTo(MpOperation.DELETE);
        assertThat(deleted.getModifiedBy()).isEqualTo("wsh");
        WorkSessionChangedElementDto changed = workSessionService.findDetailsOfChangedElements(second, MpElementType.FUNCTION, updateSid);
        assertThat(changed.getOperation()).isEqualTo(MpOperation.UPDATE);
        assertThat(changed.getCode()).isEqualTo("wsh_f");
        // A code with no deletion history still yields a DTO, with "unknown" as its modifier.
        assertThat(workSessionService.findDetailsOfDeletedElements("wsh_none", 1).getModifiedBy()).isEqualTo("unknown");

        // The history is keyed by the base element id. The second version was built on the first,
        // so it is listed under first.
        Map<Integer, List<WorkSessionElement>> history = workSessionService.findBaseHistory(first, MpElementType.FUNCTION, null);
        assertThat(history.get(first)).extracting(WorkSessionElement::getElementId).contains(second);
        // Filtering by DELETE returns only the session that published the deletion, not the ones
        // that created or updated.
        assertThat(workSessionService.getWorkSessionsHeadersBy("wsh_f", List.of(MpElementType.FUNCTION), List.of(MpOperation.DELETE)))
                .extracting(WorkSession::getId).containsExactly(deleteSid);
        assertThat(workSessionService.get(deleteSid).getStatus()).isEqualTo(WorkSessionStatus.PUBLISHED);
    }

    @Test
    void deletedElementEditedAgainBecomesUpdate() {
        signIn("wsdu", "WSH");
        int head = newFunction(functionManager, "wsdu_f", "return 1;", "WSH");
        mppFacade.publishWorkSession(workSessionService.getWorkSessionId(), null);
        awaitHeadFlag(head, true);

        functionManager.markFunctionToDelete(head);
        int sid = workSessionService.getWorkSessionId();
        // The deletion is visible through isElementMarkAsDelete before any further edit.
        assertThat(workSessionService.isElementMarkAsDelete(MpElementType.FUNCTION, head, sid)).isTrue();

        // Saving new content under the deleted code in the same session replaces the DELETE entry.
        int copy = newFunction(functionManager, "wsdu_f", "return 2;", "WSH");

        // get(0) relies on the session holding a single element after the edit: the DELETE entry
        // turned into an UPDATE pointing at the copy, with no second entry added.
        WorkSessionElement element = workSessionService.getElementsForWorkSession(sid).get(0);
        assertThat(element.getOperation()).isEqualTo(MpOperation.UPDATE);
        assertThat(element.getElementId()).isEqualTo(copy);
        assertThat(workSessionService.isElementMarkAsDelete(MpElementType.FUNCTION, head, sid)).isFalse();
    }
}
