/*
 * Builds a domain object tree from flat lists: elements go into a map keyed by id, then types,
 * attributes and type attributes are attached to their element by object id. Callers must add the
 * elements before the add* enrichment calls, because those methods look each owner up in the map
 * and dereference the result. The tree is read from getRoot downward with getChildrenOf, which
 * also removes each child it returns from the map, so the map shrinks as the walk proceeds.
 */
package io.oblevik.core.mp.api.dto.domain.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DomainObjectTreeDto {

    private int rootId;

    /**
     * Maps element id to element; a second element with the same id replaces the first.
     */
    private Map<Integer, DomainObjectElementDto> flatObjectsTree = new HashMap<Integer, DomainObjectElementDto>();

    public DomainObjectTreeDto(int rootId) {
        this.rootId = rootId;
    }

    /**
     * Returns the ids in input order, including repeats, even when a later duplicate overwrote an
     * earlier map entry.
     */
    public List<Integer> addFlatObjectsTree(List<DomainObjectElementDto> objects) {
        List<Integer> ids = new ArrayList<>();
        for(DomainObjectElementDto object : objects) {
            this.flatObjectsTree.put(object.getId(), object);
            ids.add(object.getId());
        }
        return ids;
    }

    public void addFlatObjectTree(DomainObjectElementDto element) {
        this.flatObjectsTree.put(element.getId(), element);
    }

    public int getSize() {
        return this.flatObjectsTree.size();
    }

    /**
     * Returns the map's live key view, so it reflects later removals made by getChildrenOf.
     */
    public Set<Integer> getObjectIds() {
        return this.flatObjectsTree.keySet();
    }

    public void addTypes(List<DomainObjectElementTypeDto> types) {
        for(DomainObjectElementTypeDto type : types) {
            // A type whose objectId has no element, or has a null objectId, makes get return null
            // and this call throws NullPointerException.
            this.flatObjectsTree.get(type.getObjectId()).setType(type);
        }
    }

    public void addAttributes(List<DomainObjectElementAttributeDto> attributes) {
        for(DomainObjectElementAttributeDto attr : attributes) {
            this.flatObjectsTree.get(attr.getDomainObjectId()).addAttribute(attr);
        }
    }

    public void addTypeAttributes(List<DomainObjectElementTypeAttributeDto> attributes) {
        for(DomainObjectElementTypeAttributeDto attr : attributes) {
            this.flatObjectsTree.get(attr.getObjectId()).addTypeAttribute(attr);
        }
    }

    public DomainObjectElementDto getRoot() {
        return this.flatObjectsTree.get(this.rootId);
    }

    /**
     * Consumes matches: with entries {1 root, 2 parent 1, 3 parent 1}, getChildrenOf(1) returns
     * elements 2 and 3 and leaves only {1}, so a second call with the same id returns an empty
     * list.
     */
    public List<DomainObjectElementDto> getChildrenOf(int parentId) {
        List<DomainObjectElementDto> children = new ArrayList<>();
        List<Integer> used = new ArrayList<>();

        for(Map.Entry<Integer, DomainObjectElementDto> element : this.flatObjectsTree.entrySet()) {
            // Comparing from the boxed argument means a null parentId simply fails to match.
            if(Integer.valueOf(parentId).equals(element.getValue().getParentId())) {
                children.add(element.getValue());
                used.add(element.getKey());
            }
        }
        // Removal happens after the loop because removing keys while iterating entrySet would
        // throw ConcurrentModificationException.
        this.flatObjectsTree.keySet().removeAll(used);
        return children;
    }

}
