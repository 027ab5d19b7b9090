/*
 * Reads all test cases, keeps those whose name passes the configured name filter, and writes each
 * one's stored content as a UTF-8 JSON file below the TEST root. Returns that root, or null when
 * no test passes. A file that already exists is logged and skipped, and other I/O errors abort
 * with ExportSnapshotException.
 */
package io.oblevik.core.snapshot.job.exp.test;

import io.oblevik.core.domain.mp.test.TestCaseBundle;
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
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Writes each stored test case (outside packages) as "&lt;name&gt;.json" holding its stored content.
 */
@Slf4j
@Service
public class SnapshotExportTestServiceImpl implements SnapshotExportTestService {

    /**
     * Filled with the test name, so "login" gives "login.json".
     */
    static final String TEST_FILE_TEMPLATE = "%s.json";

    private final TestRepository testRepository;

    public SnapshotExportTestServiceImpl(TestRepository testRepository) {
        this.testRepository = testRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Path process(Path rootPath, ElementConfiguration elementConfiguration) {
        // Filtering runs before the empty check, so a filter that matches no test also yields null
        // and no TEST directory.
        List<TestCaseBundle> tests = testRepository.getAllTestCasesRaw().stream()
                .filter(FilterUtils.createNameFilterPredicate(FilterUtils.getNameFilter(elementConfiguration), TestCaseBundle::getName, false))
                .toList();
        if (tests.isEmpty()) {
            return null;
        }
        try {
            Path testsPath = PathUtils.createPath(rootPath, SnapshotElement.TEST.getRootDirectory());
            for (TestCaseBundle test : tests) {
                try {
                    Path file = PathUtils.createFile(testsPath, String.format(TEST_FILE_TEMPLATE, test.getName()));
                    // A null content is written as an empty file, because Files.writeString would
                    // reject a null string.
                    Files.writeString(file, test.getContent() == null ? "" : test.getContent(), StandardCharsets.UTF_8);
                } catch (FileAlreadyExistsException e) {
                    log.error("Error exporting test case '{}' - file already exists", test.getName(), e);
                }
            }
            return testsPath;
        } catch (IOException e) {
            // Other I/O errors end the export, and files already written stay in place.
            log.error("Error exporting test snapshot", e);
            throw new ExportSnapshotException("Error exporting test snapshot", e);
        }
    }
}
