/*
 * Drives the domain services end to end, and each test signs into its own profile so its types,
 * collections and elements stay apart. The D1 tests define, reorder, remove and archive types,
 * collections and attributes. The D2 tests read elements back across region versions and from the
 * published cache. The D3 tests edit published elements, which makes work-session copies. Most
 * tests build a root collection with the inherited helpers, add elements and publish before
 * asserting. Several checks give different results before and after publish.
 */
package io.oblevik.jobs.domain;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.domain.objects.DomainObjectTypeAttributeValueType;
import io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementExtraAttrDto;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;
import io.oblevik.core.mp.api.dto.domain.DomainTreeElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeValueDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeActions;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.api.dto.domain.DomainElementInfo;
import io.oblevik.core.mp.service.domain.DomainCacheService;
import io.oblevik.core.mp.service.domain.DomainElementWorkSessionAwareService;
import io.oblevik.core.mp.service.domain.DomainReferenceService;
import io.oblevik.core.mp.service.domain.DomainTypeValidationResultHolder.ValidationStatus;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.runtime.model.DomainAttribute;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** D1–D3: the domain model, browsing the published tree, editing elements in the session. */
class DomainJobsTest extends DomainJobSupport {

    @Autowired
    DomainCacheService cacheService;
    @Autowired
    RegionService regionService;
    @Autowired
    DomainElementWorkSessionAwareService awareService;
    @Autowired
    DomainReferenceService referenceService;

    /**
     * Saves with NO_CHANGES and null for the last two arguments. The default-change test instead
     * passes SET_ONLY_FOR_EMPTY with the earlier default and the profile.
     */
    private DomainTypeAttributeDto attribute(DomainTypeDto type, String code, String group, String defaultValue) {
        DomainTypeAttributeDto dto = new DomainTypeAttributeDto(code);
        dto.setName(code);
        dto.setTypeId(type.getId());
        dto.setGroupName(group);
        dto.setDefaultValue(new DomainTypeValueDto(DomainObjectTypeAttributeValueType.LITERAL, defaultValue));
        return typeService.save(dto, DomainTypeAttributeActions.NO_CHANGES, null, null);
    }

    @Test
    void d1_definesTypesCollectionsAndOrderedAttributes() {
        signIn("dom-d1", "DOM_D1");
        DomainTypeCollectionDto products = rootCollection("D1", "DOM_D1");
        DomainTypeDto product = typeService.getType("DOM_D1", "D1_PRODUCT");
        DomainTypeAttributeDto a = attribute(product, "alpha", "main", "1");
        DomainTypeAttributeDto b = attribute(product, "beta", "main", "2");

        // Only the two types from rootCollection exist in this profile, and only D1_ROOT is
        // flagged as root.
        assertThat(typeService.getTypesForProfile("DOM_D1")).extracting(DomainTypeDto::getCode, DomainTypeDto::isRootType)
                .containsExactlyInAnyOrder(org.assertj.core.groups.Tuple.tuple("D1_ROOT", true),
                        org.assertj.core.groups.Tuple.tuple("D1_PRODUCT", false));
        assertThat(typeService.isNoRootSet("DOM_D1")).isFalse();
        assertThat(typeService.getAllTypeCollections("DOM_D1")).extracting(DomainTypeCollectionDto::getCode).containsExactly(products.getCode());
        // The attribute map is keyed "<typeId>-<code>"; for example, a type id of 7 gives the keys
        // "7-alpha" and "7-beta".
        assertThat(typeService.getAllAttributesByTypeIdAndCode("DOM_D1")).containsKeys(product.getId() + "-alpha", product.getId() + "-beta");

        // The ids are passed as beta then alpha. getAttributeOrder groups codes by group name, so
        // both appear under "main" in the new order.
        typeService.saveAttributeOrder(product.getId(), List.of(b.getId(), a.getId()));
        assertThat(typeService.getAttributeOrder(product.getId())).isEqualTo(Map.of("main", List.of("beta", "alpha")));
        // With -1 as the third argument the saved alpha still counts, so "alpha" is reported as
        // not unique.
        assertThat(typeService.isUniqueCodeInAttribute(product.getId(), "alpha", -1)).isFalse();

        // Making the product the root leaves exactly one root type: D1_ROOT loses its flag.
        typeService.setAsRoot(product.getId(), "DOM_D1");
        assertThat(typeService.getTypesForProfile("DOM_D1")).filteredOn(DomainTypeDto::isRootType)
                .extracting(DomainTypeDto::getCode).containsExactly("D1_PRODUCT");
    }

