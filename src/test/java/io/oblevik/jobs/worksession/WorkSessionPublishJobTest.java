/*
 * Integration tests for publishing a work session, checking it against heads published in the
 * meantime, and rebasing it. Publishing goes through MppFacade. When a ChangedElementController is
 * passed, the facade hands the controller the changed elements and conflicts, then continues or
 * stops depending on the value the controller gives to handleProcess. Functions reach the cache
 * through a watcher, so awaitHead polls before a test relies on a new head, while parameter tests
 * call paramWatcher.watch() directly. Conflict tests switch users so that one user's session is
 * built on a head that another user later replaces or deletes.
 */
package io.oblevik.jobs.worksession;

import io.oblevik.JobTestSupport;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.worksession.CohesionConflictElement;
import io.oblevik.core.mp.api.dto.worksession.ConflictReason;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionChangedElementDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionCohesionVerificationResult;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.dao.filter.ParamFilter;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.perspective.ParameterizationProvider;
import io.oblevik.core.mp.service.search.ParamSearchService;
import io.oblevik.core.mp.watcher.ParamWatcher;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.worksession.ChangedElementController;
import io.oblevik.core.mp.service.worksession.ProcessHandler;
import io.oblevik.core.mp.service.worksession.WorkSessionConcurrentPublishException;
import io.oblevik.core.mp.service.worksession.WorkSessionLockDto;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.core.rebase.RebaseService;
import io.oblevik.core.snapshot.SnapshotChangedElementController;
import io.oblevik.core.mp.api.dto.worksession.RebaseStatus;

import java.time.Duration;
import java.util.Collection;

import org.awaitility.Awaitility;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static io.oblevik.jobs.worksession.WorkSessionJobTest.newFunction;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * W3 (verify cohesion), W4 (publish, with the controller deciding), W7 (rebase).
 */
class WorkSessionPublishJobTest extends JobTestSupport {

    @Autowired
    WorkSessionService workSessionService;
    @Autowired
    FunctionManager functionManager;
    @Autowired
    FunctionCacheManager functionCacheManager;
    @Autowired
    MppFacade mppFacade;
    @Autowired
    RebaseService rebaseService;
    @Autowired
    ParameterManager parameterManager;
    @Autowired
    ParamCacheManager paramCacheManager;
    @Autowired
    ParamWatcher paramWatcher;
    @Autowired
    ParamSearchService paramSearchService;
    @Autowired
    ParameterizationProvider parameterizationProvider;

    /** A controller that answers as told and remembers what it was shown. */
    static class RecordingController implements ChangedElementController {
        /**
         * The value handed to handleProcess. With false, publishing stops and the session stays
         * OPEN, as the refusing test checks.
         */
        final boolean answer;
        /**
         * Set through setHandler before the decision is asked for; the decision method calls it
         * directly.
         */
        ProcessHandler handler;
        Collection<WorkSessionChangedElementDto> changed;
        Collection<CohesionConflictElement> conflicts;

        RecordingController(boolean answer) {
            this.answer = answer;
        }

        @Override
        public void setHandler(ProcessHandler handler) {
            this.handler = handler;
        }

        @Override
        public void makeDecisionIfShouldBeProcess(Collection<WorkSessionChangedElementDto> changedElements,
                                                  Collection<WorkSessionChangedElementDto> toRebaseElements,
                                                  Collection<CohesionConflictElement> cohesionConflictElements) {
            // Keeps the changed elements and conflicts for assertions, ignores toRebaseElements,
            // then answers at once through the handler.
            changed = changedElements;
            conflicts = cohesionConflictElements;
            handler.handleProcess(answer);
        }

        @Override
        public boolean needDetails() {
            return true;
        }
    }

    /** The published head reaches the cache through the function watcher (every 4 s). */
    void awaitHead(String code, String profile, int id) {
        // untilAsserted retries the assertion for up to 30 seconds, until the group has a head for
        // the profile and that head has the expected id.
        Awaitility.await().atMost(Duration.ofSeconds(30)).untilAsserted(() ->
                assertThat(functionCacheManager.getGroup(code).getHead((String) null, null, profile))
                        .hasValueSatisfying(head -> assertThat(head.getId()).isEqualTo(id)));
    }

