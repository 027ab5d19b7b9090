/*
 * Decides whether an incoming tag DTO differs from the stored tag by comparing name, description,
 * access-control flag and active flag. The DTO name is trimmed and upper-cased first, so "  abc "
 * matches a stored "ABC".
 */
package io.oblevik.core.mp.service.tag;

import io.oblevik.core.domain.mp.Tag;
import io.oblevik.core.mp.api.dto.category.TagDto;

import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

class TagDiffUtil {

    private TagDiffUtil() {
        // Throwing here also blocks instantiation through reflection.
        throw new UnsupportedOperationException();
    }

    static boolean isChanged(@NotNull Tag existingTag, @NotNull TagDto changedTag) {
        return !equals(existingTag, changedTag);
    }

    private static boolean equals(@NotNull Tag existingTag, @NotNull TagDto changedTag) {
        // StringUtils.equals treats two null descriptions as equal.
        return areEqualNames(existingTag, changedTag)
                && StringUtils.equals(existingTag.getDescription(), changedTag.getDescription())
                && changedTag.isAccessControl() == existingTag.isAccessControl()
                && changedTag.isActive() == existingTag.isActive();

    }

    private static boolean areEqualNames(Tag existingTag, TagDto changedTag) {
        // A null or blank DTO name never counts as equal, so such a DTO is always reported as
        // changed. The check also keeps trim() from running on null.
        return (!StringUtils.isBlank(changedTag.getName()))
                && StringUtils.equals(getUpperCasedName(changedTag), existingTag.getName());
    }

    private static String getUpperCasedName(TagDto changedTag) {
        return changedTag.getName().trim().toUpperCase();
    }
}
