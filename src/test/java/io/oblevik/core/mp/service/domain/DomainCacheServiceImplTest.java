package io.oblevik.core.mp.service.domain;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.domain.StudioDomainCache;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementCachedDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectTypeImpl;
import io.oblevik.runtime.model.RegionCached;
import io.oblevik.runtime.model.Type;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DomainCacheServiceImplTest {

    private final Map<String, DomainObjectImpl> tree = new HashMap<>();
    /**
     * All constructor arguments are null; the tests rely only on the cache passed through setup.
     */
    private final DomainCacheServiceImpl service = new DomainCacheServiceImpl(null, null, null, null);

    DomainCacheServiceImplTest() {
        // Collection types nest as the objects do: risks under policies, policies under the root
        // collection.
        DomainObjectTypeImpl risks = new DomainObjectTypeImpl(2, "risks", "Risks", "RISK", true);
        DomainObjectTypeImpl policies = new DomainObjectTypeImpl(1, "policies", "Policies", "POLICY", true);
        policies.addChildType(risks);
        DomainObjectTypeImpl rootCollection = new DomainObjectTypeImpl(null, null, null, "ROOT", false);
        rootCollection.addChildType(policies);

        // The root has no id or code and owns the path "/".
        DomainObjectImpl root = new DomainObjectImpl(null, null, null, "root", null, "/", null, rootCollection, "ROOT", null, List.of());
        // Region code "PL" and number "2" and the tag "vip" reappear in getHead's result below.
        DomainObjectImpl policy = new DomainObjectImpl(10, null, "P1", "Policy 1", null, "/policies[P1]", policies, policies,
                "POLICY", new RegionCached(5, "PL", "2"), List.of("vip"));
        policy.addAttribute(new DomainAttribute("premium", "Premium", null, "number", Type.LITERAL, "100", null, null));
        DomainObjectImpl risk = new DomainObjectImpl(20, 10, "R1", "Risk 1", null, "/policies[P1]/risks[R1]", risks, risks,
                "RISK", null, List.of());
        // Children are linked as well as stored by path, so the tree can be walked from the root
        // as well as reached by path.
        root.addChild(policy);
        policy.addChild(risk);
        tree.put("/", root);
        tree.put(policy.getPath(), policy);
        tree.put(risk.getPath(), risk);
    }

    private void setUp() {
        // Both overrides ignore profile, user and version, and answer from the path map alone.
        service.setup(new StudioDomainCache(null) {
            @Override
            public DomainObject getDomain(String profileCode, String objectPath) {
                return tree.get(objectPath);
            }

            @Override
            public DomainObject getHeadDomain(String profileCode, String userName, String objectPath, RegionVersionIdentifier versionIdentifier) {
                return tree.get(objectPath);
            }
        });
    }

    @Test
    void findsNothingBeforeTheCacheIsHandedOver() {
        // No cache yet: every lookup comes back null or empty, and none throws.
        assertThat(service.getDomainForProfile("PRF", "PRF")).isNull();
        assertThat(service.findAllElements("PRF")).isEmpty();
        assertThat(service.findAttribute("/policies[P1].premium", "PRF")).isEmpty();
        assertThat(service.getHead("PRF", "/policies[P1]")).isNull();
    }

    @Test
    void resolvesAttributePathsAsObjectPathDotCode() {
        setUp();
        // An attribute path is the object path, then a dot, then the attribute code. An unknown
        // code, a path without an attribute part and an unknown object all give empty.
        assertThat(service.findAttribute("/policies[P1].premium", "PRF")).get()
                .extracting(DomainAttribute::getRawValue).isEqualTo("100");
        assertThat(service.findAttribute("/policies[P1].missing", "PRF")).isEmpty();
        assertThat(service.findAttribute("/policies[P1]", "PRF")).isEmpty();
        assertThat(service.findAttribute("/nowhere[X].premium", "PRF")).isEmpty();
        // The throwing variant names the path it could not resolve.
        assertThatThrownBy(() -> service.findAttributeOrThrow("/policies[P1].missing", "PRF"))
                .isInstanceOf(OblevikIllegalStateException.class)
                .hasMessageContaining("/policies[P1].missing");
    }

    @Test
    void headKnowsItsParentPathAndRegion() {
        setUp();
        // The head of R1 is a DomainElementCachedDto whose path is its parent's, "/policies[P1]",
        // and it carries the ids and the collection code.
        DomainElementDto head = service.getHead("PRF", "/policies[P1]/risks[R1]");
        assertThat(head).isInstanceOf(DomainElementCachedDto.class);
        assertThat(((DomainElementCachedDto) head).getPath()).isEqualTo("/policies[P1]");
        assertThat(head.getId()).isEqualTo(20);
        assertThat(head.getParentId()).isEqualTo(10);
        assertThat(head.getCollectionCode()).isEqualTo("risks");

        DomainElementDto policy = service.getHead("PRF", "/policies[P1]");
        assertThat(policy.getRegionCode()).isEqualTo("PL");
        assertThat(policy.getRegionNumber()).isEqualTo("2");
        assertThat(policy.getTagsName()).containsExactly("vip");

        // Neither the root nor an unknown path has a head.
        assertThat(service.getHead("PRF", "/")).isNull();
        assertThat(service.getHead("PRF", "/policies[P9]")).isNull();
    }

    @Test
    void containsChildLooksBelowTheParentPath() {
        setUp();
        // Id 20 is a grandchild of "/" and is still found, so the search goes below direct
        // children.
        assertThat(service.containsChild("PRF", "user", "/", 20)).isTrue();
        assertThat(service.containsChild("PRF", "user", "/policies[P1]", 20)).isTrue();
        // The parent itself (id 10) is not its own child. Unknown ids and unknown parents both
        // give false.
        assertThat(service.containsChild("PRF", "user", "/policies[P1]", 10)).isFalse();
        assertThat(service.containsChild("PRF", "user", "/policies[P1]", 99)).isFalse();
        assertThat(service.containsChild("PRF", "user", "/policies[P9]", 20)).isFalse();
    }

    @Test
    void walksTheTreeForElementsAttributesAndCollections() {
        setUp();
        // The root has no code and is not listed; only P1 and R1 are.
        assertThat(service.findAllElements("PRF")).extracting(DomainElementBasicDto::getCode).containsExactlyInAnyOrder("P1", "R1");
        assertThat(service.findAllAttributesForCurrentProfileCode("PRF")).extracting(DomainAttribute::getCode).containsExactly("premium");
        // Collection members are picked by collection code and parent id. With a null parent, the
        // policies collection yields P1, flagged as having children.
        assertThat(service.findCollectionElements("risks", 10, "PRF", "PRF")).extracting(e -> e.getCode()).containsExactly("R1");
        assertThat(service.findCollectionElements("policies", null, "PRF", "PRF")).singleElement()
                .satisfies(e -> assertThat(e.isHasChildren()).isTrue());
        // P1 has one sub-collection, risks, holding one element.
        assertThat(service.findElementSubCollections(tree.get("/policies[P1]"), null)).singleElement()
                .satisfies(c -> assertThat(c.getHowManyChildren()).isEqualTo(1));
        // The element whose code is passed is left out of the candidates, so passing "R1" leaves
        // nothing.
        assertThat(service.findElementsToReference("PRF", "R9", "risks", null)).extracting(r -> r.getPath())
                .containsExactly("/policies[P1]/risks[R1]");
        assertThat(service.findElementsToReference("PRF", "R1", "risks", null)).isEmpty();
    }
}
