/*
 * Reads all test packages and keeps those whose name passes the configured filter. Below the
 * TEST_PACKAGE root it writes one directory per package, with a UTF-8 JSON file per test case
 * holding its stored content. Returns that root, or null when no package passes. An existing test
 * file is logged and skipped, and other I/O errors abort with ExportSnapshotException.
 */
package io.oblevik.core.snapshot.job.exp.testpackage;

import io.oblevik.core.domain.mp.test.TestCaseBundle;
import io.oblevik.core.domain.mp.test.TestCasePackage;
import io.oblevik.core.mp.service.test.TestRepository;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.FilterUtils;
import io.oblevik.core.snapshot.job.exp.ExportSnapshotException;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Writes each test package as a directory "&lt;package&gt;/" with one "&lt;test&gt;.json" per test case,
 * holding the stored content, in package order.
 */
@Slf4j
@Service
public class SnapshotExportTestPackageServiceImpl implements SnapshotExportTestPackageService {

    /**
     * Filled with the test case name, so "login" gives "login.json".
     */
    private static final String TEST_FILE_TEMPLATE = "%s.json";

    private final TestRepository testRepository;

    public SnapshotExportTestPackageServiceImpl(TestRepository testRepository) {
        this.testRepository = testRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Path process(Path rootPath, ElementConfiguration elementConfiguration) {
        // The filter matches package names, and every test case of a kept package is written.
        List<TestCasePackage> packages = testRepository.getAllTestCasePackagesRaw().stream()
                .filter(FilterUtils.createNameFilterPredicate(FilterUtils.getNameFilter(elementConfiguration), TestCasePackage::getName, false))
                .toList();
        // No matching package means no TEST_PACKAGE directory is created.
        if (packages.isEmpty()) {
            return null;
        }
        try {
            Path packagesPath = PathUtils.createPath(rootPath, SnapshotElement.TEST_PACKAGE.getRootDirectory());
            for (TestCasePackage testPackage : packages) {
                // The package name becomes the directory name below the root.
                Path packagePath = PathUtils.createPath(packagesPath, testPackage.getName());
                for (TestCaseBundle testCase : testPackage.getTestCases()) {
                    // The file path is only resolved here, and the existence check below guards
                    // the write.
                    Path file = packagePath.resolve(String.format(TEST_FILE_TEMPLATE, testCase.getName()));
                    // Without this check writeString would overwrite the earlier file, because its
                    // default options truncate an existing one. Example: of two test cases named
                    // "x" in one package, the first file is kept and the second is logged and
                    // skipped.
                    if (Files.exists(file)) {
                        log.error("Error exporting test case '{}' of package '{}' - file already exists", testCase.getName(), testPackage.getName());
                        continue;
                    }
                    // A null content becomes an empty file, because writeString rejects a null
                    // string.
                    Files.writeString(file, testCase.getContent() == null ? "" : testCase.getContent(), StandardCharsets.UTF_8);
                }
            }
            return packagesPath;
        } catch (IOException e) {
            // The first other I/O error ends the export, and earlier files remain.
            log.error("Error exporting test package snapshot", e);
            throw new ExportSnapshotException("Error exporting test package snapshot", e);
        }
    }
}
