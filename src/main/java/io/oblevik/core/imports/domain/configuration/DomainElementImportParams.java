/*
 * Holds the per-level state for importing a tree of domain elements. It keeps the existing
 * elements under one parent, keyed by XML path, code and collection, and resolves collection paths
 * from the root type through allCollections. setElements fills the map, removeElement drops each
 * entry an imported element matches, and what remains comes back from getElementsToDelete.
 * getParametersForChild builds the next level, which shares attribute, collection and product data
 * but starts with an empty element map and takes the collection path last set by getCollection. So
 * getCollection must run for an element before getParametersForChild.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.domain.objects.TypeNature;
import io.oblevik.core.imports.domain.xml.CollectionPathBuilder;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.Nullable;

@NoArgsConstructor
class DomainElementImportParams {
    @Setter
    private String xmlParentPath;
    /**
     * Collection path of the ancestors, empty at the root level; the first getCollection overload
     * appends one segment to it.
     */
    private String collectionParentPath;
    private Map<String, DomainTypeAttributeDto> typeAttributes;
    /**
     * Existing elements of this level keyed by xmlParentPath + code + "-" + collectionCode; each
     * holder groups the region variants of one element.
     */
    private Map<String, ElementHolder> elements = new HashMap<>();
    /**
     * Written by the first getCollection overload and read by the private constructor as the child
     * level's collectionParentPath.
     */
    private String childCollectionParentPath;
    /**
     * Collection type last resolved by the first getCollection overload; null in a new level until
     * that call, and getTypeAttribute builds its key from it.
     */
    private Integer typeId;
    @Getter
    private boolean deleteUnused;
    @Getter
    private boolean oneProduct;
    /**
     * Keys "collectionCode-collectionTypeCode" of collections whose type nature is PRODUCT; child
     * levels receive this same set instance.
     */
    private Set<String> productCollections = new HashSet<>();
    /**
     * Identifier recorded by setProductPath; a child level gets the value current when
     * getParametersForChild is called.
     */
    private String productPath;

    private DomainTypeDto rootType;
    private Collection<DomainTypeCollectionDto> allCollections;

    DomainElementImportParams(List<DomainTypeCollectionDto> allCollections,
                              Map<String, DomainTypeAttributeDto> typeAttributes,
                              List<DomainTypeDto> types,
                              String xmlParentPath,
                              String collectionParentPath,
                              boolean deleteUnused,
                              Boolean oneProduct) {
        this.allCollections = allCollections;
        this.typeAttributes = typeAttributes;
        this.xmlParentPath = xmlParentPath;
        this.collectionParentPath = collectionParentPath;
        this.deleteUnused = deleteUnused;
        // A null oneProduct counts as false.
        this.oneProduct = oneProduct != null && oneProduct;
        // orElseThrow makes construction fail with NoSuchElementException when no type is marked
        // as root.
        rootType = findRoot(types);
        getProductCollection();
    }

    /**
     * Child level: xmlParentPath is the parent element's identifier, elements starts empty, and
     * typeId stays null until getCollection runs here.
     */
    private DomainElementImportParams(String xmlParentPath, DomainElementImportParams previous) {
        this.xmlParentPath = xmlParentPath;
        typeAttributes = previous.typeAttributes;
        collectionParentPath = previous.childCollectionParentPath;
        deleteUnused = previous.deleteUnused;
        oneProduct = previous.oneProduct;
        productCollections = previous.productCollections;
        productPath = previous.productPath;
        allCollections = previous.allCollections;
        rootType = previous.rootType;
    }

    private void getProductCollection() {
        // At the root the set is always empty here because the field starts as a new set.
        if (productCollections.isEmpty()) {
            List<String> productCodes = allCollections.stream()
                    .filter(coll -> (TypeNature.PRODUCT == coll.getCollectionType().getTypeNature()))
                    .map(coll -> coll.getCode() + "-" + coll.getCollectionType().getCode())
                    .toList();
            productCollections.addAll(productCodes);
        }
    }

    public void setElements(Collection<DomainElementDto> elements) {
        // Clearing first means the map holds only the elements passed in the latest call.
        this.elements.clear();
        for (DomainElementDto element : elements) {
            putElement(xmlParentPath, this.elements, element);
        }
    }

    private String getElementIdentifier(String xmlParentPath, String elementCode, String collectionCode) {
        // There is no separator between parent path and code: at the root "/" + "A" + "-" + "c"
        // gives "/A-c", and a child "B" in "d" under it gives "/A-cB-d".
        return xmlParentPath + elementCode + "-" + collectionCode;
    }

    private void putElement(String parentPath, Map<String, ElementHolder> elements, DomainElementDto element) {
        String elementIdentifier = getElementIdentifier(parentPath, element);
        // Variants of one element from different regions share an identifier and so land in one
        // holder.
        ElementHolder elementHolder = elements.computeIfAbsent(elementIdentifier, dummy -> new ElementHolder());
        elementHolder.put(element);
    }

    private String getElementIdentifier(String parentPath, DomainElementDto element) {
        return getElementIdentifier(parentPath, element.getCode(), element.getCollectionCode());
    }

    public Collection<DomainElementDto> getElement(String code, String collectionCode) {
        String elementIdentifier = getElementIdentifier(xmlParentPath, code, collectionCode);
        // Returns a new list, empty when nothing is stored under the identifier.
        return elements.getOrDefault(elementIdentifier, new ElementHolder()).getAllElements();
    }

    void removeElement(String code, String collectionCode) {
        removeElement(code, collectionCode, null);
    }

    /**
     * A null or empty versionNumber removes the variant stored without a region number.
     */
    void removeElement(String code, String collectionCode, String versionNumber) {
        String elementIdentifier = getElementIdentifier(xmlParentPath, code, collectionCode);
        if (elements.containsKey(elementIdentifier)) {
            removeElementThatMatchesGivenVersion(elementIdentifier, versionNumber);
        }
    }

    private void removeElementThatMatchesGivenVersion(String elementIdentifier, String versionNumber) {
        ElementHolder elementHolder = elements.get(elementIdentifier);
        elementHolder.remove(versionNumber);
        // The holder is dropped once empty so removeElement's containsKey check sees no leftover
        // entry.
        if (elements.get(elementIdentifier).isEmpty()) {
            elements.remove(elementIdentifier);
        }
    }

    public DomainTypeCollectionDto getCollection(String collectionCode, String collectionTypeCode) {
        // Besides returning the collection, this sets childCollectionParentPath and, when found,
        // typeId; both are read later for the child level and attribute lookup.
        childCollectionParentPath = collectionParentPath
                + CollectionPathBuilder.getCollectionPath(collectionCode, collectionTypeCode);
        DomainTypeCollectionDto collection = findCollectionByPath(childCollectionParentPath);
        if (collection != null) {
            typeId = collection.getCollectionTypeId();
        }
        return collection;
    }

    public DomainTypeCollectionDto getCollection(String parentCollectionCode,
                                                 String parentCollectionTypeCode,
                                                 String collectionCode,
                                                 String collectionTypeCode) {
        // Resolves a grandchild collection without touching childCollectionParentPath or typeId.
        String collectionPath = collectionParentPath
                + CollectionPathBuilder.getCollectionPath(parentCollectionCode, parentCollectionTypeCode)
                + CollectionPathBuilder.getCollectionPath(collectionCode, collectionTypeCode);
        return findCollectionByPath(collectionPath);
    }

    private DomainTypeCollectionDto findCollectionByPath(String path) {
        DomainTypeCollectionDto collection = null;
        Integer currentTypeId = rootType.getId();
        // The first character is dropped and the rest split on "/"; each token must equal
        // code[typeCode] of a collection owned by the current type, so "/items[Item]/parts[Part]"
        // steps from the root type to items, then to parts under items' collection type.
        for (String token : path.substring(1).split("/")) {
            collection = findRelativeCollection(currentTypeId, token);
            if (collection == null) {
                throw new IllegalStateException("Cannot find collection by path: " + path);
            }
            currentTypeId = collection.getCollectionTypeId();
        }
        return collection;
    }

    /**
     * When several collections of the type share a token, the first one in allCollections wins.
     */
    private DomainTypeCollectionDto findRelativeCollection(int typeId, String token) {
        return allCollections.stream()
                .filter(coll -> typeId == coll.getTypeId() && getCollectionToken(coll).equals(token))
                .findFirst()
                .orElse(null);
    }

    private String getCollectionToken(DomainTypeCollectionDto coll) {
        return coll.getCode() + "[" + coll.getTypeCode() + "]";
    }

    private DomainTypeDto findRoot(List<DomainTypeDto> types) {
        return types.stream()
                .filter(DomainTypeDto::isRootType)
                .findFirst()
                .orElseThrow();
    }

    DomainElementImportParams getParametersForChild(String code, String collectionCode) {
        return new DomainElementImportParams(getElementIdentifier(xmlParentPath, code, collectionCode), this);
    }

    @Nullable
    public DomainTypeAttributeDto getTypeAttribute(String attributeCode) {
        // Lookup key is "typeId-attributeCode"; a null result means the type has no such
        // attribute.
        return typeAttributes.get(typeId + "-" + attributeCode);
    }

    /**
     * Holds every existing variant at this level that no imported element removed.
     */
    List<DomainElementDto> getElementsToDelete() {
        if (elements.isEmpty()) {
            return new ArrayList<>();
        }
        return elements.values()
                .stream()
                .flatMap(holder -> holder.getAllElements().stream())
                .collect(Collectors.toList());
    }

    void setProductPath(DomainElementDto element) {
        // Only in single-product mode, and only for an element whose collection code and type code
        // form a product collection key.
        if (oneProduct
                && productCollections.contains(element.getCollectionCode() + "-" + element.getCollectionTypeCode())) {
            productPath = getElementIdentifier(xmlParentPath, element.getCode(), element.getCollectionCode());
        }
    }

    /**
     * Returns false until a product path is recorded; after that it is true for the product
     * element itself at this level and for every element of a level whose path begins with the
     * product path.
     */
    boolean isChildOfImportedProduct(DomainElementDto elementToDelete) {
        if (productPath == null) {
            return false;
        }
        // The product itself matches by its full identifier, and its children by their parent path,
        // so a sibling whose collection code only begins with the product's does not match.
        return getElementIdentifier(xmlParentPath, elementToDelete.getCode(), elementToDelete.getCollectionCode())
                .equals(productPath)
                || xmlParentPath.startsWith(productPath);
    }

    /**
     * Collects every remaining variant, across all regions, whose code and collection code equal
     * the XML element's.
     */
    List<DomainElementDto> getElementsFromOtherRegions(DomainElement xmlElement) {
        return elements.values()
                .stream()
                .flatMap(holder -> holder.getAllElements().stream())
                .filter(domainElementDto -> domainElementDto.getCode().equals(xmlElement.getCode())
                        && domainElementDto.getCollectionCode().equals(xmlElement.getCollectionCode()))
                .collect(Collectors.toList());
    }

    @EqualsAndHashCode
    private static class ElementHolder {
        /**
         * Map key for the variant that has no region number.
         */
        private static final String GLOBAL_IDENTIFIER = "global_identifier";
        private final Map<String, DomainElementDto> versionToElementMapping = new HashMap<>();

        void put(DomainElementDto element) {
            // One variant per region: a second element with the same region number replaces the
            // first.
            if (Objects.isNull(element.getRegionNumber())) {
                versionToElementMapping.put(GLOBAL_IDENTIFIER, element);
            } else {
                versionToElementMapping.put(element.getRegionNumber(), element);
            }
        }

        Collection<DomainElementDto> getAllElements() {
            return new ArrayList<>(versionToElementMapping.values());
        }

        boolean isEmpty() {
            return versionToElementMapping.isEmpty();
        }

        void remove(String versionNumber) {
            // StringUtils.isEmpty treats null and "" alike, so either removes the global variant.
            versionToElementMapping.remove(StringUtils.isEmpty(versionNumber) ? GLOBAL_IDENTIFIER : versionNumber);
        }
    }
}
