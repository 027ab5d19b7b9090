/*
 * Runs domain changes through work sessions: building and publishing elements, pending type
 * removals, reverts, cohesion conflicts between two users, and rebasing. The helpers build a root
 * type, a product type and a collection, import one element and publish it, then return the
 * reloaded element; removeInSession deletes an element in the current session. Each signIn
 * switches to another user, and each user works in their own session, so several tests interleave
 * two sessions. Several steps depend on order: a type removal waits as a stored action until
 * publish, and cohesion and rebase look at heads published by the other user.
 */
package io.oblevik.jobs.worksession;

import io.oblevik.JobTestSupport;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;
import io.oblevik.core.domain.objects.TypeNature;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.api.dto.worksession.CohesionConflictElement;
import io.oblevik.core.mp.api.dto.worksession.ConflictReason;
import io.oblevik.core.mp.api.dto.worksession.RebaseStatus;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionChangedElementDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionCohesionVerificationResult;
import io.oblevik.core.mp.dao.WorkSessionActionDao;
import io.oblevik.core.rebase.RebaseService;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.service.domain.DomainCacheService;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.domain.DomainTypeService;
import io.oblevik.core.mp.service.worksession.ForceProcessChangedElementController;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Domain objects in a session: a type removal waits as a stored action and runs when the session is
 * published (W1 actions, W4 listeners and actions, Cw5 domain cache invalidated after publish); it
 * is dropped when the element that held it leaves the session.
 */
class WorkSessionDomainJobTest extends JobTestSupport {

    @Autowired
    DomainTypeService typeService;
    @Autowired
    DomainElementService elementService;
    @Autowired
    DomainCacheService cacheService;
    @Autowired
    WorkSessionService workSessionService;
    @Autowired
    WorkSessionActionDao actionDao;
    @Autowired
    MppFacade mppFacade;
    @Autowired
    RebaseService rebaseService;

    DomainTypeDto type(String code, String profile, boolean root) {
        DomainTypeDto dto = new DomainTypeDto(code);
        dto.setName(code);
        dto.setTypeNature(TypeNature.PRODUCT);
        dto.setRootType(root);
        return typeService.saveHeader(dto, profile);
    }

    /** Root type with a collection of product type, one published element in it. */
    DomainElementDto publishedElement(String prefix, String profile) {
        // The collection code is the lowercased prefix plus "s" and the element code is the
        // lowercased prefix plus "1". For the prefix WSD1 this gives the cache path /wsd1s[wsd11]
        // used below.
        DomainTypeDto root = type(prefix + "_ROOT", profile, true);
        DomainTypeDto product = type(prefix + "_PRODUCT", profile, false);
        DomainTypeCollectionDto collection = new DomainTypeCollectionDto(prefix.toLowerCase() + "s");
        collection.setName(collection.getCode());
        collection.setTypeId(root.getId());
        collection.setCollectionTypeId(product.getId());
        collection.setMultiple(true);
        collection.setVisible(true);
        // Keeps the saved collection, because the element needs its generated id.
        collection = typeService.save(collection);
        DomainElementDto element = new DomainElementDto(prefix.toLowerCase() + "1");
        element.setName(element.getCode());
        element.setCollectionId(collection.getId());
        element.setProfileCode(profile);
        element = elementService.importCompleteElement(element, null, profile);
        mppFacade.publishWorkSession(profile, workSessionService.getWorkSessionId(), null);
        // Reloads the element by id after publishing, so the caller receives its stored state.
        return elementService.findElementById(element.getId()).orElseThrow();
    }

    WorkSessionElement removeInSession(DomainElementDto element, String profile) {
        // Removes the element with an empty reference list, then returns the session entry whose
        // base element is that element.
        elementService.removeElementAndReferences(element, List.of(), profile);
        return workSessionService.findElementByBaseElementId(MpElementType.DOMAIN_OBJECT, element.getId());
    }

