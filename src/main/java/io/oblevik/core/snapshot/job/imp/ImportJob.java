/*
 * Abstract base for import tasks run on an executor. call() installs the security context captured
 * at construction on the running thread, delegates to the subclass's importElements(), and resets
 * the context in a finally block. Subclasses name their element kind through getJobName() and read
 * their input below rootJobDirectoryPath.
 */
package io.oblevik.core.snapshot.job.imp;

import io.oblevik.core.SecurityHelper;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import java.nio.file.Path;
import java.util.concurrent.Callable;

/**
 * Imports one snapshot element from its root directory inside the archive; runs on a pool thread
 * with the caller's security context.
 */
public abstract class ImportJob implements Callable<ImportJobResult<? extends ImportResult>> {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected final Path rootJobDirectoryPath;
    protected final SecurityContext securityContext;

    protected ImportJob(Path rootJobDirectoryPath, SecurityContext securityContext) {
        this.rootJobDirectoryPath = rootJobDirectoryPath;
        this.securityContext = securityContext;
    }

    public abstract SnapshotElement getJobName();

    public abstract ImportJobResult<? extends ImportResult> importElements();

    @Override
    public ImportJobResult<? extends ImportResult> call() {
        try {
            // The reset in finally runs even when importElements throws, so a reused pool thread
            // does not keep this caller's context for its next task.
            SecurityHelper.setSecurityContext(securityContext);
            return importElements();
        } finally {
            SecurityHelper.resetSecurityContext();
        }
    }
}
