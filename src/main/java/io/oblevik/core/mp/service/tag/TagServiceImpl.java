/*
 * Implements tag management over TagManagementDao and converts Tag entities to TagDto with
 * TagConverter. New names are stored trimmed and upper-cased. Removal only clears the active flag,
 * so add can revive an inactive tag of the same name instead of creating another one.
 * Access-controlled tags get access rights through SystemRightService when added and lose them
 * when removed. Changes to an existing tag go through TagServiceImplHelper, which keeps those
 * rights and linked elements in step. Default-tag lookups for filtering are gated by
 * TagAccessChecker.
 */
package io.oblevik.core.mp.service.tag;

import io.oblevik.common.security.SystemRightService;
import io.oblevik.core.dao.tag.TagManagementDao;
import io.oblevik.core.domain.mp.Tag;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.service.converter.TagConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class TagServiceImpl implements TagService {

    private final TagManagementDao dao;
    private final SystemRightService rightService;
    private final TagServiceImplHelper tagServiceImplHelper;
    private final TagAccessChecker tagAccessChecker;

    private final TagConverter converter = new TagConverter();

    @Override
    @Transactional(readOnly = true)
    public List<TagDto> getAllActiveTags() {
        return dao.findByActiveIsTrue()
                .stream()
                .map(converter::toDto)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<TagDto> get(int id) {
        return dao.findById(id).map(converter::toDto);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<TagDto> get(String name) {
        // The name is trimmed and upper-cased before lookup, and a null name throws
        // NullPointerException.
        return dao.findByNameAndActiveIsTrueIgnoreCase(name.trim().toUpperCase())
                .map(converter::toDto);
    }

    @Override
    @Transactional
    public void remove(int id) {
        // An unknown id is ignored without error.
        dao.findById(id).ifPresent(this::disableCategory);
    }

    private void disableCategory(Tag forDelete) {
        forDelete.setActive(false);
        // Rights are deleted under the upper-cased name, the same form that add uses to create
        // them.
        rightService.deleteTagAccessRights(forDelete.getName().toUpperCase());
    }

    @Override
    @Transactional
    public void add(TagDto dto) {

        String newName = dto.getName().trim();
        String nameWithUpperCase = newName.toUpperCase();

        Tag tag;
        // The lookup is case-insensitive and can return inactive tags, which the branches below
        // rely on.
        List<Tag> categoriesWithTheSameName = dao.findByNameIgnoreCase(nameWithUpperCase);

        // Zero matches create a tag. One match, active or not, is reactivated and given the new
        // description. Several matches are accepted only when exactly one is active, and that one
        // is updated. Otherwise, for example with two active tags named "ABC", a
        // DuplicateTagException is thrown.
        if (categoriesWithTheSameName.isEmpty()) {
            tag = new Tag(nameWithUpperCase, dto.getDescription());
        } else if (categoriesWithTheSameName.size() == 1) {
            tag = categoriesWithTheSameName.get(0);
            tagServiceImplHelper.setActiveAndDescription(dto, tag);
        } else if (tagServiceImplHelper.isOnlyOneActive(categoriesWithTheSameName)) {
            tag = tagServiceImplHelper.getActiveCategory(categoriesWithTheSameName);
            tagServiceImplHelper.setActiveAndDescription(dto, tag);
        } else {
            throw new DuplicateTagException(String.format("Tag %s is already in the system", newName));
        }

        // The flag is applied to both new and reused tags before saving. Rights are added below
        // only when it is on.
        tag.setAccessControl(dto.isAccessControl());
        dao.save(tag);

        if (tag.isAccessControl()) {
            rightService.addTagAccessRights(nameWithUpperCase);
        }

        // The stored id is written back into the caller's DTO, and saveTagsIfNecessary returns
        // that same DTO.
        dto.setId(tag.getId());
    }


    @Override
    @Transactional
    public Optional<TagDto> upperCaseTagName(String tagName) {
        // If no active tag matches, the result is empty. The orElse argument is evaluated on every
        // call, so its debug line is logged even when a tag is found.
        return dao.findByNameAndActiveIsTrueIgnoreCase(tagName.trim().toUpperCase())
                .map(tagServiceImplHelper::getUpperCasedTag)
                .orElse(tagServiceImplHelper.getEmptyOptional(tagName));
    }

    @Override
    @Transactional
    public boolean modify(TagDto dto) {

        Integer id = dto.getId();
        // A missing id is treated as an error, not as a silent no-op.
        Tag tag = dao.findById(id).orElseThrow(() -> new IllegalStateException("Missing tag with id: " + id));

        // An unchanged DTO returns false and touches nothing, so rights and linked elements are
        // updated only on a real change.
        if (TagDiffUtil.isChanged(tag, dto)) {
            log.debug("modifying tag:{}", dto);
            tagServiceImplHelper.modifyTag(tag, dto);
            return true;
        }
        log.debug("modified tag is the same as existing one");

        return false;
    }

    @Override
    @Transactional
    public List<TagDto> saveTagsIfNecessary(List<TagDto> tags) {

        List<TagDto> persistedTags = new ArrayList<>();

        if (tags != null && !tags.isEmpty()) {

            // Keys are the stored names, which are upper-cased, while required names are used as
            // given. A required "abc" therefore misses the key "ABC" and goes through add, which
            // finds the existing tag case-insensitively and reuses it.
            Map<String, TagDto> namesToExistingTags = getActiveTagsNameToTags();

            for (TagDto nextRequired : tags) {

                String requiredName = nextRequired.getName();

                if (!namesToExistingTags.containsKey(requiredName)) {
                    // The copy carries only the name and description, so imported tags bring no id
                    // or access-control flag.
                    TagDto newTag = tagServiceImplHelper.copyCategoryData(nextRequired);
                    add(newTag);
                    persistedTags.add(newTag);
                    log.info("During import parameters or functions tags were added: {}",
                            newTag.getName());
                    // Registering the name lets a repeated name later in the list reuse this tag
                    // instead of calling add again.
                    namesToExistingTags.put(newTag.getName(), newTag);
                } else {
                    persistedTags.add(namesToExistingTags.get(requiredName));
                }
            }
        }
        return persistedTags;
    }

    private Map<String, TagDto> getActiveTagsNameToTags() {
        List<TagDto> allActiveTags = getAllActiveTags();
        Map<String, TagDto> pathToExistingTags = new HashMap<>();

        for (TagDto tagDto : allActiveTags) {
            pathToExistingTags.put(tagDto.getName(), tagDto);
        }
        return pathToExistingTags;
    }

    @Override
    @Transactional
    public void activate(int tagId) {
        // Only the active flag changes here, and access rights are left as they are.
        dao.findById(tagId).ifPresent(c -> c.setActive(true));
    }

    @Override
    @Transactional
    public boolean isTagNotUsed(Integer id) {
        // A tag is unused only when all three counts are zero. Evaluation stops at the first
        // nonzero count.
        return dao.countParametersInHead(id) == 0
                && dao.countFunctionsInHead(id) == 0
                && dao.countDomainElementsInHead(id) == 0;
    }

    @Override
    public Optional<TagDto> findDefaultTagForProfile(String profileCode) {
        return findTagBy(profileCode);
    }

    @Override
    public Optional<TagDto> findDefaultTagToFilterParameters(String profileCode) {
        // Unlike findDefaultTagForProfile, this asks TagAccessChecker first and returns empty when
        // filtering by tag is not allowed.
        if (!tagAccessChecker.canFilterParametersByTagInProfile(profileCode)) {
            return Optional.empty();
        }
        return findTagBy(profileCode);
    }

    private Optional<TagDto> findTagBy(String profileCode) {
        return dao.findDefaultTagAssociatedWithProfile(profileCode).map(converter::toDto);
    }

    @Override
    public Optional<TagDto> findDefaultTagToFilterFunctions(String profileCode) {
        if (!tagAccessChecker.canFilterFunctionsByTagInProfile(profileCode)) {
            return Optional.empty();
        }
        return findTagBy(profileCode);
    }

    @Override
    @Transactional(readOnly = true)
    public List<TagDto> getAllActiveTags(Predicate<TagDto> predicate) {
        // The predicate runs in memory after conversion, so every active tag is loaded whatever
        // the predicate is.
        return dao.findByActiveIsTrue()
                .stream()
                .map(converter::toDto)
                .filter(predicate)
                .collect(Collectors.toList());
    }
}
