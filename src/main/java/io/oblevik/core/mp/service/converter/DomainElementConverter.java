/*
 * Converts domain elements between entities and DTOs. The two shorter toCompleteDto forms delegate
 * to the three-argument one, which copies basic fields first. It then adds region version,
 * collection and type data when present, converts every tag, and adds attributes or references
 * only when asked. toModel goes the other way, building a detached entity with stub profile and
 * type-attribute objects that carry only code or id. Tags are converted with the converter's own
 * TagConverter instance, and references with the shared mapper from MappersProvider.
 */
package io.oblevik.core.mp.service.converter;

import io.oblevik.core.domain.DomainProfile;
import io.oblevik.core.domain.mp.Tag;
import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.DomainElementAttribute;
import io.oblevik.core.domain.objects.DomainElementExtraAttr;
import io.oblevik.core.domain.objects.DomainReference;
import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.domain.objects.DomainTypeAttribute;
import io.oblevik.core.domain.objects.DomainTypeCollection;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mapper.MappersProvider;
import io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementExtraAttrDto;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Converts domain elements between entity and full DTO: basic fields, collection and type,
 * region version ("region/version" info), tags, optionally attributes with extra attributes, and
 * optionally references. Needs the lazy associations to be loadable (inside a transaction).
 */
@Component
public class DomainElementConverter {

    /**
     * Joins region code and version number, so region "EU" with number 2 gives "EU/2".
     */
    private static final String REGION_VERSION_SEPARATOR = "/";

    /**
     * Created by this class rather than injected, so it does not depend on the Spring context.
     */
    private final TagConverter tagConverter = new TagConverter();

    /** With attributes, without references. */
    public DomainElementDto toCompleteDto(DomainElement element) {
        return toCompleteDto(element, true, false);
    }

    public DomainElementDto toCompleteDto(DomainElement element, boolean withAttributes) {
        return toCompleteDto(element, withAttributes, false);
    }

    public DomainElementDto toCompleteDto(DomainElement element, boolean withAttributes, boolean withReferences) {
        // A missing region version or region leaves the region code null in the DTO.
        RegionVersion rv = element.getRegionVersion();
        String regionCode = rv != null && rv.getRegion() != null ? rv.getRegion().getCode() : null;
        DomainElementDto dto = new DomainElementDto(element.getId(), element.getCode(), element.getName(),
                element.getDescription(), element.isHead(), rv != null ? rv.getId() : null, regionCode);
        // Profile and parent are both optional; their code or id stays null when they are absent.
        dto.setProfileCode(element.getProfile() != null ? element.getProfile().getCode() : null);
        dto.setParentId(element.getParent() != null ? element.getParent().getId() : null);
        dto.setSessionId(element.getWorkSessionId());
        dto.setCopyFromId(element.getCopyFromId());
        // Region number, version info and the edition-disable flag are set only when a region
        // version exists.
        if (rv != null) {
            dto.setRegionNumber(rv.getNumber());
            dto.setRegionVersionInfo(regionCode + REGION_VERSION_SEPARATOR + rv.getNumber());
            dto.setEditionDisable(rv.isEditionDisable());
        }
        DomainTypeCollection collection = element.getCollection();
        // Collection fields stay unset without a collection, and type fields stay unset without a
        // collection type.
        if (collection != null) {
            dto.setCollectionId(collection.getId());
            dto.setCollectionCode(collection.getCode());
            dto.setMultiCollection(collection.isMultiple());
            DomainType type = collection.getCollectionType();
            if (type != null) {
                dto.setCollectionTypeCode(type.getCode());
                dto.setTypeNature(type.getTypeNature());
            }
        }
        // Tags are converted whatever the flags are.
        for (Tag tag : element.getCategories()) {
            dto.addTag(tagConverter.toDto(tag));
        }
        if (withAttributes) {
            // filled through the getters, so the DTO does not count as modified
            dto.getAttributes().addAll(toAttributeDtos(element.getAttributes()));
            // Extra attributes are included only together with the attributes.
            for (DomainElementExtraAttr extra : element.getExtraAttributes()) {
                dto.getExtraAttributes().add(new DomainElementExtraAttrDto(extra.getId(), extra.getCode(),
                        extra.getName(), extra.getDescription(), extra.getAttrType(), extra.getRefType(),
                        extra.getAttrValue()));
            }
        }
        // Without the flag, setReferences is not called and the DTO keeps its own default.
        if (withReferences) {
            List<DomainReferenceDto> references = new ArrayList<>();
            for (DomainReference reference : element.getReferences()) {
                references.add(MappersProvider.DOMAIN_REFERENCE_MAPPER.toDto(reference));
            }
            dto.setReferences(references);
        }
        return dto;
    }

