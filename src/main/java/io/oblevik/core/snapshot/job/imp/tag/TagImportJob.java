/*
 * Runs the tag part of a snapshot import. It reads two directories under the job root,
 * access-controlled tags first and then basic tags. Each entry is imported through the tag service
 * with the matching access-control flag, and every returned result is added to one TagJobResult. A
 * path that exists but is not a directory is skipped. Any other failure, including a missing
 * directory, ends the whole job and is recorded on the result.
 */
package io.oblevik.core.snapshot.job.imp.tag;

import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.imp.ImportJob;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;
import io.oblevik.core.snapshot.job.imp.result.TagJobResult;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

public class TagImportJob extends ImportJob {

    /**
     * Each flag both selects the directory and is passed as the access-control value of every tag
     * read from it.
     */
    private static final boolean ACCESS_CONTROL = true;
    private static final boolean BASIC = false;

    private final SnapshotImportTagService tagService;
    private final ElementConfiguration configuration;

    public TagImportJob(SnapshotImportTagService tagService, ElementConfiguration configuration, Path rootJobDirectoryPath, SecurityContext securityContext) {
        super(rootJobDirectoryPath, securityContext);
        this.tagService = tagService;
        this.configuration = configuration;
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.TAG;
    }

    @Override
    public ImportJobResult<? extends ImportResult> importElements() {
        TagJobResult jobResult = new TagJobResult();
        try {
            // If the access pass fails, the basic pass never runs, but results already added stay
            // in jobResult.
            importTags(jobResult, ACCESS_CONTROL, configuration);
            importTags(jobResult, BASIC, configuration);
        } catch (Exception e) {
            log.error("Error importing tags snapshot", e);
            // The partially filled result is still returned, now carrying the exception message.
            jobResult.setError(e.getMessage());
        }
        return jobResult;
    }

    private void importTags(TagJobResult jobResult, boolean accessControl, ElementConfiguration configuration) throws IOException {
        Path path = rootJobDirectoryPath.resolve(accessControl ? SnapshotPath.TAG_ACCESS.getPath() : SnapshotPath.TAG_BASIC.getPath());
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path file : stream) {
                // Every directory entry is sent to the service, not only ".tag" files; others come
                // back as ERROR results and are counted as invalid.
                jobResult.addImportResult(tagService.importTag(file, accessControl, configuration));
            }
        } catch (NotDirectoryException e) {
            log.debug("Skipping path:{}", path);
        }
    }
}
