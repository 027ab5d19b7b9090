/*
 * Runs the flow part of a snapshot import. It wires a FlowFileReader and a FlowElementImporter
 * into a ParFunImporter rooted at the job directory, runs it, and wraps the collected per-flow
 * results in a FlowJobResult.
 */
package io.oblevik.core.snapshot.job.imp.parfun.flow;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.function.FunctionImportResult;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.job.imp.ImportJob;
import io.oblevik.core.snapshot.job.imp.parfun.ParFunElementImporter;
import io.oblevik.core.snapshot.job.imp.parfun.ParFunImporter;
import io.oblevik.core.snapshot.job.imp.parfun.function.ElementFileReader;
import io.oblevik.core.snapshot.job.imp.parfun.function.SnapshotImportFunctionService;
import io.oblevik.core.snapshot.job.imp.result.FlowJobResult;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

public class FlowImportJob extends ImportJob {

    private final SnapshotImportFunctionService importService;
    private final String currentProfileCode;

    public FlowImportJob(SnapshotImportFunctionService importService, Path rootJobDirectoryPath,
                         SecurityContext securityContext, String currentProfileCode) {
        super(rootJobDirectoryPath, securityContext);
        this.importService = importService;
        this.currentProfileCode = currentProfileCode;
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.FLOW;
    }

    @Override
    public ImportJobResult<? extends ImportResult> importElements() {
        // Reader and importers are created on each importElements call, so no state carries over
        // between runs.
        ElementFileReader fileReader = new FlowFileReader();
        ParFunElementImporter<FunctionImportResult> elementImporter = new FlowElementImporter(fileReader, importService);

        ParFunImporter<FunctionImportResult> importer = new ParFunImporter<>(elementImporter, currentProfileCode, rootJobDirectoryPath);

        FlowJobResult jobResult = new FlowJobResult();

        // Any exception from the traversal or from collecting results drops all partial results
        // and returns one ERROR result with the zip-structure message, with the exception passed
        // as its argument.
        try {
            importer.importElements();
            jobResult.addImportResults(importer.getImportResults());
            return jobResult;
        }catch (Exception e) {
            return new FlowJobResult(
                    GeneralImportStatus.ERROR,
                    Messages.message("parametrization.functions.import.zipStructureError", e)
            );
        }
    }
}
