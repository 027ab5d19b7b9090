/*
 * Declares the write and query operations on domain elements. The write side covers saving,
 * removing, cloning, importing and updating element DTOs, handling references, and assigning or
 * copying region versions. The query side counts or finds elements by id, attribute, collection or
 * code. Most mutating calls take currentProfileCode as their last argument. The two bulk region
 * operations, assignRegionVersions and copyObjectsToNewVersion, report through a
 * ProcessProgressListener.
 */
package io.oblevik.core.mp.service.domain;

import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementExtraAttrDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementInfo;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionRebaseElement;
import io.oblevik.core.mp.service.util.ProcessProgressListener;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface DomainElementService {

    /**
     * Returns a DomainElementBasicDto rather than void, so callers should continue with the
     * returned value and not with the argument they passed.
     */
    DomainElementBasicDto save(DomainElementBasicDto element, String currentProfileCode);

    void remove(DomainElementBasicDto element, String currentProfileCode);

    void removeElementAndReferences(DomainElementBasicDto element, List<DomainReferenceDto> references, String currentProfileCode);

    String getFullPathToElement(Integer id, boolean useNameAttrValue);

    void revertDomainElementModification(Integer id, MpOperation entityId, String currentProfileCode);

    void cloneObject(DomainElementDto element, String currentProfileCode);

    DomainElementBasicDto saveAttributes(DomainElementDto element, List<DomainElementAttributeDto> attributes, String currentProfileCode);

    DomainElementBasicDto saveExtraAttr(DomainElementDto element, List<DomainElementExtraAttrDto> extraAttributes, String currentProfileCode);

    DomainElementDto importCompleteElement(DomainElementDto element, Integer parentId, String currentProfileCode);

    DomainElementDto updateElement(DomainElementDto element, Integer parentId, String currentProfileCode);

    /**
     * Both the element ids and the target regions are lists, so one call can cover many elements
     * and regions at once.
     */
    void assignRegionVersions(List<Integer> elementIds, List<RegionVersionDto> targetRegions, ProcessProgressListener progressListener, String currentProfileCode);

    DomainElementDto detachRegionFromProduct(Integer productId, String currentProfileCode);

    void saveReferences(List<Integer> childIds, Integer elementId, Integer parentId, String currentProfileCode);

    /**
     * This remove overload works on a reference and a region version id, while the one above takes
     * an element DTO.
     */
    void remove(DomainReferenceDto reference, Integer regionVersionId, String currentProfileCode);

    List<String> findPathsToReloadForReference(Integer referenceId);

    boolean isElementInReference(Integer elementId);

    /**
     * Takes a primitive int, so a region version id can never be null here, whereas
     * countAllDescendant below accepts a boxed collection id.
     */
    long countByRegionVersion(int regionVersionId);

    void copyObjectsToNewVersion(RegionVersionDto sourceRegion, RegionVersionDto targetRegion, ProcessProgressListener progressListener, String currentProfileCode);

    int countAllDescendant(int elementId, Integer collectionId, String profileCode);

    void makeDeepCopy(String parentCode, DomainReferenceDto newReference, String currentProfileCode);

    /**
     * Unlike the other import and save calls, this one takes no profile code, and the saveDomain
     * flag is passed straight through.
     */
    DomainElementDto importReferences(List<DomainReferenceDto> exportedObjects, DomainElementDto parent, boolean saveDomain);

    List<DomainElementInfo> findAllElementsWithAttr(int attributeId);

    List<DomainElementInfo> findElementsInOpenSessionWithAttr(int attributeId);

    List<DomainElementInfo> findAllElementsWithColl(Integer collectionId);

    void rebaseElement(WorkSessionRebaseElement rebaseElement);

    /**
     * Takes the RegionVersion model type, not a DTO, so callers need a loaded entity before
     * calling.
     */
    List<DomainElementBasicDto> findRootElementInVersion(RegionVersion fromRegionVersion);

    String getElementCode(Integer rootElement);

    List<DomainElementDto> findElementsByIds(Set<Integer> elementIds);

    /**
     * Both single-element finders return Optional, so an unknown id yields an empty result instead
     * of null.
     */
    Optional<DomainElementDto> findElementById(int id);

    Optional<DomainElementDto> findCurrentlyVisibleElementBy(int id, String productMpName, String currentProfileCode);

    /**
     * Takes a DomainElement model object rather than an id or a DTO.
     */
    List<Integer> getChildrenIdsAccordingToObjectState(DomainElement object);

    boolean areElementsInOpenSessionFor(@NotNull String elementCode);

    Collection<DomainElementDto> getElementsWithSameCode(@NotNull String productType, int productRegionVersionId, Integer productCategoryId, @NotNull String profileCode);

    Collection<DomainElementDto> findAllChildren(String elementCode, DomainElementDto domainElementDto);

    boolean isEmptyDomain(String profileCode);

    boolean isMoreThanOneElementPerCollection(int parentElementId, String type);

    void removeAll(String profileCode);
}