    @Test
    void d1_removingAllButRootDropsOtherTypesWithTheirAttributesAndCollections() {
        signIn("dom-d1x", "DOM_D1X");
        rootCollection("D1X", "DOM_D1X");
        DomainTypeDto product = typeService.getType("DOM_D1X", "D1X_PRODUCT");
        DomainTypeDto part = type("D1X_PART", "DOM_D1X", false);
        collection(product, part, "parts");
        attribute(product, "alpha", "main", "1");
        attribute(part, "beta", "main", "2");

        typeService.removeAllWithoutRoot("DOM_D1X");

        // Only the root type survives. The root's collection, the product's "parts" collection and
        // both attributes are all gone.
        assertThat(typeService.getTypes("DOM_D1X")).extracting(DomainTypeDto::getCode).containsExactly("D1X_ROOT");
        assertThat(typeService.getAllTypeCollections("DOM_D1X")).isEmpty();
        assertThat(typeService.getAllAttributesByTypeIdAndCode("DOM_D1X")).isEmpty();
    }

    @Test
    void d1_typeInUseCannotBeRemovedAndUnusedOneIsArchived() {
        signIn("dom-d1r", "DOM_D1R");
        DomainTypeCollectionDto products = rootCollection("D1R", "DOM_D1R");
        DomainTypeDto root = typeService.getType("DOM_D1R", "D1R_ROOT");
        DomainTypeDto product = typeService.getType("DOM_D1R", "D1R_PRODUCT");
        DomainTypeDto spare = type("D1R_SPARE", "DOM_D1R", false);
        element("d1relem", products.getId(), null, null, "DOM_D1R");
        // Publishing first makes the element count as used for the removal checks below.
        publish();

        // The three types give three outcomes: the root gives CONFIGURATION_ERROR, the product
        // with one published element gives TYPE_ERROR, and the unused spare gives SUCCESS.
        assertThat(typeService.isTypeValidToRemove(root, "DOM_D1R").getValidationStatus()).isEqualTo(ValidationStatus.CONFIGURATION_ERROR);
        assertThat(typeService.isTypeValidToRemove(product, "DOM_D1R").getValidationStatus()).isEqualTo(ValidationStatus.TYPE_ERROR);
        assertThat(typeService.isTypeValidToRemove(spare, "DOM_D1R").getValidationStatus()).isEqualTo(ValidationStatus.SUCCESS);
        // remove throws for a type in use, and its message states how many elements use it.
        assertThatThrownBy(() -> typeService.remove(product)).hasMessageContaining("used by 1 domain element");

        // After archiving, getTypesForProfile hides the spare, but getTypes still returns all
        // three types.
        typeService.archive(List.of(spare.getId()));
        assertThat(typeService.getTypesForProfile("DOM_D1R")).extracting(DomainTypeDto::getCode).doesNotContain("D1R_SPARE");
        assertThat(typeService.getTypes("DOM_D1R")).hasSize(3);
    }

