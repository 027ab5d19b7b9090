/*
 * Declares tag operations: lookup by id or name, listing of active tags, adding and modifying,
 * removal and reactivation, bulk saving of imported tags, name upper-casing, usage checks and
 * lookups of a profile's default tag.
 */
package io.oblevik.core.mp.service.tag;

import io.oblevik.core.mp.api.dto.category.TagDto;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public interface TagService {

    List<TagDto> getAllActiveTags();

    List<TagDto> getAllActiveTags(Predicate<TagDto> predicate);

    Optional<TagDto> get(int id);

    Optional<TagDto> get(String name);

    /**
     * In TagServiceImpl, removal only clears the active flag and deletes the tag's access rights.
     */
    void remove(int id);

    void add(TagDto tag);

    List<TagDto> saveTagsIfNecessary(List<TagDto> tags);

    boolean modify(TagDto tag);

    Optional<TagDto> upperCaseTagName(@NotNull String tagName);

    void activate(int id);

    boolean isTagNotUsed(Integer id);

    Optional<TagDto> findDefaultTagForProfile(@NotNull String profileCode);

    /**
     * The filtering variants return empty when TagAccessChecker refuses filtering by tag in the
     * profile.
     */
    Optional<TagDto> findDefaultTagToFilterParameters(@NotNull String profileCode);

    Optional<TagDto> findDefaultTagToFilterFunctions(@NotNull String profileCode);
}
