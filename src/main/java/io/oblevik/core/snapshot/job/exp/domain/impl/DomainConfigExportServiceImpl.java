/*
 * Exports a profile's domain configuration as a model tree. getDomainConfiguration loads the whole
 * domain from the cache, then createDomainModel walks it depth first and turns each child into a
 * full element, a reference, or nothing, depending on the tag filter and on whether the parent
 * holds the child as a reference. During the walk, children bound to a region trigger
 * processOtherVersions, which fetches the versions of that child's collection through the element
 * service and collects them in a flat list of other versions. A single RelativePathPreparer stack
 * is shared across the walk, and every push must be matched by a pop. A set of region and
 * collection pairs stops a collection's other versions from being fetched again once they have
 * yielded elements.
 */
package io.oblevik.core.snapshot.job.exp.domain.impl;

import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionMyViewDto;
import io.oblevik.core.mp.service.domain.DomainCacheService;
import io.oblevik.core.mp.service.domain.DomainElementWorkSessionAwareService;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.snapshot.job.exp.domain.DomainConfigExportService;
import io.oblevik.core.snapshot.model.DomainElementModel;
import io.oblevik.core.snapshot.model.DomainElementRefModel;
import io.oblevik.core.snapshot.model.DomainElementsModel;
import io.oblevik.core.snapshot.model.DomainModelFactory;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectType;
import io.oblevik.runtime.model.DomainObjectTypeImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean under the "fullExport" qualifier, so injection points that name that
 * qualifier receive this implementation.
 */
@Service
@Qualifier("fullExport")
public class DomainConfigExportServiceImpl implements DomainConfigExportService {

    private final DomainCacheService domainCacheService;
    private final RegionService regionService;
    private final DomainElementWorkSessionAwareService domainElementService;

    @Autowired
    DomainConfigExportServiceImpl(DomainCacheService domainCacheService,
                                  RegionService regionService,
                                  DomainElementWorkSessionAwareService domainElementService) {
        this.domainCacheService = domainCacheService;
        this.regionService = regionService;
        this.domainElementService = domainElementService;
    }

    /**
     * Returns a model holding only the profile code when the cache has no domain. Otherwise the
     * region map, processed set, other-versions list and path stack are created fresh on each
     * call, so no export state carries over between calls.
     */
    @Override
    public DomainElementsModel getDomainConfiguration(String profileCode, Set<String> tagsFilterName) {
        DomainElementsModel result = new DomainElementsModel(profileCode);

        DomainObjectImpl domain = domainCacheService.getDomainForProfileWithAllVersions(profileCode, DOMAIN_ROOT_PATH);
        if (!domainConfigurationExists(domain)) {
            return result;
        }

        // Maps each region code to its switched version, which the element service uses when it
        // fetches versions.
        Map<String, Integer> mapOfRegionCodeAndActiveVersion = getRegionAndActiveVersion(profileCode);

        Set<ProcessedCollection> processedCollectionsIds = new HashSet<>();
        Collection<DomainElementModel> otherVersionsForPath = new ArrayList<>();
        CreateDomainResult createDomainResult =
                createDomainModel(domain, otherVersionsForPath, mapOfRegionCodeAndActiveVersion, processedCollectionsIds, tagsFilterName, new RelativePathPreparer());
        result.addRootElements(createDomainResult.models);
        result.addOtherVersionElements(otherVersionsForPath);

        return result;
    }

    /**
     * Collects path segments during the walk. Stack iterates from bottom to top, so pushing "a"
     * and then "b" joins to "a/b". Callers must pop every segment they add, or later paths keep
     * stale segments.
     */
    @Data
    public static class RelativePathPreparer {
        private final Stack<String> stack = new Stack<>();

        void add(String path) {
            this.stack.push(path);
        }

        void pop() {
            this.stack.pop();
        }

        public String join() {
            return String.join("/", stack);
        }

    }

    /**
     * Key for the set of collections whose other versions are already collected; the generated
     * equals and hashCode compare both the region code and the collection id.
     */
    @Value
    static class ProcessedCollection {
        String regionCode;
        Integer collectionId;
    }

    /**
     * Collectors.toMap without a merge function throws IllegalStateException if two regions share
     * a code.
     */
    private Map<String, Integer> getRegionAndActiveVersion(String profileCode) {
        List<RegionMyViewDto> userActiveRegions = regionService.getAllRegionsMyViewBy(profileCode);

        return userActiveRegions.stream()
                .collect(Collectors.toMap(RegionDto::getCode, r -> Integer.valueOf(r.getSwitchedVersion())));
    }

    private boolean domainConfigurationExists(DomainObjectImpl domain) {
        return domain != null;
    }

    private List<DomainElementDto> fetchDomainElementsBasedOn(Integer collectionId, String regionCode,
                                                              Integer parentId, Map<String, Integer> mapOfRegionCodeAndActiveVersion) {
        return domainElementService.getAllElementsInAllVersionsWithoutUnassigned(collectionId, parentId, regionCode, mapOfRegionCodeAndActiveVersion);
    }

