package io.oblevik.core.snapshot.job.imp.parfun;

import io.oblevik.core.utils.files.AbstractStatefulFileVisitor;
import io.oblevik.core.utils.files.FolderState;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;

/**
 * Failures below startingFolder are logged and the walk continues; only a failure on
 * startingFolder itself aborts it.
 */
class ParFunFileVisitor extends AbstractStatefulFileVisitor {

    @NotNull
    private Path startingFolder;

    /**
     * @param startingFolder root folder of this visitor; failures on it abort the visit
     */
    ParFunFileVisitor(@NotNull FolderState startingFolderState, @NotNull Path startingFolder) {
        super(startingFolderState);
        this.startingFolder = startingFolder;
    }

    @Override
    protected void onUnknownSubFolderState(Path dir, FolderState parentState) {
        // Problem - unexpected subfolder, it will not be processed:
        log.warn("Unexpected folder encountered in ZIP file (will not be processed): '{}'", dir);
    }

    @Override
    protected FileVisitResult onVisitDirectoryFailure(Path dir, IOException exc) throws IOException {
        // Path.equals compares the path as written, so dir matches only if it has the same form as
        // startingFolder.
        if (startingFolder.equals(dir)) {
            // failed on the root folder for this visitor
            // we cannot just continue importing, we must abort job
            throw exc;
        } else {
            log.error("Problem was encountered while processing folder '{}':", dir, exc);
            // CONTINUE skips only the folder that failed, and its siblings are still visited.
            return FileVisitResult.CONTINUE;
        }
    }

    @Override
    protected FileVisitResult onVisitFileFailure(Path file, IOException exc) throws IOException {
        // Files.walkFileTree reports an unreadable start path as a file failure, hence the same
        // root check as for folders.
        if (startingFolder.equals(file)) {
            // failed while trying to visit startingFolder
            // we cannot just continue importing, we must abort job
            throw exc;
        } else {
            log.error("Problem was encountered while processing file '{}':", file, exc);
            return FileVisitResult.CONTINUE;
        }
    }
}