    @Test
    void d1_collectionWhoseElementsAreRemovedInSessionGoesAtPublish() {
        signIn("dom-d1c", "DOM_D1C");
        DomainTypeCollectionDto products = rootCollection("D1C", "DOM_D1C");
        DomainElementDto head = element("d1celem", products.getId(), null, null, "DOM_D1C");
        publish();

        // The element and its collection are removed in the session, yet the collection stays
        // listed until the next publish.
        elementService.remove(head, "DOM_D1C");
        typeService.remove(products);
        assertThat(typeService.getAllTypeCollections("DOM_D1C")).extracting(DomainTypeCollectionDto::getCode)
                .containsExactly(products.getCode());

        publish();
        // Only after this publish are the collection and its element gone.
        assertThat(typeService.getAllTypeCollections("DOM_D1C")).isEmpty();
        assertThat(elementService.findAllChildren("DOM_D1C", null)).isEmpty();
    }

    @Test
    void d1_typeOfElementsInARegionVersionReportsRegionError() {
        signIn("dom-d1v", "DOM_D1V");
        RegionDto region = new RegionDto("D1V");
        region.setProfileCode("DOM_D1V");
        regionService.save(region);
        // The first version listed for the freshly saved region is the one the element is placed
        // in.
        int versionId = regionService.getRegionVersion(regionService.getByCode("D1V", "DOM_D1V").getId()).get(0).getId();
        DomainTypeCollectionDto products = rootCollection("D1V", "DOM_D1V");
        element("d1velem", products.getId(), null, versionId, "DOM_D1V");
        publish();

        DomainTypeDto product = typeService.getType("DOM_D1V", "D1V_PRODUCT");
        // An element tied to a region version makes its type report REGION_ERROR. An unversioned
        // element gave TYPE_ERROR in the type-in-use test.
        assertThat(typeService.isTypeValidToRemove(product, "DOM_D1V").getValidationStatus()).isEqualTo(ValidationStatus.REGION_ERROR);
        assertThat(elementService.findAllElementsWithColl(products.getId())).hasSize(1);
    }

    @Test
    void d1_newDefaultGoesOnlyToElementsWithoutOwnValue() {
        signIn("dom-d1a", "DOM_D1A");
        DomainTypeCollectionDto products = rootCollection("D1A", "DOM_D1A");
        DomainTypeAttributeDto rate = attribute(typeService.getType("DOM_D1A", "D1A_PRODUCT"), "rate", null, "1");
        DomainElementDto own = new DomainElementDto("own");
        own.setName("own");
        own.setCollectionId(products.getId());
        // own is given an explicit value of 5 for rate against the type default of 1, while empty
        // is created with no value of its own.
        own.setAttributes(List.of(new DomainElementAttributeDto(rate.getId(), null, "rate", "rate", null,
                DomainObjectTypeAttributeValueType.LITERAL, "1", 0, DomainObjectTypeAttributeValueType.LITERAL, "5")));
        elementService.importCompleteElement(own, null, "DOM_D1A");
        element("empty", products.getId(), null, null, "DOM_D1A");
        publish();
        // After publish only own is found with the attribute. Paths read "/<collection
        // code>[<element code>]".
        assertThat(elementService.findAllElementsWithAttr(rate.getId())).extracting(DomainElementInfo::getPath)
                .containsExactly("/" + products.getCode() + "[own]");

        rate.setDefaultValue(new DomainTypeValueDto(DomainObjectTypeAttributeValueType.LITERAL, "2"));
        // The default moves from 1 to 2 with SET_ONLY_FOR_EMPTY, passing the old default "1" and
        // the profile.
        typeService.save(rate, DomainTypeAttributeActions.SET_ONLY_FOR_EMPTY,
                new DomainTypeValueDto(DomainObjectTypeAttributeValueType.LITERAL, "1"), "DOM_D1A");

        // The open session now holds a change only for empty, so own keeps its value of 5.
        assertThat(elementService.findElementsInOpenSessionWithAttr(rate.getId())).extracting(DomainElementInfo::getPath)
                .containsExactly("/" + products.getCode() + "[empty]");
        // The lookup by id, with null as the first argument, shows the stored default is now 2.
        assertThat(typeService.getAttribute(null, rate.getId()).getDefaultValue().getValue()).isEqualTo("2");
    }