    /**
     * Objects.equals treats two null collection types as the same type.
     */
    private boolean isSameType(DomainObjectImpl child, DomainObjectType childrenType) {
        return Objects.equals(child.getCollection().getCollectionType(), childrenType.getCollectionType());
    }

    /**
     * Builds the models for parent's children and reports whether any added child or deeper
     * descendant matched the tag filter. A child that matches nothing is dropped unless some
     * descendant matches, in which case it is kept as an ancestor on the path to that descendant.
     */
    private CreateDomainResult createDomainModel(DomainObjectImpl parent,
                                                 Collection<DomainElementModel> otherVersionsForPath,
                                                 Map<String, Integer> mapOfRegionCodeAndActiveVersion,
                                                 Set<ProcessedCollection> processedCollectionsIds,
                                                 Set<String> tagsFilterName,
                                                 RelativePathPreparer relativePath) {
        Collection<DomainElementModel> models = new ArrayList<>();
        Collection<DomainObjectImpl> addedObjects = new ArrayList<>();
        Collection<DomainElementRefModel> references = new ArrayList<>();
        boolean descendantFulfilsFilter = false;

        // Only a parent that belongs to a collection adds a path segment, and the pop below uses
        // the same null check so the stack stays balanced.
        String collectionType = parent.getCollectionCodeOrNull();
        if (collectionType != null) {
            relativePath.add(collectionType);
        }
        for (DomainObjectImpl child : parent.getChildren()) {
            boolean childFulfilsFilter = tagsFilterName.isEmpty() || intersects(child.getTagsName(), tagsFilterName);
            // Other versions are gathered for every regional child before the filter and reference
            // checks, so children skipped below still contribute them.
            if (containsRegion(child)) {
                processOtherVersions(parent, otherVersionsForPath, child, mapOfRegionCodeAndActiveVersion, processedCollectionsIds, relativePath);
            }
            // Reference detection is skipped under the root and for children outside the filter.
            // Such a child is recursed into and can still be exported in full if a descendant
            // matches.
            if (!parent.isRoot() && childFulfilsFilter) {
                Collection<DomainElementRefModel> childReferences = getReferencesFromChild(parent, child);

                // a referenced child is exported as a reference only, not as a full element
                if (!childReferences.isEmpty()) {
                    references.addAll(childReferences);
                    continue;
                }
            }

            CreateDomainResult createDomainResult = createDomainModel(child, otherVersionsForPath, mapOfRegionCodeAndActiveVersion, processedCollectionsIds, tagsFilterName, relativePath);
            boolean childChildsFulfilsFilter = createDomainResult.fulfilsTagsFilter;
            descendantFulfilsFilter |= childChildsFulfilsFilter;
            // With filter {"x"}, a child tagged only "y" whose grandchild is tagged "x" is still
            // exported, carrying its own references and the matching subtree.
            if (childFulfilsFilter || childChildsFulfilsFilter) {
                DomainElementModel model = DomainModelFactory.create(child)
                        .addReferences(createDomainResult.references)
                        .addChildren(createDomainResult.models);
                models.add(model);
                addedObjects.add(child);
            }
        }
        if (collectionType != null) {
            relativePath.pop();
        }

        // The added children's own tags count here, as does any matching descendant further down.
        // With an empty filter, intersects is always false, so this is false too.
        boolean fulfilsTagsFilter = descendantFulfilsFilter
                || addedObjects.stream().anyMatch(o -> intersects(o.getTagsName(), tagsFilterName));
        return new CreateDomainResult(models, references, fulfilsTagsFilter);
    }

    /**
     * Null tags count as no match, and an empty filter never matches.
     */
    private boolean intersects(List<String> elemTagsName, Set<String> filter) {
        return elemTagsName != null && elemTagsName.stream().anyMatch(filter::contains);
    }

    /**
     * Adds one reference for each matching children type of the parent's collection. A child
     * listed under several matching type codes therefore yields several references, each keyed by
     * that type code.
     */
    private Collection<DomainElementRefModel> getReferencesFromChild(DomainObjectImpl parent, DomainObjectImpl child) {
        Collection<DomainElementRefModel> references = new ArrayList<>();

        for (DomainObjectType childrenType : parent.getTypeCollection().getChildrenTypes()) {
            if (isSameType(child, childrenType) && parent.isReferenceInCollection(childrenType.getCode(), child.getId())) {
                references.add(new DomainElementRefModel(
                        childrenType.getCode(),
                        child.getTypeCode(),
                        child.getCode(),
                        child.getPath(),
                        child.getTagsName()
                ));
            }
        }
        return references;
    }

