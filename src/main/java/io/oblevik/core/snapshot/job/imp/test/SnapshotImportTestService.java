package io.oblevik.core.snapshot.job.imp.test;

import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface SnapshotImportTestService {

    /**
     * Imports the given test case files; with "remove not in snapshot" the stored test cases that
     * are not among them (and pass the name filter) are deleted.
     */
    List<TestImportResult> importTests(List<Path> testFiles, ElementConfiguration configuration) throws IOException;
}
