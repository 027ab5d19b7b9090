/*
 * Import job for the TEST element. It gathers every regular file below the job directory,
 * including subdirectories, and passes them with the element configuration to the test service.
 * The returned results are collected into a TestJobResult. Any exception turns the job result into
 * an ERROR carrying the exception message.
 */
package io.oblevik.core.snapshot.job.imp.test;

import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.imp.ImportJob;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;
import org.springframework.security.core.context.SecurityContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Imports every file under the job directory as one test case.
 */
public class TestImportJob extends ImportJob {

    private final SnapshotImportTestService testService;
    private final ElementConfiguration configuration;

    public TestImportJob(SnapshotImportTestService testService, ElementConfiguration configuration, Path rootJobDirectoryPath,
                         SecurityContext securityContext) {
        super(rootJobDirectoryPath, securityContext);
        this.testService = testService;
        this.configuration = configuration;
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.TEST;
    }

    @Override
    public ImportJobResult<? extends ImportResult> importElements() {
        TestJobResult jobResult = new TestJobResult();
        try {
            // Results are added only after importTests returns, so when it throws, the job result
            // holds no results and only the error.
            testService.importTests(listFiles(), configuration).forEach(jobResult::addImportResult);
        } catch (Exception e) {
            log.error("Error importing tests snapshot", e);
            jobResult.setError(e.getMessage());
        }
        return jobResult;
    }

    private List<Path> listFiles() throws IOException {
        if (!Files.isDirectory(rootJobDirectoryPath)) {
            // When the path is not a directory, no files are passed on; if remove-not-in-snapshot
            // is set, every stored test case the name filter accepts is then deleted.
            return List.of();
        }
        try (Stream<Path> paths = Files.walk(rootJobDirectoryPath)) {
            // Sorting the paths gives a fixed import order, and try-with-resources closes the
            // directory handles that Files.walk keeps open.
            return paths.filter(Files::isRegularFile).sorted().toList();
        }
    }
}
