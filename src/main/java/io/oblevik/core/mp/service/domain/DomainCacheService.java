/*
 * Declares the lookups used over cached domain data. Nearly every call is scoped by a profile code
 * string, and often by a second current profile code. Results come back in several forms: tree,
 * element, reference and collection DTOs, runtime DomainAttribute and DomainObjectType values, or
 * whole DomainObjectImpl graphs. A StudioDomainCache is passed in through setup. removeFromCache,
 * reloadChild and invalidateCache return nothing, so callers see their effect only through later
 * lookups.
 */
package io.oblevik.core.mp.service.domain;

import io.oblevik.core.domain.StudioDomainCache;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementCollectionDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;
import io.oblevik.core.mp.api.dto.domain.DomainTreeElementDto;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface DomainCacheService {

    /**
     * Works from a DomainObjectImpl the caller already holds, unlike the tree-returning
     * findCollectionElements overloads below, which start from a boxed parent id and profile
     * codes.
     */
    List<DomainElementBasicDto> findCollectionElements(DomainObjectImpl domainRegionVersion, String currentRootCode, String profileCode, String currentProfileCode);

    DomainElementDto getCompleteDomainElement(String profileCode, String elementCode);

    List<DomainTreeElementDto> findCollectionOfRootType(boolean includeProfileAndContent, String profileCode, String currentProfileCode);

    List<DomainTreeElementDto> findCollectionElements(String type, Integer parentId, String profileCode);

    /**
     * Differs from the overload above by its extra currentProfileCode argument, and its first
     * string is passed as a collection code rather than a type.
     */
    List<DomainTreeElementDto> findCollectionElements(String collectionCode, Integer parentId, String profileCode, String currentProfileCode);

    List<DomainTreeElementDto> findSubCollections(String type, String profileCode);

    List<DomainTreeElementDto> findSubCollections(DomainObjectImpl domainObjectImpl);

    List<DomainElementCollectionDto> findElementSubCollections(DomainObjectImpl domainObjectImpl, String type);

    DomainTreeElementDto getCollection(String type, String profileCode, String currentProfileCode);

    List<DomainObjectType> getRootCollection(String profileCode);

    boolean hasRootInCache(String profileCode);

    /**
     * Returns an untyped Object array, so each caller must know the position and type of every
     * entry and cast it itself.
     */
    Object[] findCollectionCodeAndVisibility(Integer parentId, String profileCode);

    List<DomainElementDto> findElementsOfCollectionType(String profileCode, String collectionType);

    List<DomainReferenceDto> findElementsToCopy(String profileCode, String code, String collectionCode, String regionCode);

    void setup(StudioDomainCache cache);

    Set<DomainReferenceDto> findElementsToReference(String profileCode, String elementCode, String collectionCode, String regionCode);

    List<DomainAttribute> findAllAttributesForCurrentProfileCode(String profileCode);

    /**
     * Type codes arrive as a Set, so duplicates are collapsed before the lookup runs.
     */
    List<DomainAttribute> findAllAttributesWithTypeDefaults(Set<String> typeCodes, String profileCode);

    DomainAttribute findAttributeOrThrow(String code, String profileCode);

    /**
     * The Optional return lets callers handle a missing attribute without catching the exception
     * that findAttributeOrThrow's signature suggests.
     */
    Optional<DomainAttribute> findAttribute(String code, String code1);

    DomainElementDto getHead(String profileCode, String elementCode);

    /**
     * Each getHead overload adds one argument to the previous one: first a current profile, then a
     * RegionVersionIdentifier.
     */
    DomainElementDto getHead(String profileCode, String elementCode, String currentProfile);

    DomainElementDto getHead(final String profileCode, final String elementCode, final String currentProfile, RegionVersionIdentifier regionVersionIdentifier);

    boolean containsChild(String profileCode, String code, String code1, int i);

    DomainObjectImpl getDomain(final String currentProfileCode, final String profileCode);

    DomainObjectImpl getHeadDomain(final String currentProfileCode, final String profileCode, String rootTypeCode, String regionCode);

    DomainObjectImpl getDomainForProfile(String profileCode, String currentProfileCode);

    DomainObjectImpl getDomainForProfileWithAllVersions(String profileCode, String currentProfileCode);

    void removeFromCache(String profileCode, String elementCode);

    void reloadChild(String profileCode, int parentId, String path, String currentProfileCode);

    boolean isFilterFulfilled(DomainTreeElementDto lastElement, String profileCode, String rootTypeCode, String regionCode);

    /**
     * Returns a Collection rather than a List, so callers should not rely on index access or a
     * particular order.
     */
    Collection<DomainElementBasicDto> findAllElements(String profileCode);

    void invalidateCache();
}
