/*
 * Holds the steps that TagServiceImpl delegates: reviving a tag on add, picking the single active
 * tag among same-named ones, copying imported tag data, and renaming or upper-casing a tag while
 * keeping its access rights in step. For a change, the old name and access-control flag are
 * captured before the entity is updated. A shared private routine then compares them with the new
 * state to rename, add or delete rights. Finally it asks ParametrizationTagUpdater to update the
 * elements linked to the tag id.
 */
package io.oblevik.core.mp.service.tag;

import io.oblevik.common.security.SystemRightService;
import io.oblevik.core.domain.mp.Tag;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.service.converter.TagConverter;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
class TagServiceImplHelper {

    private final SystemRightService rightService;
    private final ParametrizationTagUpdater parametrizationTagUpdater;
    private TagConverter converter = new TagConverter();

    void setActiveAndDescription(TagDto dto, Tag tag) {
        tag.setActive(true);
        tag.setDescription(dto.getDescription());
    }

    boolean isOnlyOneActive(List<Tag> categoriesWithTheSameName) {
        return categoriesWithTheSameName.stream().filter(Tag::isActive).count() == 1;
    }

    /**
     * In this code it is reached only after isOnlyOneActive returned true, so the exception marks
     * a broken precondition.
     */
    Tag getActiveCategory(List<Tag> categoriesWithTheSameName) {
        return categoriesWithTheSameName
                .stream()
                .filter(Tag::isActive)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("There must be one active tag"));

    }

    Optional<TagDto> getUpperCasedTag(Tag tag) {
        log.debug("Start upperCasing tag: {}", tag);
        // The current name is read before upper-casing and passed as the previous name, so for an
        // access-controlled tag stored as "abc" the rights are renamed from "abc" to "ABC".
        // Because the flag is unchanged, only the rename or no-op branch can run.
        Tag updatedTag = upperCaseTagNameAndUpdateLinkedElements(tag, tag.getName(), tag.isAccessControl());
        log.debug("End upperCasing tag: {}", updatedTag);

        return Optional.ofNullable(converter.toDto(updatedTag));
    }

    Optional<TagDto> getEmptyOptional(String tagName) {
        log.debug("Missing tag with name: {}", tagName);
        return Optional.empty();
    }

    private Tag upperCaseTagNameAndUpdateLinkedElements(
            Tag tag,
            String previousTagNameWithUpperCase,
            boolean wasAccessControl) {

        // The name read below is the one after this call, so rights are created or renamed under
        // the updated form.
        tag.upperCaseName();

        // There are four cases: a tag that stays controlled has its rights renamed, one that
        // becomes controlled gets them added, one that loses control has the old ones deleted, and
        // one never controlled is left alone.
        if (tag.isAccessControl()) {
            String newTagNameWithUpperCase = tag.getName();
            if (wasAccessControl) {
                // was and stays with access control
                rightService.changeTagAccessRights(previousTagNameWithUpperCase, newTagNameWithUpperCase);
            } else {
                rightService.addTagAccessRights(newTagNameWithUpperCase);
            }
        } else {
            if (wasAccessControl) {
                rightService.deleteTagAccessRights(previousTagNameWithUpperCase);
            }
        }
        parametrizationTagUpdater.update(tag.getId());
        return tag;
    }

    void modifyTag(Tag tag, TagDto dto) {

        // The old flag and name must be captured before the setters overwrite them, or rights
        // would be looked up under the new name.
        boolean wasAccessControl = tag.isAccessControl();
        String previousName = tag.getName();

        tag.setDescription(dto.getDescription());
        tag.setAccessControl(dto.isAccessControl());
        tag.setName(dto.getName());

        upperCaseTagNameAndUpdateLinkedElements(tag, previousName, wasAccessControl);
    }

    TagDto copyCategoryData(TagDto nextRequired) {
        TagDto newCategory = new TagDto();
        newCategory.setName(nextRequired.getName());

        // A blank description falls back to the name, so an imported "NET" with no description is
        // described as "NET".
        if (StringUtils.isNotBlank(nextRequired.getDescription())) {
            newCategory.setDescription(nextRequired.getDescription());
        } else {
            newCategory.setDescription(nextRequired.getName());
        }

        return newCategory;
    }
}