    @Test
    void publishMakesSessionCopiesHeads() {
        signIn("ws_w4", "WSP4");
        int fid = newFunction(functionManager, "ws_w4_f", "return 4;", "WSP4");
        int sid = workSessionService.getWorkSessionId();

        // Publishing with a description closes the session: the status becomes PUBLISHED, the end
        // date is set, no locks remain and the user has no current session (-1).
        mppFacade.publishWorkSession(sid, "first release");

        var published = workSessionService.get(sid);
        assertThat(published.getStatus()).isEqualTo(WorkSessionStatus.PUBLISHED);
        assertThat(published.getDescription()).isEqualTo("first release");
        assertThat(published.getEndDate()).isNotNull();
        awaitHead("ws_w4_f", "WSP4", fid);
        // isHead is checked only after awaitHead, once the watcher has put the published function
        // into the cache.
        assertThat(functionCacheManager.get(fid).isHead()).isTrue();
        assertThat(workSessionService.findAllLocks()).isEmpty();
        assertThat(workSessionService.getWorkSessionId()).isEqualTo(-1);
    }

    @Test
    void conflictIsShownToControllerWhichDecidesAndRebaseClearsIt() throws Exception {
        signIn("ws_c_a", "WSP4");
        int first = newFunction(functionManager, "ws_c_f", "return 1;", "WSP4");
        mppFacade.publishWorkSession(workSessionService.getWorkSessionId(), "base");
        awaitHead("ws_c_f", "WSP4", first);

        signIn("ws_c_b", "WSP4");
        newFunction(functionManager, "ws_c_f", "return 'b';", "WSP4");
        int sidB = workSessionService.getWorkSessionId();
        // B's edit of the published function is an UPDATE whose base is the first head.
        WorkSessionElement elementB = workSessionService.getElementsForWorkSession(sidB).get(0);
        assertThat(elementB.getOperation()).isEqualTo(MpOperation.UPDATE);
        assertThat(elementB.getBaseElementId()).isEqualTo(first);
        Thread.sleep(20);

        signIn("ws_c_a", "WSP4");
        int second = newFunction(functionManager, "ws_c_f", "return 'a';", "WSP4");
        mppFacade.publishWorkSession(workSessionService.getWorkSessionId(), "meanwhile");
        awaitHead("ws_c_f", "WSP4", second);

        signIn("ws_c_b", "WSP4");
        // A published second after B's session was based on first. Verification therefore lists
        // second among the changed elements and reports one MODIFIED conflict.
        WorkSessionCohesionVerificationResult cohesion = mppFacade.verifyWorkSessionCohesion(sidB);
        assertThat(cohesion.changedElements()).extracting(WorkSessionChangedElementDto::getElementId).contains(second);
        assertThat(cohesion.cohesionConflictElements()).extracting(CohesionConflictElement::conflictReason)
                .containsExactly(ConflictReason.MODIFIED);

        // A controller answering false stops publishing: it was shown one conflict, B's session
        // stays OPEN, and A's second stays head.
        RecordingController refuse = new RecordingController(false);
        mppFacade.publishWorkSession("WSP4", sidB, "mine", refuse, null);
        assertThat(refuse.conflicts).hasSize(1);
        assertThat(workSessionService.get(sidB).getStatus()).isEqualTo(WorkSessionStatus.OPEN);
        assertThat(functionCacheManager.getGroup("ws_c_f").getHead((String) null, null, "WSP4").orElseThrow().getId()).isEqualTo(second);

        // Rebase finds B's element and proposes second as its new base. After rebaseElements the
        // element's base is second, verification finds no changed elements and nothing is left to
        // rebase.
        RebaseStatus rebase = rebaseService.findElementsToRebase(sidB, null);
        assertThat(rebase.getElementsToRebase()).singleElement()
                .satisfies(e -> assertThat(e.getNewBaseElementId()).isEqualTo(second));
        rebaseService.rebaseElements(rebase);
        assertThat(workSessionService.getElementsForWorkSession(sidB).get(0).getBaseElementId()).isEqualTo(second);
        assertThat(mppFacade.verifyWorkSessionCohesion(sidB).changedElements()).isEmpty();
        assertThat(rebaseService.findElementsToRebase(sidB, null).getElementsToRebase()).isEmpty();

        // a change published after the rebase is a conflict again
        signIn("ws_c_a", "WSP4");
        // A third head published after the rebase makes B's base stale again, giving a new
        // MODIFIED conflict that a second rebase resolves.
        int third = newFunction(functionManager, "ws_c_f", "return 'c';", "WSP4");
        mppFacade.publishWorkSession(workSessionService.getWorkSessionId(), "after rebase");
        awaitHead("ws_c_f", "WSP4", third);
        signIn("ws_c_b", "WSP4");
        assertThat(mppFacade.verifyWorkSessionCohesion(sidB).cohesionConflictElements())
                .extracting(CohesionConflictElement::conflictReason).containsExactly(ConflictReason.MODIFIED);
        rebaseService.rebaseElements(rebaseService.findElementsToRebase(sidB, null));

        // With SnapshotChangedElementController the publication goes through and B's copy becomes
        // the head.
        mppFacade.publishWorkSession("WSP4", sidB, "mine", new SnapshotChangedElementController(), null);
        assertThat(workSessionService.get(sidB).getStatus()).isEqualTo(WorkSessionStatus.PUBLISHED);
        awaitHead("ws_c_f", "WSP4", elementB.getElementId());
    }

