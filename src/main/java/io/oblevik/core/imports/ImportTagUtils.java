/*
 * Maps requested tag names to tag DTOs using the active tags from TagService, fetched once per
 * call. Each name is upper-cased and matched exactly. If there is no exact match but a
 * case-insensitive one exists, the service is asked to upper-case the stored tag. If neither
 * exists, an unsaved DTO carrying only the original name is returned. The output keeps input order
 * and holds one entry per input name, duplicates included.
 */
package io.oblevik.core.imports;

import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.service.tag.TagService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service
public class ImportTagUtils {
    private final TagService tagService;

    public List<TagDto> getExistingTags(List<TagDto> elementTags) {
        List<String> tagNames = elementTags.stream().map(TagDto::getName).collect(Collectors.toList());
        return getExistingTags(tagNames);
    }

    public List<TagDto> getExistingTags(Collection<String> elementTagName) {
        List<TagDto> tags = new ArrayList<>();
        List<TagDto> activeEnvironmentTags = tagService.getAllActiveTags();

        for (String tagName : elementTagName) {
            // String.toUpperCase uses the default locale, so the exact match depends on it.
            final String upperCasedTagName = tagName.toUpperCase();
            TagDto tagDto = activeEnvironmentTags.stream()
                    .filter(tag -> StringUtils.equals(tag.getName(), upperCasedTagName))
                    .findFirst()
                    .orElseGet(() -> upperCaseTagOnEnvironment(tagName, upperCasedTagName, activeEnvironmentTags));
            tags.add(tagDto);
        }
        return tags;
    }

    private TagDto upperCaseTagOnEnvironment(String tagName, String upperCasedTagName, Collection<TagDto> activeCategories) {
        // Example: with an active tag "Alpha", the request "alpha" misses the exact match against
        // "ALPHA" but matches ignoring case, so the service upper-cases it; the request "beta"
        // yields a new DTO named "beta".
        if (thereIsNoEqualTag(upperCasedTagName, activeCategories)) {
            return createTemporaryTag(tagName);
        }
        return upperCaseTagName(tagName);
    }

    private TagDto upperCaseTagName(String tagName) {
        // An empty Optional from the service becomes an IllegalStateException naming the tag.
        return tagService.upperCaseTagName(tagName)
                .orElseThrow(() -> getCanNotFindTagException(tagName));
    }

    private IllegalStateException getCanNotFindTagException(String tagName) {
        return new IllegalStateException("Can not find tag: " + tagName);
    }

    private boolean thereIsNoEqualTag(String upperCasedTagName, Collection<TagDto> activeCategories) {
        return activeCategories
                .stream()
                .noneMatch(tag -> StringUtils.equalsIgnoreCase(tag.getName(), upperCasedTagName));
    }

    private TagDto createTemporaryTag(String tagCode) {
        TagDto cat = new TagDto();
        cat.setName(tagCode);
        return cat;
    }
}
