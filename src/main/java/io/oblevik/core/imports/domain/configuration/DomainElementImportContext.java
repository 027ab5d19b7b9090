/*
 * Gathers what is needed to compare one XML domain element with its stored DTO, which may be
 * missing. For attributes, extra attributes and references it builds a
 * DomainConfigurationImportContext that pairs the stored list with the XML list. `of` builds all
 * three up front, using empty lists and a null collection type code when either side is absent, so
 * later checks need no null handling for these lists. isDifference then asks each sub-context, and
 * finally the tag comparison, whether anything changed.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;
import io.oblevik.core.imports.xml.domain.DomainAttribute;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainExtraAttribute;
import io.oblevik.core.imports.xml.domain.Reference;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementExtraAttrDto;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Builder;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

@Builder
record DomainElementImportContext(
        DomainElement xmlElement,
        DomainElementDto domainElementDto,
        DomainConfigurationImportContext<DomainElementAttributeDto, DomainAttribute> attributesImportContext,
        DomainConfigurationImportContext<DomainElementExtraAttrDto, DomainExtraAttribute> extraAttributesImportContext,
        DomainConfigurationImportContext<DomainReferenceDto, Reference> referencesImportContext,
        DomainElementImportParams params, DomainImportContext domainImportContext, DomainImportStatus domainImportStatus) {

    /**
     * domainElementDto is null when nothing matching is stored. domainImportContext must be
     * non-null because the import status is read from it here, once, and kept in the record.
     */
    static DomainElementImportContext of(@NonNull final DomainElement xmlElement, @Nullable final DomainElementDto domainElementDto,
                                         @NonNull final DomainImportContext domainImportContext, final DomainElementImportParams params) {
        return builder()
                .xmlElement(xmlElement)
                .domainElementDto(domainElementDto)
                .attributesImportContext(attributesImportContext(xmlElement, domainElementDto))
                .extraAttributesImportContext(extraAttributesImportContext(xmlElement, domainElementDto))
                .referencesImportContext(referencesImportContext(xmlElement, domainElementDto))
                .domainImportContext(domainImportContext)
                .domainImportStatus(domainImportContext.getDomainImportStatus())
                .params(params)
                .build();
    }

    /**
     * The stored side comes from the DTO and the XML side from the domainAttributes wrapper. A
     * missing wrapper counts as no attributes rather than null, so a new element is compared
     * against two empty or one-sided lists.
     */
    private static DomainConfigurationImportContext<DomainElementAttributeDto, DomainAttribute> attributesImportContext(
            final DomainElement xmlElement, final DomainElementDto domainElementDto) {
        return new DomainConfigurationImportContext<>(
                Objects.isNull(domainElementDto) ? null : domainElementDto.getCollectionTypeCode(),
                Objects.isNull(domainElementDto) ? Collections.emptyList() : domainElementDto.getAttributes(),
                Objects.isNull(xmlElement.getDomainAttributes()) ? Collections.emptyList() :
                        xmlElement.getDomainAttributes().getDomainAttribute());
    }

    /**
     * Works like attributesImportContext, reading the extra attributes from the stored DTO and
     * from the XML wrapper.
     */
    private static DomainConfigurationImportContext<DomainElementExtraAttrDto, DomainExtraAttribute> extraAttributesImportContext(
            final DomainElement xmlElement, final DomainElementDto domainElementDto) {
        return new DomainConfigurationImportContext<>(
                Objects.isNull(domainElementDto) ? null : domainElementDto.getCollectionTypeCode(),
                Objects.isNull(domainElementDto) ? Collections.emptyList() : domainElementDto.getExtraAttributes(),
                Objects.isNull(xmlElement.getDomainExtraAttrs()) ? Collections.emptyList() :
                        xmlElement.getDomainExtraAttrs().getDomainExtraAttr());
    }

    /**
     * Works like attributesImportContext, reading the references from the stored DTO and from the
     * XML wrapper.
     */
    private static DomainConfigurationImportContext<DomainReferenceDto, Reference> referencesImportContext(DomainElement xmlElement,
                                                                                                          DomainElementDto domainElementDto) {
        return new DomainConfigurationImportContext<>(
                Objects.isNull(domainElementDto) ? null : domainElementDto.getCollectionTypeCode(),
                Objects.isNull(domainElementDto) ? Collections.emptyList() : domainElementDto.getReferences(),
                Objects.isNull(xmlElement.getReferences()) ? Collections.emptyList() :
                        xmlElement.getReferences().getReference());
    }

    /**
     * Stops at the first changed part, so references and tags are only checked when the earlier
     * contexts report no change. isTagChanged reads domainElementDto.getTags(), so a non-null DTO
     * is needed whenever the three contexts all report no difference.
     */
    boolean isDifference() {
        return attributesImportContext.isDifference()
                || extraAttributesImportContext.isDifference()
                || referencesImportContext.isDifference()
                || isTagChanged();
    }

    private boolean isTagChanged() {
        // Stored tags empty and XML tags absent or empty means unchanged. For example, no stored
        // tags plus an empty tags block returns false here.
        if (domainElementDto.getTags().isEmpty() && areXmlElementTagsEmpty()) {
            return false;
        }
        List<String> domainElementDtoTagsName = domainElementDto.getTags().stream()
                .map(TagDto::getName)
                .collect(Collectors.toList());
        // Order is ignored but duplicates count, so tags a, a, b differ from a, b.
        // A missing tags block keeps the stored tags (see fillElementDto), so it is no change.
        return xmlElement.getTags() != null
                && !CollectionUtils.isEqualCollection(xmlElement.getTags().getTagName(), domainElementDtoTagsName);
    }

    /**
     * A missing block and an empty block are both empty here. In the final comparison only a
     * missing block means no change, so stored tags plus an empty block count as a change.
     */
    private boolean areXmlElementTagsEmpty() {
        return xmlElement.getTags() == null || xmlElement.getTags().getTagName().isEmpty();
    }

    /**
     * Reads the flag from the shared import configuration, so every element in one import sees the
     * same value.
     */
    boolean isDeleteUnused() {
        return domainImportContext.getImportConfiguration().isDeleteUnused();
    }

    String getElementCode() {
        return xmlElement.getCode();
    }
}