    @Test
    void headDeletedMeanwhileIsNoLongerAvailableAndCannotBeRebased() throws Exception {
        signIn("ws_d_a", "WSP7");
        int head = newFunction(functionManager, "w7_f", "return 1;", "WSP7");
        mppFacade.publishWorkSession(workSessionService.getWorkSessionId(), "base");
        awaitHead("w7_f", "WSP7", head);

        signIn("ws_d_b", "WSP7");
        newFunction(functionManager, "w7_f", "return 2;", "WSP7");
        int sidB = workSessionService.getWorkSessionId();
        Thread.sleep(20);

        signIn("ws_d_a", "WSP7");
        // A publishes a deletion of the head that B's edit is based on.
        functionManager.markFunctionToDelete(head);
        mppFacade.publishWorkSession(workSessionService.getWorkSessionId(), "removed");

        signIn("ws_d_b", "WSP7");
        // With the base deleted there is nothing to rebase onto. The element is listed as not
        // rebasable and removed in history, and verification reports NO_LONGER_AVAILABLE.
        RebaseStatus rebase = rebaseService.findElementsToRebase(sidB, null);
        assertThat(rebase.getElementsToRebase()).isEmpty();
        assertThat(rebase.getElementsNotToRebase()).singleElement().satisfies(e -> assertThat(e.isRemovedInHistory()).isTrue());
        assertThat(mppFacade.verifyWorkSessionCohesion(sidB).cohesionConflictElements())
                .extracting(CohesionConflictElement::conflictReason).containsExactly(ConflictReason.NO_LONGER_AVAILABLE);
    }

    @Test
    void publishIsRefusedWhileAnotherPublicationHoldsTheLock() {
        signIn("ws_lock", "WSP4");
        newFunction(functionManager, "ws_lock_f", "return 0;", "WSP4");
        int sid = workSessionService.getWorkSessionId();
        // The id is offset by 100,000 so it differs from sid. While a lock is held for it,
        // publishing sid throws WorkSessionConcurrentPublishException and sid stays OPEN.
        int other = sid + 100_000;
        workSessionService.acquireWorkSessionLock(other);
        try {
            assertThat(workSessionService.findAllLocks()).extracting(WorkSessionLockDto::getWorkSessionId).containsExactly(other);
            assertThatThrownBy(() -> mppFacade.publishWorkSession(sid, null))
                    .isInstanceOf(WorkSessionConcurrentPublishException.class);
            assertThat(workSessionService.get(sid).getStatus()).isEqualTo(WorkSessionStatus.OPEN);
        } finally {
            // The lock is released in finally so a failed assertion cannot leave it held; after
            // the release, the same publish succeeds.
            workSessionService.releaseWorkSessionLock(other);
        }
        mppFacade.publishWorkSession(sid, null);
        assertThat(workSessionService.get(sid).getStatus()).isEqualTo(WorkSessionStatus.PUBLISHED);
    }

    @Test
    void publishedParameterDeletionTakesHeadOutOfEveryView() {
        signIn("ws_pdel", "WSP4");
        int head = parameterManager.createParameter(WorkSessionJobTest.parameter("ws_pdel_p"), "WSP4").getId();
        mppFacade.publishWorkSession("WSP4", workSessionService.getWorkSessionId(), null);
        paramWatcher.watch();
        // The search counts exactly one parameter for this filter once the head is published and
        // cached.
        assertThat(paramSearchService.count(new ParamFilter("ws_pdel"), "WSP4")).isEqualTo(1);

        parameterManager.markParameterToDelete(head, "WSP4");
        // Marking the parameter for deletion already hides it from the provider for the signed-in
        // user, before the deletion is published.
        assertThat(parameterizationProvider.getParameter("ws_pdel_p", "WSP4")).isNull();
        mppFacade.publishWorkSession(workSessionService.getWorkSessionId(), "removed");
        paramWatcher.watch();

        // After the deletion is published and the cache refreshed, the head is either gone from
        // the cache or no longer flagged as head. The search count drops to zero, and another user
        // also gets null.
        assertThat(paramCacheManager.get(head) == null || !paramCacheManager.get(head).isHead()).isTrue();
        assertThat(paramSearchService.count(new ParamFilter("ws_pdel"), "WSP4")).isZero();
        signIn("ws_pdel_other", "WSP4");
        assertThat(parameterizationProvider.getParameter("ws_pdel_p", "WSP4")).isNull();
    }
}
