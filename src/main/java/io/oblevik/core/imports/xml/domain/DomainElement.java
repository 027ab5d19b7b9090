/*
 * One node of the domain element tree as bound from XML. JAXB sets the fields directly, in the
 * order given by propOrder; nested elements recurse through children, whose list holds further
 * DomainElement objects. Each repeated section is a wrapper object holding a lazily created list,
 * so an absent wrapper (null) is distinguishable from a present but empty one.
 */
package io.oblevik.core.imports.xml.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of the domain tree. A null tags section keeps the stored tags; null attribute
 * sections mean "none".
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "domainElement", propOrder = {"code", "name", "description", "collectionCode", "collectionTypeCode",
        "regionCode", "versionNumber", "profile", "tags", "domainAttributes", "domainExtraAttrs", "references", "children"})
public class DomainElement {

    private String code;
    private String name;
    private String description;
    private String collectionCode;
    private String collectionTypeCode;
    private String regionCode;
    private String versionNumber;
    private String profile;
    // Null means the tags element was absent; a present but empty element gives a Tags object with
    // an empty list.
    private Tags tags;
    private DomainAttributes domainAttributes;
    private DomainExtraAttrs domainExtraAttrs;
    private References references;
    // Null when the element has no children element; the tree ends there.
    private ChildElement children;

    // Anonymous XML types (name ""): each exists only inside domainElement and has no named schema
    // type.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Tags {

        private List<String> tagName;

        /**
         * Same lazy pattern as the other wrappers: the list is created on first read and returned
         * live, so additions are kept.
         */
        public List<String> getTagName() {
            if (tagName == null) {
                tagName = new ArrayList<>();
            }
            return tagName;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class DomainAttributes {

        private List<DomainAttribute> domainAttribute;

        public List<DomainAttribute> getDomainAttribute() {
            if (domainAttribute == null) {
                domainAttribute = new ArrayList<>();
            }
            return domainAttribute;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class DomainExtraAttrs {

        private List<DomainExtraAttribute> domainExtraAttr;

        public List<DomainExtraAttribute> getDomainExtraAttr() {
            if (domainExtraAttr == null) {
                domainExtraAttr = new ArrayList<>();
            }
            return domainExtraAttr;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class References {

        private List<Reference> reference;

        public List<Reference> getReference() {
            if (reference == null) {
                reference = new ArrayList<>();
            }
            return reference;
        }
    }
}