    /**
     * Attribute DTOs carry the id of their type attribute; ordered by the type's attribute order.
     */
    private List<DomainElementAttributeDto> toAttributeDtos(List<DomainElementAttribute> attributes) {
        List<DomainElementAttributeDto> result = new ArrayList<>(attributes.size());
        for (DomainElementAttribute attribute : attributes) {
            // The type attribute is dereferenced without a check, so each attribute must have one.
            DomainTypeAttribute ta = attribute.getTypeAttribute();
            result.add(new DomainElementAttributeDto(ta.getId(), ta.getGroupName(), ta.getCode(), ta.getName(),
                    ta.getDescription(), ta.getDefaultRefType(), ta.getDefaultRefName(), ta.getAttrOrder(),
                    attribute.getRefType(), attribute.getRefName()));
        }
        // List.sort is stable: orders 3, 1, 2 become 1, 2, 3, and attributes with equal order keep
        // their entity order.
        result.sort(Comparator.comparingInt(DomainElementAttributeDto::getAttrOrder));
        return result;
    }

    /**
     * Basic fields, the profile (by code) and, for a full DTO, session data, attributes (bound to
     * their type attributes by id) and extra attributes. Collection, parent and region version are
     * left to the caller.
     */
    public DomainElement toModel(DomainElementBasicDto dto, String currentProfileCode) {
        DomainElement model = new DomainElement();
        // Only a positive id is copied; null, zero or a negative id leaves the model id unset.
        if (dto.getId() != null && dto.getId() > 0) {
            model.setId(dto.getId());
        }
        model.setCode(dto.getCode());
        model.setName(dto.getName());
        model.setDescription(dto.getDescription());
        model.setHead(dto.isHead());
        // The profile is a stub holding only the code; a null code leaves the profile unset.
        if (currentProfileCode != null) {
            DomainProfile profile = new DomainProfile();
            profile.setCode(currentProfileCode);
            model.setProfile(profile);
        }
        // Session data, attributes and extra attributes are copied only from a full DTO; a basic
        // DTO gives basic fields and profile only.
        if (dto instanceof DomainElementDto full) {
            // A null session id leaves the model's session id unchanged.
            if (full.getSessionId() != null) {
                model.setWorkSessionId(full.getSessionId());
            }
            model.setCopyFromId(full.getCopyFromId());
            // Each attribute gets its own type-attribute stub holding only the DTO's id and code,
            // and a back-reference to the model. No id is set on the attribute itself.
            for (DomainElementAttributeDto attrDto : full.getAttributes()) {
                DomainElementAttribute attribute = new DomainElementAttribute();
                DomainTypeAttribute typeAttribute = new DomainTypeAttribute();
                // A null id leaves the stub without an id, so only its code identifies the type
                // attribute.
                if (attrDto.getId() != null) {
                    typeAttribute.setId(attrDto.getId());
                }
                typeAttribute.setCode(attrDto.getCode());
                attribute.setTypeAttribute(typeAttribute);
                attribute.setRefType(attrDto.getRefType());
                attribute.setRefName(attrDto.getRefName());
                attribute.setDomainElement(model);
                model.getAttributes().add(attribute);
            }
            for (DomainElementExtraAttrDto extraDto : full.getExtraAttributes()) {
                DomainElementExtraAttr extra = new DomainElementExtraAttr();
                extra.setCode(extraDto.getCode());
                extra.setName(extraDto.getName());
                extra.setDescription(extraDto.getDescription());
                extra.setAttrType(extraDto.getType());
                // The DTO's valueType becomes refType, and the value without prefix becomes
                // attrValue. No id is set on the extra attribute.
                extra.setRefType(extraDto.getValueType());
                extra.setAttrValue(extraDto.getValueWithOutPrefix());
                extra.setDomainElement(model);
                model.getExtraAttributes().add(extra);
            }
        }
        return model;
    }
}