    @Test
    void typeRemovalWaitsForPublishThenArchivesTypeAndRefreshesDomainCache() {
        signIn("wsd_pub", "WSD1");
        DomainElementDto head = publishedElement("WSD1", "WSD1");
        String path = "/wsd1s[wsd11]";
        assertThat(cacheService.getHead("WSD1", path).getId()).isEqualTo(head.getId());

        WorkSessionElement removal = removeInSession(head, "WSD1");
        assertThat(removal.getOperation()).isEqualTo(MpOperation.DELETE);
        DomainTypeDto product = typeService.getType("WSD1", "WSD1_PRODUCT");
        // The product type is removed while the element's deletion is still pending. The removal
        // is stored as one action carrying the type's id, and the type stays listed until the
        // session is published.
        typeService.remove(product);
        int sid = workSessionService.getWorkSessionId();
        assertThat(actionDao.findByWorkSessionId(sid)).singleElement()
                .satisfies(action -> assertThat(action.getObjectId()).isEqualTo(product.getId()));
        assertThat(typeService.getTypesForProfile("WSD1")).extracting(DomainTypeDto::getCode).contains("WSD1_PRODUCT");

        mppFacade.publishWorkSession("WSD1", sid, null);

        // Publishing the session consumes the stored action, leaves only the root type, and drops
        // the cached head for the removed element's path.
        assertThat(workSessionService.get(sid).getStatus()).isEqualTo(WorkSessionStatus.PUBLISHED);
        assertThat(actionDao.findByWorkSessionId(sid)).isEmpty();
        assertThat(typeService.getTypesForProfile("WSD1")).extracting(DomainTypeDto::getCode).containsExactly("WSD1_ROOT");
        assertThat(cacheService.getHead("WSD1", path)).isNull();
    }

    @Test
    void elementLeavingSessionDropsItsPendingTypeRemoval() {
        signIn("wsd_rev", "WSD2");
        DomainElementDto head = publishedElement("WSD2", "WSD2");
        WorkSessionElement removal = removeInSession(head, "WSD2");
        typeService.remove(typeService.getType("WSD2", "WSD2_PRODUCT"));
        int sid = workSessionService.getWorkSessionId();
        assertThat(actionDao.findByWorkSessionId(sid)).hasSize(1);

        // Taking the deletion entry out of the session also drops the pending type removal, so
        // both types survive the publish.
        workSessionService.removeElementFromSession(MpElementType.DOMAIN_OBJECT, removal.getElementId(), sid);

        assertThat(actionDao.findByWorkSessionId(sid)).isEmpty();
        mppFacade.publishWorkSession("WSD2", sid, null);
        assertThat(typeService.getTypesForProfile("WSD2")).extracting(DomainTypeDto::getCode)
                .containsExactlyInAnyOrder("WSD2_ROOT", "WSD2_PRODUCT");
    }

    @Test
    void revertOfDomainUpdateAndRemovalEmptiesSessionThatThenPublishes() {
        signIn("wsd_w6", "WSD5");
        DomainElementDto updated = publishedElement("WSD5", "WSD5");
        DomainElementDto removed = publishedElement("WSD6", "WSD5");
        // The change keeps the element's code and collection and sets only a new name, so
        // updateElement records an update of the published element.
        DomainElementDto change = new DomainElementDto(updated.getCode());
        change.setName("renamed");
        change.setCollectionId(updated.getCollectionId());
        change.setProfileCode("WSD5");
        elementService.updateElement(change, updated.getId(), "WSD5");
        removeInSession(removed, "WSD5");
        int sid = workSessionService.getWorkSessionId();

        // Reverting every session entry empties the session, and publishing the empty session
        // still succeeds. The reverted element is still live afterwards, so removing it again
        // records a DELETE.
        mppFacade.revertSessionElements(workSessionService.getElementsForWorkSession(sid), "WSD5");

        assertThat(workSessionService.countElementsForWorkSession(sid)).isZero();
        mppFacade.publishWorkSession("WSD5", sid, null);
        assertThat(workSessionService.get(sid).getStatus()).isEqualTo(WorkSessionStatus.PUBLISHED);
        assertThat(removeInSession(removed, "WSD5").getOperation()).isEqualTo(MpOperation.DELETE);
    }

