/*
 * Creates domain model fixtures through the program's real services, so tests go through the same
 * validation and work-session paths the program uses. type saves a type header under a profile,
 * collection links an owner type to the type of its items, and element imports an element into a
 * collection. rootCollection chains type and collection to give a profile its root. publish pushes
 * the current work session. awaitCachedHead then polls the parameter cache until a parameter shows
 * the expected head state.
 */
package io.oblevik.jobs.domain;

import io.oblevik.JobTestSupport;
import io.oblevik.core.domain.objects.TypeNature;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.domain.DomainTypeService;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import java.time.Duration;

import org.awaitility.Awaitility;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Domain model building blocks shared by the domain, region and profile job tests: types,
 * collections and elements made through the program's own services.
 */
public abstract class DomainJobSupport extends JobTestSupport {

    @Autowired
    protected DomainTypeService typeService;
    @Autowired
    protected DomainElementService elementService;
    @Autowired
    protected WorkSessionService workSessionService;
    @Autowired
    protected MppFacade mppFacade;
    @Autowired
    protected ParamCacheManager paramCacheManager;

    /**
     * The code doubles as the name. The nature is always PRODUCT, and root decides whether the
     * type is flagged as the profile's root type.
     */
    protected DomainTypeDto type(String code, String profile, boolean root) {
        DomainTypeDto dto = new DomainTypeDto(code);
        dto.setName(code);
        dto.setTypeNature(TypeNature.PRODUCT);
        dto.setRootType(root);
        return typeService.saveHeader(dto, profile);
    }

    protected DomainTypeCollectionDto collection(DomainTypeDto owner, DomainTypeDto of, String code) {
        DomainTypeCollectionDto dto = new DomainTypeCollectionDto(code);
        dto.setName(code);
        dto.setTypeId(owner.getId());
        dto.setCollectionTypeId(of.getId());
        // Every collection built here is multi-valued and visible.
        dto.setMultiple(true);
        dto.setVisible(true);
        return typeService.save(dto);
    }

    /**
     * parentId and versionId may be null, which gives a top-level element with no region version.
     * The returned DTO is the one importCompleteElement gives back, and callers read its id from
     * it.
     */
    protected DomainElementDto element(String code, int collectionId, Integer parentId, Integer versionId, String profile) {
        DomainElementDto dto = new DomainElementDto(code);
        dto.setName(code);
        dto.setCollectionId(collectionId);
        dto.setParentId(parentId);
        dto.setRegionVersionId(versionId);
        dto.setProfileCode(profile);
        return elementService.importCompleteElement(dto, null, profile);
    }

    /** A root type with a root collection of a product type, in the profile. */
    protected DomainTypeCollectionDto rootCollection(String prefix, String profile) {
        DomainTypeDto root = type(prefix + "_ROOT", profile, true);
        DomainTypeDto product = type(prefix + "_PRODUCT", profile, false);
        // Example: prefix "D1" gives types D1_ROOT (root) and D1_PRODUCT, and a collection coded
        // "d1s" owned by the root.
        return collection(root, product, prefix.toLowerCase() + "s");
    }

    protected void publish() {
        // Takes the id of the work session from getWorkSession(false) and publishes that session
        // under the label "test".
        mppFacade.publishWorkSession(workSessionService.getWorkSession(false).getId(), "test");
    }

    /** Published parameters reach the cache through the parameter watcher (every few seconds). */
    protected void awaitCachedHead(int pid, boolean head) {
        // Waits at most 30 seconds, checking every 200 ms. It passes once the cache holds pid and
        // that entry's isHead equals head; otherwise the test fails with a timeout.
        Awaitility.await().atMost(Duration.ofSeconds(30)).pollInterval(Duration.ofMillis(200))
                .until(() -> paramCacheManager.get(pid) != null && paramCacheManager.get(pid).isHead() == head);
    }
}
