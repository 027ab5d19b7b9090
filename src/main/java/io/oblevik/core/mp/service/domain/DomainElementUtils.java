/*
 * Builds an unsaved copy of a domain element. The converter turns the DTO into a model, which then
 * takes its collection and region version from the element being copied and its parent from a
 * separately supplied clone. DTO tags replace the model's categories only when the two differ.
 */
package io.oblevik.core.mp.service.domain;

import io.oblevik.core.domain.mp.Tag;
import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.service.converter.DomainElementConverter;
import io.oblevik.core.mp.service.converter.TagConverter;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
class DomainElementUtils {

    private final DomainElementConverter deConverter;
    private TagConverter tagConverter = new TagConverter();

    DomainElement makeClone(DomainElementBasicDto parentDto, DomainElement clonedDomainElement, DomainElement clonedParent, String currentProfileCode) {
        DomainElement model = deConverter.toModel(parentDto, currentProfileCode);
        // The id is reset to 0 so the copy keeps none of the DTO's id. copyFromId records the
        // source, which DomainObjectWorkSessionElementListenerImpl later follows on publish to
        // demote the source and move its children.
        model.setId(0);
        model.setCollection(clonedDomainElement.getCollection());
        model.setParent(clonedParent);
        model.setCopyFromId(clonedDomainElement.getId());
        model.setRegionVersion(clonedDomainElement.getRegionVersion());
        copyTagsIfDifferent(model, parentDto);
        return model;
    }

    private void copyTagsIfDifferent(final DomainElement model, final DomainElementBasicDto dto) {
        List<Tag> tagList = dto.getTags().stream().map(tagConverter::toSimpleModel).collect(Collectors.toList());
        if (tagList.isEmpty() && model.getCategories().isEmpty()) {
            return;
        }
        // isEqualCollection counts occurrences, so categories [A] against tags [A, A] count as
        // different and trigger addFreshTags.
        boolean isNoDifference = CollectionUtils.isEqualCollection(model.getCategories(), tagList);
        if (!isNoDifference) {
            model.addFreshTags(tagList);
        }
    }

}