    /**
     * Pushes the parent's code for the duration of the fetch so other-version models get a path
     * ending in it; both exits pop it again.
     */
    private void processOtherVersions(DomainObjectImpl parent,
                                      Collection<DomainElementModel> otherVersionsForPath,
                                      DomainObjectImpl child,
                                      Map<String, Integer> mapOfRegionCodeAndActiveVersion,
                                      Set<ProcessedCollection> processedCollections,
                                      RelativePathPreparer relativePath) {
        relativePath.add(parent.getCode());
        DomainObjectTypeImpl collection = (DomainObjectTypeImpl) child.getCollection();
        // A region and collection pair already handled skips the fetch, so siblings in the same
        // collection and region cost only one fetch.
        if (wasCollectionAlreadyProcessed(processedCollections, collection, child)) {
            relativePath.pop();
            return;
        }

        // The query is keyed by the collection id, region code and parent id of the child rather
        // than by the child's own id.
        List<DomainElementModel> parentDomainElements = buildChildOtherVersions(collection.getId(),
                mapOfRegionCodeAndActiveVersion, processedCollections, child.getRegion().getRegionCode(),
                child.getParentId(), relativePath);
        if (!parentDomainElements.isEmpty()) {
            otherVersionsForPath.addAll(parentDomainElements);
        }
        relativePath.pop();
    }

    private boolean wasCollectionAlreadyProcessed(Set<ProcessedCollection> processedCollectionsIds,
                                                  DomainObjectTypeImpl collection,
                                                  DomainObjectImpl child) {
        return processedCollectionsIds.contains(new ProcessedCollection(child.getRegion().getRegionCode(), collection.getId()));
    }

    /**
     * Turns each fetched version of the collection into a model and descends through each
     * element's children, grouped by collection. The relative path is not extended during this
     * descent, so nested models receive the same path as their top-level ancestor.
     */
    private List<DomainElementModel> buildChildOtherVersions(Integer collectionId,
                                                             Map<String, Integer> mapOfRegionCodeAndActiveVersion,
                                                             Set<ProcessedCollection> processedCollections,
                                                             String regionCode,
                                                             Integer parentId, RelativePathPreparer relativePath) {
        List<DomainElementDto> allVersions = fetchDomainElementsBasedOn(collectionId, regionCode, parentId, mapOfRegionCodeAndActiveVersion);
        List<DomainElementModel> result = new ArrayList<>();

        for (DomainElementDto elementDto : allVersions) {
            DomainElementModel domainElementModel = DomainModelFactory.create(elementDto, relativePath);

            List<DomainElementDto> children = domainElementService.findAllChildElements(elementDto.getId());
            if (!children.isEmpty()) {
                // Children are fetched by element id regardless of collection, then grouped so
                // that each child collection is fetched once with its region code.
                Map<Integer, String> collectionsIdsAndRegionCodes = groupByCollectionIdsForRegionCodes(children, relativePath);
                for (Map.Entry<Integer, String> entry : collectionsIdsAndRegionCodes.entrySet()) {
                    List<DomainElementModel> domainElementModels = buildChildOtherVersions(entry.getKey(),
                            mapOfRegionCodeAndActiveVersion, processedCollections, entry.getValue(),
                            elementDto.getId(), relativePath);
                    domainElementModel.addChildren(domainElementModels);
                }

                // Nested collections are marked only after their recursion, and the current
                // collection once per element. When the fetch returns no elements nothing is
                // marked, so the same collection is fetched again the next time it is met.
                collectionsIdsAndRegionCodes.forEach((k, v) -> processedCollections.add(new ProcessedCollection(v, k)));
            }

            result.add(domainElementModel);
            processedCollections.add(new ProcessedCollection(regionCode, collectionId));
        }

        return result;
    }

    /**
     * On duplicate collection ids the first child's region code wins; children in collection 7
     * from regions "A" and then "B" give 7 mapped to "A".
     */
    private Map<Integer, String> groupByCollectionIdsForRegionCodes(List<DomainElementDto> children, RelativePathPreparer relativePath) {
        return children.stream()
                .map(domainElement -> DomainModelFactory.create(domainElement, relativePath))
                .collect(Collectors.toMap(DomainElementModel::getCollectionId, DomainElementModel::getRegionCode, (oldKey, newKey) -> oldKey));
    }

    /**
     * A region object with a blank code counts as no region, so no other versions are fetched for
     * that child.
     */
    private boolean containsRegion(DomainObjectImpl child) {
        return child.getRegion() != null && StringUtils.isNotBlank(child.getRegion().getRegionCode());
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the enclosing service. The
     * generated class is final, with private final fields and getters.
     */
    @Value
    final class CreateDomainResult {
        Collection<DomainElementModel> models;
        Collection<DomainElementRefModel> references;
        boolean fulfilsTagsFilter;
    }

    /**
     * Root path handed to the cache so the whole domain tree is loaded rather than a subtree.
     */
    private static final String DOMAIN_ROOT_PATH = "/";
}