    @Test
    void d2_listsSessionElementsAcrossVersionsAndReferencesToThem() {
        signIn("dom-d2v", "DOM_D2V");
        RegionDto region = new RegionDto("D2V");
        region.setProfileCode("DOM_D2V");
        regionService.save(region);
        int regionId = regionService.getByCode("D2V", "DOM_D2V").getId();
        int v1 = regionService.getRegionVersion(regionId).get(0).getId();
        // importRegionVersion returns the new version's id, while v1 is the version the region got
        // when it was saved.
        int v2 = regionService.importRegionVersion(version(regionId, "2"));
        DomainTypeCollectionDto products = rootCollection("D2V", "DOM_D2V");
        element("inV1", products.getId(), null, v1, "DOM_D2V");
        DomainElementDto inV2 = element("inV2", products.getId(), null, v2, "DOM_D2V");
        DomainElementDto free = element("free", products.getId(), null, null, "DOM_D2V");

        // All three elements come back: the one in v1, the one in v2 and the one with no version.
        assertThat(awareService.getAllElementsInAllVersions(products.getId())).extracting(DomainElementDto::getCode)
                .containsExactlyInAnyOrder("inV1", "inV2", "free");
        Map<String, Integer> excluded = Map.of("D2V", 1);
        // With D2V mapped to 1, the unversioned element and inV1 are both left out. The result is
        // the same whether or not the region code is also passed.
        assertThat(awareService.getAllElementsInAllVersionsWithoutUnassigned(products.getId(), null, null, excluded))
                .extracting(DomainElementDto::getCode).containsExactly("inV2");
        assertThat(awareService.getAllElementsInAllVersionsWithoutUnassigned(products.getId(), null, "D2V", excluded))
                .extracting(DomainElementDto::getCode).containsExactly("inV2");

        // free now refers to inV2, so findReferencesOf(inV2) yields one reference, and its path is
        // inV2's own path.
        elementService.saveReferences(List.of(inV2.getId()), free.getId(), null, "DOM_D2V");
        assertThat(referenceService.findReferencesOf(inV2, "DOM_D2V")).extracting(DomainReferenceDto::getPath)
                .containsExactly("/" + products.getCode() + "[inV2]");
    }

    /**
     * Only the region id and number are set; the id comes back from importRegionVersion.
     */
    private static io.oblevik.core.mp.api.dto.region.RegionVersionDto version(int regionId, String number) {
        io.oblevik.core.mp.api.dto.region.RegionVersionDto dto = new io.oblevik.core.mp.api.dto.region.RegionVersionDto();
        dto.setRegionId(regionId);
        dto.setNumber(number);
        return dto;
    }

