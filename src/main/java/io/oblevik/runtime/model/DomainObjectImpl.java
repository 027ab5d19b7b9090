/*
 * Holds one node of a loaded domain tree: its identity, path, collection, region, tags, children
 * and attributes. The children list mixes the node's own children with referenced elements that
 * live elsewhere. isInCollection decides membership in a collection: by parent id and collection
 * code for own children, and by referenceIds for references. Attribute lookup prefers local
 * (dynamic) attributes over type-defined ones. The add methods mutate the lists and set each
 * attribute's back-link, and lookups are linear scans over those lists.
 */
package io.oblevik.runtime.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;

/**
 * A node of a domain tree. Children sit in typed collections; a child may also appear in a
 * collection only as a reference to an element that lives elsewhere in the tree. Type-defined
 * attributes are in {@link #getAttributes()}, local ones in {@link #getDynamicAttributes()}.
 */
@Getter
public class DomainObjectImpl implements DomainObject {

    private final Integer id;
    private final Integer parentId;
    private final String code;
    private final String name;
    private final String description;
    private final String path;
    /**
     * Null only for the root, which is what isRoot tests.
     */
    private final DomainObjectType collection;
    private final DomainObjectType typeCollection;
    private final String typeCode;
    private final RegionCached region;
    /**
     * Null when the loader found no tags for the element.
     */
    private final List<String> tagsName;
    private final List<DomainObjectImpl> children = new ArrayList<>();
    private final List<DomainAttribute> attributes = new ArrayList<>();
    private final List<DomainAttribute> dynamicAttributes = new ArrayList<>();
    /**
     * For each collection code, the ids of elements shown here only by reference. Being a set, it
     * records a repeated reference once, though children then holds it twice.
     */
    private final Map<String, Set<Integer>> referenceIds = new LinkedHashMap<>();

    /**
     * @param collection     the collection the object sits in (null for the root)
     * @param typeCollection the collection whose children types are the collections of this
     *                       object's type (the object's own collection, or the root pseudo
     *                       collection for the root)
     */
    public DomainObjectImpl(Integer id, Integer parentId, String code, String name, String description, String path,
                            DomainObjectType collection, DomainObjectType typeCollection, String typeCode,
                            RegionCached region, List<String> tagsName) {
        this.id = id;
        this.parentId = parentId;
        this.code = code;
        this.name = name;
        this.description = description;
        this.path = path;
        this.collection = collection;
        this.typeCollection = typeCollection;
        this.typeCode = typeCode;
        this.region = region;
        this.tagsName = tagsName;
    }

    public void addChild(DomainObjectImpl child) {
        children.add(child);
    }

    /**
     * Shows an element of another place of the tree in this object's collection.
     */
    public void addReference(String collectionCode, DomainObjectImpl referenced) {
        referenceIds.computeIfAbsent(collectionCode, k -> new HashSet<>()).add(referenced.getId());
        // References share the children list, so getChildren and getChild see them next to own
        // children.
        children.add(referenced);
    }

    public void addAttribute(DomainAttribute attribute) {
        // The back-link gives the attribute's getPath its prefix from this object's path.
        attribute.setDomainObject(this);
        attributes.add(attribute);
    }

    public void addDynamicAttribute(DomainAttribute attribute) {
        attribute.setDomainObject(this);
        dynamicAttributes.add(attribute);
    }

    public boolean isRoot() {
        return collection == null;
    }

    public String getCollectionType() {
        return collection != null ? collection.getCollectionType() : null;
    }

    public String getCollectionCodeOrNull() {
        return collection != null ? collection.getCode() : null;
    }

    public boolean isReferenceInCollection(String collectionCode, Integer elementId) {
        Set<Integer> ids = referenceIds.get(collectionCode);
        return ids != null && ids.contains(elementId);
    }

    @Override
    public boolean isLocalAttr(String attrCode) {
        // A null code matches nothing, since equals(null) is false.
        return find(dynamicAttributes, attrCode) != null;
    }

    @Override
    public DomainAttribute getAttribute(String attrCode) {
        DomainAttribute local = find(dynamicAttributes, attrCode);
        // If the type defines "rate" and the node also has a local "rate", the local one is
        // returned.
        return local != null ? local : find(attributes, attrCode);
    }

    @Override
    public List<DomainObject> getChildren(String collectionCode) {
        List<DomainObject> result = new ArrayList<>();
        for (DomainObjectImpl child : children) {
            if (isInCollection(child, collectionCode)) {
                result.add(child);
            }
        }
        // A new list is built on every call. Only the list is unmodifiable, not the objects in it.
        return Collections.unmodifiableList(result);
    }

    @Override
    public DomainObject getChild(String collectionCode, String childCode) {
        for (DomainObjectImpl child : children) {
            // The first match in insertion order is returned, whether it is an own child or a
            // reference.
            if (isInCollection(child, collectionCode) && Objects.equals(child.getCode(), childCode)) {
                return child;
            }
        }
        return null;
    }

    private boolean isInCollection(DomainObjectImpl child, String collectionCode) {
        // Under the root, whose id is null, children carry a null parent id, and
        // Objects.equals(null, null) matches them. A referenced element with another real parent
        // matches only through referenceIds.
        return (Objects.equals(child.getParentId(), id) && Objects.equals(child.getCollectionCodeOrNull(), collectionCode))
                || isReferenceInCollection(collectionCode, child.getId());
    }

    private static DomainAttribute find(List<DomainAttribute> list, String attrCode) {
        for (DomainAttribute attribute : list) {
            if (attribute.getCode().equals(attrCode)) {
                return attribute;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // The region part appears only for elements bound to a region version.
        return "DomainObject[" + path + ", id=" + id + (region != null ? ", region=" + region.getRegionCode()
                + "/" + region.getVersionNumber() : "") + "]";
    }
}
