/*
 * Runs the parameter part of a snapshot import. It sets up a ParamElementImporter with every
 * dictionary fetched at the start, wraps it in a generic ParFunImporter, and copies the importer's
 * results into a ParameterJobResult. Any exception is logged and stored as the result's error, so
 * the method always returns a result.
 */
package io.oblevik.core.snapshot.job.imp.parfun.parameter;

import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.mp.service.DictionaryService;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.job.imp.ImportJob;
import io.oblevik.core.snapshot.job.imp.parfun.ParFunImporter;
import io.oblevik.core.snapshot.job.imp.result.ParameterJobResult;
import io.oblevik.core.threadpool.OblevikThreadPool;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

public class ParameterImportJob extends ImportJob {

    private final SnapshotImportParamService paramService;
    private final String currentProfileCode;
    private final DictionaryService dictionaryService;
    private final OblevikThreadPool oblevikThreadPool;

    public ParameterImportJob(SnapshotImportParamService paramService, Path rootJobDirectoryPath,
                              SecurityContext securityContext, String currentProfileCode, DictionaryService dictionaryService, OblevikThreadPool oblevikThreadPool) {
        super(rootJobDirectoryPath, securityContext);
        this.paramService = paramService;
        this.currentProfileCode = currentProfileCode;
        this.dictionaryService = dictionaryService;
        this.oblevikThreadPool = oblevikThreadPool;
    }

    @Override
    public SnapshotElement getJobName() {
        // Marks this job as handling the PARAM snapshot element.
        return SnapshotElement.PARAM;
    }

    @Override
    public ParameterJobResult importElements() {
        // All dictionaries are loaded once per run, before any element is imported.
        final ParamElementImporter elementImporter = new ParamElementImporter(paramService, dictionaryService.findAllDictionaries(), oblevikThreadPool);
        ParFunImporter<ParameterImportResult> importer = new ParFunImporter<>(elementImporter, currentProfileCode, rootJobDirectoryPath, dictionaryService, securityContext, true);

        final ParameterJobResult parameterJobResult = new ParameterJobResult();
        try {
            log.debug("Parameter import job started");
            importer.importElements();
            // Reached only when importElements returns normally; if it throws, no results from
            // this importer are copied.
            parameterJobResult.addImportResults(importer.getImportResults());
            log.debug("Parameter import job ended with result: {}", parameterJobResult);

        } catch (Exception e) {
            // The stored error is the exception's message, which can be null for exceptions
            // created without one.
            parameterJobResult.setError(e.getMessage());
            log.error(e.getMessage(), e);
        }

        return parameterJobResult;
    }

}
