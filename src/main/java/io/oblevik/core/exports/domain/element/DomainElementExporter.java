/*
 * Builds the XML export model of a profile's domain element tree. export asks
 * DomainElementService.findAllChildren for the top-level elements with a null parent, optionally
 * keeps one of them, and converts each. convert copies the element's own data, tags, attributes,
 * extra attributes and references, then recurses into the children returned by the same service
 * call with the element as parent. The list at every level is sorted with
 * CodeAndCollectionCodeComparator, so the output order does not follow the service's order. The
 * collection type code of each reference is looked up through DomainTypeCollectionDao.
 */
package io.oblevik.core.exports.domain.element;

import io.oblevik.core.dao.domain.DomainTypeCollectionDao;
import io.oblevik.core.imports.xml.domain.AttributeValueType;
import io.oblevik.core.imports.xml.domain.ChildElement;
import io.oblevik.core.imports.xml.domain.DomainAttribute;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainElements;
import io.oblevik.core.imports.xml.domain.DomainExtraAttribute;
import io.oblevik.core.imports.xml.domain.Reference;
import io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementExtraAttrDto;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;
import io.oblevik.core.mp.service.domain.CodeAndCollectionCodeComparator;
import io.oblevik.core.mp.service.domain.DomainElementService;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Element counterpart of DomainTypeExporter: the XML tree of a profile's domain elements with
 * their attributes, extra attributes, references, tags and region versions.
 */
@Component
@RequiredArgsConstructor
public class DomainElementExporter {

    private static final String PATH_SEPARATOR = "/";

    private final DomainElementService domainElementService;
    private final DomainTypeCollectionDao domainTypeCollectionDao;

    /**
     * A non-null productId keeps only that top-level element (a single product) and its subtree.
     */
    public DomainElements export(String profileCode, Integer productId, String currentProfileCode) {
        DomainElements result = new DomainElements();
        Collection<DomainElementDto> roots = domainElementService.findAllChildren(profileCode, null);
        for (DomainElementDto root : roots) {
            // With productId null every root is kept; otherwise Objects.equals keeps only the root
            // with that id, and a root with a null id never matches a non-null productId.
            if (productId == null || Objects.equals(root.getId(), productId)) {
                result.getDomainElement().add(convert(profileCode, root));
            }
        }
        // Sorting happens after all roots are converted, so the filter above does not depend on
        // the order the service returns.
        result.getDomainElement().sort(new CodeAndCollectionCodeComparator());
        return result;
    }

    private DomainElement convert(String profileCode, DomainElementDto dto) {
        DomainElement xml = new DomainElement();
        xml.setCode(dto.getCode());
        xml.setName(dto.getName());
        xml.setDescription(dto.getDescription());
        xml.setCollectionCode(dto.getCollectionCode());
        xml.setCollectionTypeCode(dto.getCollectionTypeCode());
        // Global elements get no region, version or profile. For regional ones a dto without its
        // own profile code falls back to the exported profile: exporting profile P writes P for
        // such an element.
        if (!dto.isGlobal()) {
            xml.setRegionCode(dto.getRegionCode());
            xml.setVersionNumber(dto.getRegionNumber());
            xml.setProfile(dto.getProfileCode() == null ? profileCode : dto.getProfileCode());
        }
        DomainElement.Tags tags = new DomainElement.Tags();
        tags.getTagName().addAll(dto.getTagsName());
        xml.setTags(tags);
        xml.setDomainAttributes(attributes(dto.getAttributes()));
        xml.setDomainExtraAttrs(extraAttributes(dto.getExtraAttributes()));
        xml.setReferences(references(dto));

        // Recursion is depth-first with one service call per element. The children node is left
        // out entirely when there are none, while tags, attributes, extra attributes and
        // references are always set, even when empty.
        Collection<DomainElementDto> children = domainElementService.findAllChildren(profileCode, dto);
        if (!children.isEmpty()) {
            ChildElement childElement = new ChildElement();
            children.forEach(child -> childElement.getChildElement().add(convert(profileCode, child)));
            childElement.getChildElement().sort(new CodeAndCollectionCodeComparator());
            xml.setChildren(childElement);
        }
        return xml;
    }

    private static DomainElement.DomainAttributes attributes(List<DomainElementAttributeDto> attributes) {
        DomainElement.DomainAttributes result = new DomainElement.DomainAttributes();
        for (DomainElementAttributeDto attribute : attributes) {
            // Attributes without a refName are not written to the export at all.
            if (attribute.getRefName() == null) {
                continue;
            }
            DomainAttribute xml = new DomainAttribute();
            xml.setAttributeCode(attribute.getCode());
            // The dto enum's constant name is passed to fromValue as the XML value; a null refType
            // stays null.
            xml.setRefType(attribute.getRefType() == null ? null : AttributeValueType.fromValue(attribute.getRefType().name()));
            xml.setRefName(attribute.getRefName());
            result.getDomainAttribute().add(xml);
        }
        return result;
    }

    private static DomainElement.DomainExtraAttrs extraAttributes(List<DomainElementExtraAttrDto> attributes) {
        DomainElement.DomainExtraAttrs result = new DomainElement.DomainExtraAttrs();
        for (DomainElementExtraAttrDto attribute : attributes) {
            DomainExtraAttribute xml = new DomainExtraAttribute();
            xml.setCode(attribute.getCode());
            xml.setName(attribute.getName());
            xml.setDescription(attribute.getDescription());
            xml.setAttrType(attribute.getType());
            xml.setRefType(attribute.getValueType() == null ? null : AttributeValueType.fromValue(attribute.getValueType().name()));
            xml.setAttrValue(attribute.getValueWithOutPrefix());
            result.getDomainExtraAttr().add(xml);
        }
        return result;
    }

    private DomainElement.References references(DomainElementDto dto) {
        DomainElement.References result = new DomainElement.References();
        for (DomainReferenceDto reference : dto.getReferences()) {
            Reference xml = new Reference();
            String path = reference.getPath();
            // Non-null paths are made to end with "/": "a/b" becomes "a/b/", "a/b/" is kept as is,
            // and null stays null.
            xml.setPath(path == null || path.endsWith(PATH_SEPARATOR) ? path : path + PATH_SEPARATOR);
            xml.setCollectionCode(reference.getCollectionCode());
            // One DAO lookup per reference; when no collection exists for the id, the collection
            // type code is written as null instead of failing the export.
            xml.setCollectionTypeCode(domainTypeCollectionDao.findById(reference.getCollectionId())
                    .map(collection -> collection.getCollectionType().getCode()).orElse(null));
            result.getReference().add(xml);
        }
        return result;
    }
}
