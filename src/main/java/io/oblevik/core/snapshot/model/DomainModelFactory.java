/*
 * Converts imported domain type definitions into DomainTypeModel trees. It also converts domain
 * elements, given either as API DTOs or as runtime DomainObjectImpl objects, into
 * DomainElementModel instances. Each element create builds the model through its constructor, then
 * fills it with mutating helpers in a fixed order: region and version, attributes, local
 * attributes and, for DTOs only, references. The overloads taking a RelativePathPreparer first
 * store the joined relative path. The class holds no state, so calls are independent.
 */
package io.oblevik.core.snapshot.model;

import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypeAttribute;
import io.oblevik.core.imports.xml.domain.DomainTypeAttributes;
import io.oblevik.core.imports.xml.domain.DomainTypeCollection;
import io.oblevik.core.imports.xml.domain.DomainTypeCollections;
import io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementExtraAttrDto;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;
import io.oblevik.core.snapshot.job.exp.domain.impl.DomainConfigExportServiceImpl;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainAttributeModel;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainObjectTypeImpl;
import io.oblevik.runtime.model.RegionCached;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Factory which create domain configuration object and populate necessary fields
 *
 */

public class DomainModelFactory {


    /**
     * Separator between region code and version in a DTO's region string; String.split reads it as
     * a regex, where a slash has no special meaning.
     */
    private static final String SPLIT_CHAR_FOR_REGION_AND_VERSION = "/";
    private static final String SPLIT_REGION_ERROR_MSG = "Region number has wrong format: %s, it should be like [regionCode/version]";

    private DomainModelFactory() {
    }


    /**
     * Builds a type model from the name and root flag, then adds each collection type and
     * attribute type keyed by its code. Absent containers read as empty lists, so such a type
     * yields a model with only name and root flag.
     */
    public static DomainTypeModel create(DomainType domainType) {
        DomainTypeModel result = new DomainTypeModel(domainType.getName(), domainType.isRootType());
        for (final DomainTypeCollection collectionType : getTypeCollections(domainType.getTypeCollections())) {
            result.addCollection(collectionType.getCode(), create(collectionType));
        }

        for (final DomainTypeAttribute attributeType : getTypeAttributes(domainType.getTypeAttributes())) {
            result.addAttribute(attributeType.getCode(), create(attributeType));
        }

        return result;
    }

    /**
     * Same mapping as the overload without a path, except that the joined relative path is stored
     * before the region, attribute and reference steps run.
     */
    public static DomainElementModel create(DomainElementDto domainElement, DomainConfigExportServiceImpl.RelativePathPreparer relativePath) {
        final DomainElementModel result = new DomainElementModel(
                domainElement.getCode(),
                domainElement.getName(),
                domainElement.getDescription(),
                domainElement.getCollectionId(),
                domainElement.getCollectionCode(),
                domainElement.getCollectionTypeCode(),
                domainElement.getParentId(),
                domainElement.getTagsName()
        );
        result.addRelativePath(relativePath.join());
        buildRegionAndVersion(domainElement, result);
        buildAttributes(domainElement, result);
        buildLocalAttributes(domainElement, result);
        buildReferences(domainElement, result);
        return result;
    }

    /**
     * Passes the DTO's identity, collection and tag fields to the constructor, then adds region
     * and version, attributes, extra attributes as local attributes, and references.
     */
    public static DomainElementModel create(DomainElementDto domainElement) {
        final DomainElementModel result = new DomainElementModel(
                domainElement.getCode(),
                domainElement.getName(),
                domainElement.getDescription(),
                domainElement.getCollectionId(),
                domainElement.getCollectionCode(),
                domainElement.getCollectionTypeCode(),
                domainElement.getParentId(),
                domainElement.getTagsName()
        );

        buildRegionAndVersion(domainElement, result);
        buildAttributes(domainElement, result);
        buildLocalAttributes(domainElement, result);
        buildReferences(domainElement, result);
        return result;
    }

    /**
     * Adds one reference model per DTO reference, in list order. The collection code and code come
     * from the reference, but the collection type code is the owning element's; the path goes
     * through PathUtils.normalizePath first.
     */
    private static void buildReferences(DomainElementDto domainElement, DomainElementModel result) {
        for (final DomainReferenceDto reference : domainElement.getReferences()) {
            final String pathWithoutLastSlash = PathUtils.normalizePath(reference.getPath());
            result.addReference(
                    new DomainElementRefModel(
                            reference.getCollectionCode(),
                            domainElement.getCollectionTypeCode(),
                            reference.getCode(),
                            pathWithoutLastSlash,
                            reference.getTagsName())
            );
        }
    }

    /**
     * Runtime counterpart of the DTO overload: the collection id and code come from the element's
     * collection, and the model gets attributes and dynamic attributes but no references.
     */
    public static DomainElementModel create(DomainObjectImpl domainElement, DomainConfigExportServiceImpl.RelativePathPreparer relativePath) {
        // The collection must be a DomainObjectTypeImpl, or this cast throws ClassCastException.
        final DomainObjectTypeImpl collection = (DomainObjectTypeImpl) domainElement.getCollection();
        final DomainElementModel result = new DomainElementModel(
                domainElement.getCode(),
                domainElement.getName(),
                domainElement.getDescription(),
                collection.getId(),
                collection.getCode(),
                domainElement.getCollectionType(),
                domainElement.getParentId(),
                domainElement.getTagsName()
        );
        result.addRelativePath(relativePath.join());
        buildRegionAndVersion(domainElement, result);
        buildAttributes(domainElement, result);
        buildLocalAttributes(domainElement, result);
        return result;
    }

