/*
 * Turns the tag names on an XML domain element into existing TagDto objects by looking each name
 * up through TagService. Names with no matching tag are logged at debug level and dropped rather
 * than failing the import, and the surviving tags keep the XML order.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.service.tag.TagService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
class DomainTagsHelper {

    private TagService tagService;

    List<TagDto> getExistingTagDtos(DomainElement xmlElement) {
        return xmlElement.getTags().getTagName()
                .stream()
                .map(this::getExistingTagDtoOrNull)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns null on purpose so that the nonNull filter in getExistingTagDtos removes unknown
     * names from the result.
     */
    private TagDto getExistingTagDtoOrNull(String tagName) {
        Optional<TagDto> optionalTagDto = tagService.get(tagName);
        return optionalTagDto.orElseGet(() -> {
            log.debug("Can not find tag with name: '{}', this element will be omitted", tagName);
            return null;
        });
    }
}