    @Test
    void d2_browsesPublishedTree() {
        signIn("dom-d2", "DOM_D2");
        DomainTypeCollectionDto products = rootCollection("D2", "DOM_D2");
        DomainTypeDto product = typeService.getType("DOM_D2", "D2_PRODUCT");
        attribute(product, "rate", null, "0.5");
        element("d2elem", products.getId(), null, null, "DOM_D2");
        publish();

        // Through the published cache, the root type lists exactly the products collection.
        assertThat(cacheService.findCollectionOfRootType(false, "DOM_D2", "DOM_D2"))
                .extracting(DomainTreeElementDto::getCode).containsExactly(products.getCode());
        assertThat(cacheService.findCollectionElements(products.getCode(), null, "DOM_D2", "DOM_D2"))
                .extracting(DomainTreeElementDto::getCode).containsExactly("d2elem");
        // Heads are looked up by the element path built from the collection and element codes.
        assertThat(cacheService.getHead("DOM_D2", "/" + products.getCode() + "[d2elem]").getCode()).isEqualTo("d2elem");
        // Looking up by type code returns the rate attribute with its type default of "0.5" as the
        // raw value.
        assertThat(cacheService.findAllAttributesWithTypeDefaults(Set.of("D2_PRODUCT"), "DOM_D2"))
                .extracting(DomainAttribute::getCode, DomainAttribute::getRawValue)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("rate", "0.5"));
    }

    @Test
    void d2_headsFollowTheUsersVersion() {
        signIn("dom-d2h", "DOM_D2H");
        RegionDto region = new RegionDto("D2H");
        region.setProfileCode("DOM_D2H");
        regionService.save(region);
        int regionId = regionService.getByCode("D2H", "DOM_D2H").getId();
        int v1 = regionService.getRegionVersion(regionId).get(0).getId();
        int v2 = regionService.importRegionVersion(version(regionId, "2"));
        DomainTypeCollectionDto products = rootCollection("D2H", "DOM_D2H");
        element("inV1", products.getId(), null, v1, "DOM_D2H");
        element("inV2", products.getId(), null, v2, "DOM_D2H");
        publish();
        String inV1 = "/" + products.getCode() + "[inV1]";
        String inV2 = "/" + products.getCode() + "[inV2]";

        // Before any version is selected, the cache resolves the v1 element and returns null for
        // the v2 one.
        assertThat(cacheService.getHead("DOM_D2H", inV1)).isNotNull();
        assertThat(cacheService.getHead("DOM_D2H", inV2)).isNull();

        // Selecting v2 switches which element resolves: inV2 now has a head and inV1 does not.
        regionService.selectVersion(regionService.getRegionVersions(java.util.Set.of(regionId)).stream()
                .filter(v -> v.getId() == v2).findFirst().orElseThrow());
        assertThat(cacheService.getHead("DOM_D2H", inV2).getCode()).isEqualTo("inV2");
        assertThat(cacheService.getHead("DOM_D2H", inV1)).isNull();
    }

    @Test
    void d3_editsPublishedElementThroughSessionCopy() {
        signIn("dom-d3", "DOM_D3");
        DomainTypeCollectionDto products = rootCollection("D3", "DOM_D3");
        DomainTypeAttributeDto rate = attribute(typeService.getType("DOM_D3", "D3_PRODUCT"), "rate", null, "0.5");
        DomainElementDto head = element("d3elem", products.getId(), null, null, "DOM_D3");
        // Before publish, the session records the new element as a CREATE.
        assertThat(workSessionService.findElement(MpElementType.DOMAIN_OBJECT, head.getId()).getOperation()).isEqualTo(MpOperation.CREATE);
        publish();
        // The element is re-read after publish so that the edit below starts from its published
        // state.
        head = elementService.findElementById(head.getId()).orElseThrow();

        DomainElementAttributeDto value = new DomainElementAttributeDto(rate.getId(), null, "rate", "rate", null,
                DomainObjectTypeAttributeValueType.LITERAL, "0.5", 0, DomainObjectTypeAttributeValueType.LITERAL, "0.7");
        // Saving attributes on a published element returns a session copy with its own id.
        int copyId = elementService.saveAttributes(head, List.of(value), "DOM_D3").getId();

        assertThat(copyId).isNotEqualTo(head.getId());
        WorkSessionElement change = workSessionService.findElement(MpElementType.DOMAIN_OBJECT, copyId);
        // The copy is an UPDATE based on the head's id, and it alone holds the new value of 0.7.
        assertThat(change.getOperation()).isEqualTo(MpOperation.UPDATE);
        assertThat(change.getBaseElementId()).isEqualTo(head.getId());
        assertThat(elementService.findElementById(copyId).orElseThrow().getAttributes())
                .extracting(DomainElementAttributeDto::getValue).containsExactly("0.7");
    }

    @Test
    void d3_extraAttributesCloneAndDetachFromRegion() {
        signIn("dom-d3c", "DOM_D3C");
        RegionDto region = new RegionDto("D3C");
        region.setProfileCode("DOM_D3C");
        regionService.save(region);
        int v1 = regionService.getRegionVersion(regionService.getByCode("D3C", "DOM_D3C").getId()).get(0).getId();
        DomainTypeCollectionDto products = rootCollection("D3C", "DOM_D3C");
        DomainElementDto head = element("orig", products.getId(), null, v1, "DOM_D3C");
        publish();
        head = elementService.findElementById(head.getId()).orElseThrow();

        DomainElementExtraAttrDto note = new DomainElementExtraAttrDto(null, "note", "note", null, "string",
                DomainObjectTypeAttributeValueType.LITERAL, "x");
        // Adding an extra attribute to the published head also yields a session copy. The cast
        // relies on the returned object being a DomainElementDto.
        DomainElementBasicDto copy = elementService.saveExtraAttr(head, List.of(note), "DOM_D3C");
        assertThat(((DomainElementDto) copy).getExtraAttributes()).extracting(DomainElementExtraAttrDto::getCode).containsExactly("note");

        // Detaching by the head's id acts on the copy just made rather than making another. The
        // ids match, and both the DTO and its session entry lose the region version.
        DomainElementDto detached = elementService.detachRegionFromProduct(head.getId(), "DOM_D3C");
        assertThat(detached.getId()).isEqualTo(copy.getId());
        assertThat(detached.getRegionVersionId()).isNull();
        assertThat(workSessionService.findElement(MpElementType.DOMAIN_OBJECT, copy.getId()).getRegionVersionId()).isNull();

        // The code is changed on the head DTO before cloneObject, so the clone is listed as
        // "cloned" while the original stays "orig".
        head.setCode("cloned");
        elementService.cloneObject(head, "DOM_D3C");
        assertThat(elementService.findAllChildren("DOM_D3C", null)).extracting(DomainElementDto::getCode)
                .containsExactlyInAnyOrder("orig", "cloned");
    }

    @Test
    void d3_referencesDeepCopyAndRemoval() {
        signIn("dom-d3r", "DOM_D3R");
        DomainTypeCollectionDto products = rootCollection("D3R", "DOM_D3R");
        DomainTypeDto product = typeService.getType("DOM_D3R", "D3R_PRODUCT");
        // covers belongs to the product type, so c1 below is created as a child of p1.
        DomainTypeCollectionDto covers = collection(product, type("D3R_COVER", "DOM_D3R", false), "covers");
        DomainElementDto p1 = element("p1", products.getId(), null, null, "DOM_D3R");
        DomainElementDto p2 = element("p2", products.getId(), null, null, "DOM_D3R");
        DomainElementDto cover = element("c1", covers.getId(), p1.getId(), null, "DOM_D3R");

        elementService.saveReferences(List.of(cover.getId()), p2.getId(), null, "DOM_D3R");
        List<DomainReferenceDto> refs = elementService.findElementById(p2.getId()).orElseThrow().getReferences();
        // The reference path is nested, giving the parent's segment and then the collection and
        // code of the child.
        assertThat(refs).extracting(DomainReferenceDto::getPath).containsExactly("/" + products.getCode() + "[p1]/covers[c1]");

        DomainReferenceDto copyOfP1 = new DomainReferenceDto();
        copyOfP1.setPath("/" + products.getCode() + "[p1]");
        copyOfP1.setCode("p3");
        // Deep-copying p1's path to "/" with code p3 adds a third top-level element.
        // countAllDescendant for p1 then reports 2.
        elementService.makeDeepCopy("/", copyOfP1, "DOM_D3R");
        assertThat(elementService.countAllDescendant(p1.getId(), null, "DOM_D3R")).isEqualTo(2);
        assertThat(elementService.findAllChildren("DOM_D3R", null)).extracting(DomainElementDto::getCode)
                .containsExactlyInAnyOrder("p1", "p2", "p3");

        // Removing p2 together with its references drops it both from the element store and from
        // the work session.
        elementService.removeElementAndReferences(p2, refs, "DOM_D3R");
        assertThat(elementService.findElementById(p2.getId())).isEmpty();
        assertThat(workSessionService.findElement(MpElementType.DOMAIN_OBJECT, p2.getId())).isNull();
    }
}