    public static DomainElementModel create(DomainObjectImpl domainElement) {
        final DomainObjectTypeImpl collection = (DomainObjectTypeImpl) domainElement.getCollection();
        final DomainElementModel result = new DomainElementModel(
                domainElement.getCode(),
                domainElement.getName(),
                domainElement.getDescription(),
                collection.getId(),
                collection.getCode(),
                domainElement.getCollectionType(),
                domainElement.getParentId(),
                domainElement.getTagsName()
        );
        buildRegionAndVersion(domainElement, result);
        buildAttributes(domainElement, result);
        buildLocalAttributes(domainElement, result);
        return result;
    }

    /**
     * Copies each dynamic attribute into the local attributes, storing the raw type as its enum
     * constant name and the raw value unchanged.
     */
    private static void buildLocalAttributes(DomainObjectImpl domainElement, DomainElementModel result) {
        for (DomainAttribute localAttr : domainElement.getDynamicAttributes()) {
            result.addLocalAttribute(new DomainAttributeModel(
                    localAttr.getCode(),
                    localAttr.getName(),
                    localAttr.getDescription(),
                    localAttr.getType(),
                    localAttr.getRawType().name(),
                    localAttr.getRawValue()
            ));
        }
    }

    /**
     * Regular attributes use the same field mapping as the dynamic ones above.
     */
    private static void buildAttributes(DomainObjectImpl domainElement, DomainElementModel result) {
        for (DomainAttribute attr : domainElement.getAttributes()) {
            result.addAttribute(
                    new DomainAttributeModel(
                            attr.getCode(),
                            attr.getName(),
                            attr.getDescription(),
                            attr.getType(),
                            attr.getRawType().name(),
                            attr.getRawValue()
                    )
            );
        }
    }

    /**
     * A runtime element without a region leaves region and version code unset.
     */
    private static void buildRegionAndVersion(DomainObjectImpl domainElement, DomainElementModel result) {
        final RegionCached regionCached = domainElement.getRegion();
        if (regionCached != null) {
            result.addRegionCode(regionCached.getRegionCode());
            result.addVersionCode(regionCached.getVersionNumber());
        }
    }

    /**
     * For "R1/3" the split gives ["R1", "3"], so region R1 and version 3 are stored; a null or
     * blank string sets nothing. "R1", "R1/3/4" and "R1/" throw IllegalArgumentException (split
     * drops the trailing empty part of "R1/"), while "/3" passes with an empty region code.
     */
    private static void buildRegionAndVersion(DomainElementDto domainElement, DomainElementModel result) {
        String regionNumber = domainElement.getRegionVersionInfo();
        if (StringUtils.isNotBlank(regionNumber)) {
            String[] split = regionNumber.split(SPLIT_CHAR_FOR_REGION_AND_VERSION);
            if (split.length != 2) {
                throw new IllegalArgumentException(String.format(SPLIT_REGION_ERROR_MSG, regionNumber));
            }
            result.addRegionCode(split[0]);
            result.addVersionCode(split[1]);
        }
    }

    /**
     * DTO attributes carry no separate type, so null fills that slot; the reference type's enum
     * name and the reference name take the raw type and raw value positions.
     */
    private static void buildAttributes(DomainElementDto domainElement, DomainElementModel result) {
        for (DomainElementAttributeDto attr : domainElement.getAttributes()) {
            result.addAttribute(
                    new DomainAttributeModel(
                            attr.getCode(),
                            attr.getName(),
                            attr.getDescription(),
                            null,
                            attr.getRefType().name(),
                            attr.getRefName()
                    )
            );
        }
    }

    /**
     * Extra attributes become local attributes, using the value type's enum name and the value
     * without its prefix.
     */
    private static void buildLocalAttributes(DomainElementDto domainElement, DomainElementModel result) {
        for (DomainElementExtraAttrDto localAttr : domainElement.getExtraAttributes()) {
            result.addLocalAttribute(new DomainAttributeModel(
                    localAttr.getCode(),
                    localAttr.getName(),
                    localAttr.getDescription(),
                    localAttr.getType(),
                    localAttr.getValueType().name(),
                    localAttr.getValueWithOutPrefix()
            ));
        }
    }

    /**
     * The order is unboxed with intValue, so it must be present.
     */
    private static DomainCollectionModel create(DomainTypeCollection collectionType) {
        return new DomainCollectionModel(
                collectionType.getName(),
                collectionType.isMultiple(),
                collectionType.isVisible(),
                collectionType.getOrder().intValue(),
                collectionType.getCollectionTypeCode()
        );
    }

    /**
     * Order and group order are unboxed and must be present, while a missing default reference
     * type passes on as null instead of calling value on it.
     */
    private static DomainAttributeTypeModel create(DomainTypeAttribute attributeType) {
        return new DomainAttributeTypeModel(
                attributeType.getAttributeType().value(),
                attributeType.getName(),
                attributeType.getOrder().intValue(),
                attributeType.getGroupOrder().intValue(),
                attributeType.getGroupName(),
                attributeType.getDefaultRefType() == null ? null : attributeType.getDefaultRefType().value(),
                attributeType.getDefaultRefName()
        );
    }

    /**
     * Turns an absent container into an empty list, so create can loop without a null check.
     */
    private static List<DomainTypeCollection> getTypeCollections(final DomainTypeCollections domainTypeCollections) {
        if (domainTypeCollections == null) {
            return Collections.emptyList();
        }

        return domainTypeCollections.getTypeCollection();
    }

    private static List<DomainTypeAttribute> getTypeAttributes(final DomainTypeAttributes domainTypeAttributes) {
        if (domainTypeAttributes == null) {
            return Collections.emptyList();
        }

        return domainTypeAttributes.getTypeAttribute();
    }

}
