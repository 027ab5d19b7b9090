/*
 * Holds one domain element for the snapshot. Its identity and collection fields are fixed at
 * construction, while the path, region and version codes are set afterwards. Attributes,
 * references and children are appended as they are gathered, and the children form a tree of the
 * same type. Equality, hash code and string form cover every field and recurse into the children.
 */
package io.oblevik.core.snapshot.model;

import io.oblevik.runtime.core.datasource.snapshot.domain.DomainAttributeModel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One exported domain element with its attributes, references and children.
 */
@Getter
@ToString
@EqualsAndHashCode
public class DomainElementModel {

    private final String code;
    private final String name;
    private final String description;
    private final Integer collectionId;
    private final String collectionCode;
    private final String collectionTypeCode;
    private final Integer parentId;
    private final List<String> tagsName;
    /**
     * Set later through the add methods, which overwrite rather than accumulate; the field stays
     * null until its method is called.
     */
    private String relativePath;
    private String regionCode;
    private String versionCode;
    /**
     * Stays null until the first attribute is added, so an element without attributes exposes null
     * rather than an empty list; localAttr behaves the same way.
     */
    private List<DomainAttributeModel> attr;
    private List<DomainAttributeModel> localAttr;
    /**
     * Always non-null, unlike attr and localAttr, and the getters return the live collections.
     * Because the hash code changes as content is added, an element kept in a hash set must not be
     * changed afterwards.
     */
    private final Collection<DomainElementRefModel> references = new ArrayList<>();
    private final Collection<DomainElementModel> children = new ArrayList<>();

    public DomainElementModel(String code, String name, String description, Integer collectionId, String collectionCode,
                              String collectionTypeCode, Integer parentId, List<String> tagsName) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.collectionId = collectionId;
        this.collectionCode = collectionCode;
        this.collectionTypeCode = collectionTypeCode;
        this.parentId = parentId;
        this.tagsName = tagsName;
    }

    public void addRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public void addRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public void addVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void addAttribute(DomainAttributeModel attribute) {
        if (attr == null) {
            attr = new ArrayList<>();
        }
        attr.add(attribute);
    }

    public void addLocalAttribute(DomainAttributeModel attribute) {
        if (localAttr == null) {
            localAttr = new ArrayList<>();
        }
        localAttr.add(attribute);
    }

    public void addReference(DomainElementRefModel reference) {
        references.add(reference);
    }

    /**
     * Returns this so calls can be chained, for example a new element followed by addReferences
     * and then addChildren.
     */
    public DomainElementModel addReferences(Collection<DomainElementRefModel> references) {
        this.references.addAll(references);
        return this;
    }

    public DomainElementModel addChildren(Collection<DomainElementModel> children) {
        this.children.addAll(children);
        return this;
    }
}
