/*
 * Checks checkIfCurrentUserContainsLimitedGrants for an attribute whose type id points at a
 * published product type. publishedProductType builds a root type, a product type and a collection
 * linking them, imports one element carrying the given tag, and publishes the current work
 * session. These steps must run in that order, because the collection needs both type ids and the
 * element needs the saved collection's id. The test builds one type under an access-control tag
 * and one under a plain tag, then asks the question first as an administrator and then as a plain
 * user.
 */
package io.oblevik.jobs.user;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.access.UserAccessService;
import io.oblevik.core.domain.objects.TypeNature;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.domain.DomainTypeService;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.jobs.imports.ExcelJobSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * U2: does the user lack the write right of an access-control tag carried by the elements of the
 * type an attribute belongs to.
 */
class LimitedGrantsJobTest extends ExcelJobSupport {

    @Autowired
    UserAccessService userAccessService;
    @Autowired
    DomainTypeService typeService;
    @Autowired
    DomainElementService elementService;
    @Autowired
    TagService tagService;
    @Autowired
    WorkSessionService workSessionService;
    @Autowired
    MppFacade mppFacade;

    /**
     * saveHeader returns the stored DTO, and its id is what the collection and the attribute refer
     * to.
     */
    private DomainTypeDto type(String code, String profile, boolean root) {
        DomainTypeDto dto = new DomainTypeDto(code);
        dto.setName(code);
        dto.setTypeNature(TypeNature.PRODUCT);
        dto.setRootType(root);
        return typeService.saveHeader(dto, profile);
    }

    /** A published product type with one element carrying the given tag; returns the type id. */
    private int publishedProductType(String profile, TagDto tag) {
        // A fresh prefix on every call lets one test build two type trees in the same profile
        // without their codes colliding.
        String prefix = unique("LG");
        DomainTypeDto root = type(prefix + "_ROOT", profile, true);
        DomainTypeDto product = type(prefix + "_PRODUCT", profile, false);
        DomainTypeCollectionDto collection = new DomainTypeCollectionDto("products");
        collection.setName("products");
        collection.setTypeId(root.getId());
        collection.setCollectionTypeId(product.getId());
        collection.setMultiple(true);
        collection.setVisible(true);
        DomainElementDto element = new DomainElementDto("car");
        element.setName("car");
        // The collection is saved at this point so that its generated id can be placed on the
        // element.
        element.setCollectionId(typeService.save(collection).getId());
        element.setProfileCode(profile);
        element.addTag(tag);
        elementService.importCompleteElement(element, null, profile);
        // Publishes the work session that holds the imported element, so the check runs against a
        // published element and its tag.
        mppFacade.publishWorkSession(workSessionService.getWorkSession(false).getId(), "limited grants");
        return product.getId();
    }

    private TagDto tag(boolean accessControl) {
        TagDto tag = new TagDto();
        // Each tag gets a unique name. After adding it, the tag is read back by name and that
        // stored form is returned, not the local DTO.
        tag.setName(unique(accessControl ? "LGSECRET" : "LGPLAIN"));
        tag.setActive(true);
        tag.setAccessControl(accessControl);
        tagService.add(tag);
        return tagService.get(tag.getName()).orElseThrow();
    }

    /**
     * Only the code and the owning type id are set on the attribute; the test uses nothing else
     * from it.
     */
    private static DomainTypeAttributeDto attributeOf(int typeId) {
        DomainTypeAttributeDto attribute = new DomainTypeAttributeDto("color");
        attribute.setTypeId(typeId);
        return attribute;
    }

    @Test
    void accessControlTagOnAnElementLimitsAUserWithoutItsRight() {
        String profile = unique("LGP");
        signIn("lg-admin", profile);
        int securedType = publishedProductType(profile, tag(true));
        int openType = publishedProductType(profile, tag(false));
        assertThat(userAccessService.checkIfCurrentUserContainsLimitedGrants(attributeOf(securedType))).isFalse();

        signInPlainUser("lg-plain", profile);
        // The plain user is limited only on the type whose element carries the access-control tag.
        // A type id of -1, which matches no saved type, gives false.
        assertThat(userAccessService.checkIfCurrentUserContainsLimitedGrants(attributeOf(securedType))).isTrue();
        assertThat(userAccessService.checkIfCurrentUserContainsLimitedGrants(attributeOf(openType))).isFalse();
        assertThat(userAccessService.checkIfCurrentUserContainsLimitedGrants(attributeOf(-1))).isFalse();
    }
}
