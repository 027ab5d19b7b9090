/*
 * Imports a single tag through TagService. The tag's name is looked up; a missing tag is added,
 * and an existing one is modified or skipped depending on allowUpdate. Every outcome, including an
 * exception from any of these service calls, comes back as a TagImportResult that carries the tag
 * name as categoryCode, instead of being thrown.
 */
package io.oblevik.core.imports.tag;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
public class TagImportFacadeImpl implements TagImportFacade {

    private final TagService tagService;

    @Override
    public TagImportResult importTag(TagDto tag, boolean allowUpdate) {
        log.debug("importing tag:{}", tag);
        try {
            // The name is the only key used to match an existing tag.
            return tagService.get(tag.getName()).map(existingTag -> updateTag(tag, existingTag, allowUpdate)).orElseGet(() -> importNewTag(tag));
        } catch (Exception e) {
            log.error("", e);
            return TagImportResult.builder().importStatus(GeneralImportStatus.ERROR).categoryCode(tag.getName()).message(e.getMessage()).build();
        }
    }

    private TagImportResult updateTag(TagDto tagDto, TagDto existingTagDto, boolean allowUpdate) {
        String tagDtoName = tagDto.getName();
        if (allowUpdate) {
            log.debug("tag:{} already exists, updating instead", tagDto);
            boolean updated = updateTag(tagDto, existingTagDto.getId());
            // modify returning false is treated as no difference from the stored tag, which gives
            // SKIP instead of OK.
            if (updated) {
                log.debug("tag:{} updated", tagDtoName);
                return TagImportResult.builder().importStatus(GeneralImportStatus.OK).action(TagImportResult.Action.UPDATED).categoryCode(tagDtoName).build();
            } else {
                log.debug("tag:{} is not changed against existing one", tagDtoName);
                return TagImportResult.builder().importStatus(GeneralImportStatus.SKIP).action(TagImportResult.Action.SKIPPED).message(Messages.message("import.tag.result.skip", tagDtoName)).categoryCode(tagDtoName).build();
            }
        } else {
            log.debug("tag:{} exists and updating is forbidden", tagDtoName);
            return TagImportResult.builder().importStatus(GeneralImportStatus.SKIP).action(TagImportResult.Action.SKIPPED).categoryCode(tagDtoName).message(Messages.message("import.category.exists.update.forbidden", tagDtoName)).build();
        }
    }

    /**
     * Copies the stored id onto the incoming DTO before modifying, so the caller's object is
     * changed too.
     */
    private boolean updateTag(TagDto category, int existingCategoryId) {
        category.setId(existingCategoryId);
        return tagService.modify(category);
    }

    /**
     * CREATED is reported as soon as add returns, and a failure there surfaces only as an
     * exception caught in importTag.
     */
    private TagImportResult importNewTag(TagDto tag) {
        log.debug("importing tag:{}", tag);
        saveCategory(tag);
        log.debug("tag:{} imported", tag.getName());
        return TagImportResult.builder().importStatus(GeneralImportStatus.OK).action(TagImportResult.Action.CREATED).categoryCode(tag.getName()).build();
    }

    private void saveCategory(TagDto category) {
        tagService.add(category);
    }

}
