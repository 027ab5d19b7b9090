/*
 * Runs the test-package part of a snapshot import. It lists the immediate entries of the job's
 * root directory, hands them to the service with the element configuration, and copies each
 * returned result into a TestPackageJobResult. Any exception from listing or importing is logged
 * and stored as the job's error message, so the caller receives a result object instead of an
 * exception.
 */
package io.oblevik.core.snapshot.job.imp.testpackage;

import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.imp.ImportJob;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.context.SecurityContext;

public class TestPackageImportJob extends ImportJob {

    private final SnapshotImportTestPackageService testPackageService;
    private final ElementConfiguration configuration;

    public TestPackageImportJob(SnapshotImportTestPackageService testPackageService, ElementConfiguration configuration, Path rootJobDirectoryPath, SecurityContext securityContext) {
        super(rootJobDirectoryPath, securityContext);
        this.testPackageService = testPackageService;
        this.configuration = configuration;
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.TEST_PACKAGE;
    }

    @Override
    public ImportJobResult<? extends ImportResult> importElements() {
        // A fresh result per call; if the service throws, the result holds no entries, only the
        // error message.
        TestPackageJobResult jobResult = new TestPackageJobResult();
        try {
            importTestPackages(jobResult, configuration);
        } catch (Exception e) {
            log.error("Error importing test packages snapshot", e);
            jobResult.setError(e.getMessage());
        }
        return jobResult;
    }

    private void importTestPackages(TestPackageJobResult jobResult, ElementConfiguration configuration) throws IOException {
        List<Path> testPackageDirectories = new ArrayList<>();
        // Lists only the immediate entries, files as well as directories, and passes each one on
        // as a package directory.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(rootJobDirectoryPath)) {
            for (Path testPackageDirectory : stream) {
                testPackageDirectories.add(testPackageDirectory);
            }
        } catch (NotDirectoryException e) {
            log.debug("Skipping path: {}", rootJobDirectoryPath);
        }
        testPackageService.importTestPackages(testPackageDirectories, configuration).forEach(jobResult::addImportResult);
    }
}
