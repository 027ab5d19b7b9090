/*
 * Runs the function part of a snapshot import. It builds a FunctionElementImporter over a new
 * FunctionFileReader and the function service, and hands it to a ParFunImporter rooted at the job
 * directory with the current profile and security context. The per-element results are then
 * gathered into a FunctionJobResult.
 */
package io.oblevik.core.snapshot.job.imp.parfun.function;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.function.FunctionImportResult;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.job.imp.ImportJob;
import io.oblevik.core.snapshot.job.imp.parfun.ParFunImporter;
import io.oblevik.core.snapshot.job.imp.result.FunctionJobResult;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

public class FunctionImportJob extends ImportJob {

    private final SnapshotImportFunctionService functionService;
    private final String currentProfileCode;

    public FunctionImportJob(SnapshotImportFunctionService functionService, Path rootJobDirectoryPath,
                             SecurityContext securityContext, String currentProfileCode) {
        super(rootJobDirectoryPath, securityContext);
        this.functionService = functionService;
        this.currentProfileCode = currentProfileCode;
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.FUNCTION;
    }

    @Override
    public ImportJobResult<? extends ImportResult> importElements() {
        // A new importer and reader are created on each call, so nothing carries over between
        // runs.
        FunctionElementImporter elementImporter = new FunctionElementImporter(new FunctionFileReader(), functionService);
        ParFunImporter<FunctionImportResult> importer = new ParFunImporter<>(
                elementImporter,
                currentProfileCode,
                rootJobDirectoryPath, null, securityContext, true
        );
        FunctionJobResult jobResult = new FunctionJobResult();

        // If importElements throws, the results are never added. The job instead returns a single
        // ERROR carrying the zip structure message built with the exception.
        try {
            importer.importElements();
            jobResult.addImportResults(importer.getImportResults());
        } catch (Exception e) {
            return new FunctionJobResult(GeneralImportStatus.ERROR,
                    Messages.message("parametrization.functions.import.zipStructureError", e)
            );
        }

        return jobResult;
    }

}
