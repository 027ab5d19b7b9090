/*
 * Declares the import of test packages from a list of snapshot directories, under an element
 * configuration, yielding a list of import results.
 */
package io.oblevik.core.snapshot.job.imp.testpackage;

import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface SnapshotImportTestPackageService {

    List<TestPackageImportResult> importTestPackages(List<Path> testPackageDirectories, ElementConfiguration configuration) throws IOException;
}
