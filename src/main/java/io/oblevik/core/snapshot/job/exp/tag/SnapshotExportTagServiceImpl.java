/*
 * Reads all active tags and writes one TOML file per tag below the TAG root. The tag's
 * access-control flag decides between the access folder and the basic folder. Returns the TAG
 * root, or null when there is no active tag. A file that already exists is logged and skipped, and
 * any other I/O error aborts the whole export with ExportSnapshotException.
 */
package io.oblevik.core.snapshot.job.exp.tag;

import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.exp.ExportSnapshotException;
import io.oblevik.core.snapshot.model.TagModel;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.List;

/**
 * Writes each active tag as "&lt;TAG_ACCESS|TAG_BASIC&gt;/&lt;name&gt;.tag" (TOML with its description).
 */
@Slf4j
@Service
public class SnapshotExportTagServiceImpl implements SnapshotExportTagService {

    /**
     * Filled with the tag name, so "beta" gives "beta.tag".
     */
    private static final String TAG_FILE_TEMPLATE = "%s.tag";

    private final TagService tagService;
    /**
     * A single converter per service instance, writing TagModel through the TOML parser.
     */
    private final SnapshotModelConverter<TagModel> converter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), TagModel.class);

    public SnapshotExportTagServiceImpl(TagService tagService) {
        this.tagService = tagService;
    }

    @Override
    @Transactional(readOnly = true)
    public Path process(Path rootPath, ElementConfiguration elementConfiguration) {
        List<TagDto> tags = tagService.getAllActiveTags();
        // No active tag means no TAG directory is created.
        if (tags.isEmpty()) {
            return null;
        }
        try {
            Path tagsPath = PathUtils.createPath(rootPath, SnapshotElement.TAG.getRootDirectory());
            for (TagDto tag : tags) {
                String folder = tag.isAccessControl() ? SnapshotPath.TAG_ACCESS.getPath() : SnapshotPath.TAG_BASIC.getPath();
                // Only the description is stored in the file, because the file name carries the
                // tag name.
                TagModel model = new TagModel();
                model.setDescription(tag.getDescription());
                try {
                    Path file = PathUtils.createFile(tagsPath.resolve(folder), String.format(TAG_FILE_TEMPLATE, tag.getName()));
                    converter.write(file, model);
                } catch (FileAlreadyExistsException e) {
                    log.error("Error exporting tag '{}' - file already exists", tag.getName(), e);
                }
            }
            return tagsPath;
        } catch (IOException e) {
            // Any other I/O error stops at the first failing tag, and files written before it
            // remain.
            log.error("Error exporting tag snapshot", e);
            throw new ExportSnapshotException("Error exporting tag snapshot", e);
        }
    }
}