    @Test
    void elementCreatedMeanwhileByOtherIsConflictUntilRebasedOntoNewHead() {
        signIn("wsd_a", "WSD3");
        DomainElementDto head = publishedElement("WSD3", "WSD3");
        DomainElementDto dup = new DomainElementDto("dup");
        dup.setName("dup");
        dup.setCollectionId(head.getCollectionId());
        dup.setProfileCode("WSD3");

        signIn("wsd_b", "WSD3");
        // User B imports dup into their own session first. Nothing has been published under that
        // code yet, so there is no conflict.
        elementService.importCompleteElement(dup, null, "WSD3");
        int sidB = workSessionService.getWorkSessionId();
        assertThat(mppFacade.verifyWorkSessionCohesion(sidB).cohesionConflictElements()).isEmpty();

        signIn("wsd_a", "WSD3");
        // User A imports the same code and publishes first, so A's element becomes the head that
        // B's pending element now collides with.
        elementService.importCompleteElement(dup, null, "WSD3");
        mppFacade.publishWorkSession("WSD3", workSessionService.getWorkSessionId(), null);

        signIn("wsd_b", "WSD3");
        WorkSessionCohesionVerificationResult cohesion = mppFacade.verifyWorkSessionCohesion(sidB);
        // B's pending element now conflicts for reason DOMAIN and is listed for rebase under the
        // code "WSD3/wsd3s[dup]".
        assertThat(cohesion.cohesionConflictElements()).extracting(CohesionConflictElement::conflictReason)
                .containsExactly(ConflictReason.DOMAIN);
        assertThat(cohesion.toRebaseElements()).extracting(WorkSessionChangedElementDto::getCode)
                .containsExactly("WSD3/wsd3s[dup]");
        WorkSessionPublishJobTest.RecordingController refuse = new WorkSessionPublishJobTest.RecordingController(false);
        // Publishing with the refusing controller leaves B's session OPEN.
        mppFacade.publishWorkSession("WSD3", sidB, null, refuse, null);
        assertThat(workSessionService.get(sidB).getStatus()).isEqualTo(WorkSessionStatus.OPEN);

        // the collection holds many elements, so the own copy is moved onto the head created meanwhile
        int headOfA = cacheService.getHead("WSD3", "/wsd3s[dup]").getId();
        // Rebasing finds nothing it cannot move. B's element is rebased onto A's head as an
        // UPDATE, and after rebaseElements the conflict is gone.
        RebaseStatus rebase = rebaseService.findElementsToRebase(sidB, null);
        assertThat(rebase.getElementsNotToRebase()).isEmpty();
        assertThat(rebase.getElementsToRebase()).singleElement().satisfies(e -> {
            assertThat(e.getNewBaseElementId()).isEqualTo(headOfA);
            assertThat(e.getNewOperation()).isEqualTo(MpOperation.UPDATE);
        });
        rebaseService.rebaseElements(rebase);
        assertThat(mppFacade.verifyWorkSessionCohesion(sidB).cohesionConflictElements()).isEmpty();

        // Takes the id of B's copy before publishing. After the forced publish, the head for the
        // path is that copy.
        int copyOfB = workSessionService.getElementsForWorkSession(sidB).get(0).getElementId();
        mppFacade.publishWorkSession("WSD3", sidB, null, new ForceProcessChangedElementController(), null);
        assertThat(cacheService.getHead("WSD3", "/wsd3s[dup]").getId()).isEqualTo(copyOfB);
    }

    @Test
    void elementRemovedMeanwhileByOtherCannotBeRebased() {
        signIn("wsd_c", "WSD4");
        DomainElementDto head = publishedElement("WSD4", "WSD4");

        signIn("wsd_d", "WSD4");
        DomainElementDto copy = new DomainElementDto(head.getCode());
        copy.setName("renamed by d");
        copy.setCollectionId(head.getCollectionId());
        copy.setProfileCode("WSD4");
        // User D edits the published element, so D's session holds a single UPDATE entry based on
        // it.
        elementService.updateElement(copy, head.getId(), "WSD4");
        int sidD = workSessionService.getWorkSessionId();
        assertThat(workSessionService.getElementsForWorkSession(sidD)).extracting(WorkSessionElement::getOperation)
                .containsExactly(MpOperation.UPDATE);

        signIn("wsd_c", "WSD4");
        // User C removes the same element and publishes, leaving D's update based on an element
        // that no longer exists.
        removeInSession(head, "WSD4");
        mppFacade.publishWorkSession("WSD4", workSessionService.getWorkSessionId(), null);

        signIn("wsd_d", "WSD4");
        assertThat(mppFacade.verifyWorkSessionCohesion(sidD).cohesionConflictElements())
                .extracting(CohesionConflictElement::conflictReason).containsExactly(ConflictReason.DOMAIN);
        // D's element cannot be rebased. It is listed among the elements not to rebase and flagged
        // as removed in history.
        RebaseStatus rebase = rebaseService.findElementsToRebase(sidD, null);
        assertThat(rebase.getElementsToRebase()).isEmpty();
        assertThat(rebase.getElementsNotToRebase()).singleElement()
                .satisfies(e -> assertThat(e.isRemovedInHistory()).isTrue());
    }
}
