/*
 * Turns one snapshot tag file into a tag DTO and passes it to the tag import facade inside a
 * transaction. The file name must end in ".tag"; the part before that becomes the tag name, set on
 * the model that SnapshotModelConverter builds from the file. A name that does not match produces
 * an ERROR result, with a message looked up by key, instead of an import. Tags are always sent as
 * active, with the caller's access-control flag and the override setting that FilterUtils derives
 * from the configuration.
 */
package io.oblevik.core.snapshot.job.imp.tag;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.tag.TagImportFacade;
import io.oblevik.core.imports.tag.TagImportResult;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.FilterUtils;
import io.oblevik.core.snapshot.model.TagModel;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class SnapshotImportTagServiceImpl implements SnapshotImportTagService {
    /**
     * matches() requires the whole file name to end in ".tag", and group 1 is everything before
     * it: "alpha.tag" gives "alpha", "a.tag.tag" gives "a.tag", ".tag" gives an empty name, and
     * "alpha.tags" does not match.
     */
    private static final Pattern TAG_FILE_PATTERN = Pattern.compile("(.*)(\\.tag)");

    private final TagImportFacade categoryImportFacade;

    private final SnapshotModelConverter<TagModel> converter;

    @Autowired
    SnapshotImportTagServiceImpl(TagImportFacade categoryImportFacade) {
        this.categoryImportFacade = categoryImportFacade;
        // The converter is built here rather than injected, with its own parser for TagModel.
        this.converter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), TagModel.class);
    }

    @Override
    @Transactional
    public TagImportResult importTag(Path path, boolean accessControl, ElementConfiguration configuration) throws IOException {
        TagModel tag = convertToTagModel(path);
        return importTag(accessControl, configuration, tag);
    }

    private TagImportResult importTag(boolean accessControl, ElementConfiguration configuration, TagModel tag) {
        // A null model is the case convertToTagModel returns for a file name that does not match
        // the pattern.
        if (tag != null) {
            log.debug("adding tag:{} access control:{}", tag, accessControl);
            return saveTag(accessControl, configuration, tag);
        } else {
            return TagImportResult.builder()
                    .importStatus(GeneralImportStatus.ERROR)
                    .message(Messages.message("snapshot.import.tag.fileName.notValid"))
                    .build();
        }
    }

    private TagImportResult saveTag(boolean accessControl, ElementConfiguration configuration, TagModel tag) {
        TagDto category = new TagDto();
        category.setName(tag.getName());
        category.setAccessControl(accessControl);
        category.setDescription(tag.getDescription());
        // Active is set to true regardless of what the file holds.
        category.setActive(true);
        // The override flag that FilterUtils reads from the configuration is passed with the DTO;
        // the facade's result is returned unchanged.
        return categoryImportFacade.importTag(category, FilterUtils.isOverrideImport(configuration));
    }

    private TagModel convertToTagModel(Path file) throws IOException {
        Matcher matcher = TAG_FILE_PATTERN.matcher(file.getFileName().toString());
        if (matcher.matches()) {
            String tagName = matcher.group(1);
            // The name from the file name is handed to the converter as a callback that sets it on
            // the parsed model.
            return converter.createModel(file, model -> model.setName(tagName));
        } else {
            return null;
        }
    }


}
