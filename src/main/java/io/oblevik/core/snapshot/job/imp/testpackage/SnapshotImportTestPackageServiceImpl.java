/*
 * Imports test packages from snapshot directories into the test repository within one Spring
 * transaction. The regular files in each directory become in-memory models, each model is parsed
 * into a test case, and a package is saved only when it is new or differs from the stored copy.
 * The stored packages are read once into a name-to-id map that later steps share: packages that
 * fail to parse are dropped from it, and the optional deletion step removes stored packages whose
 * names appear in no result. Results collect in one list in this order: read failures, then import
 * outcomes, then deletions.
 */
package io.oblevik.core.snapshot.job.imp.testpackage;

import io.oblevik.core.domain.mp.test.TestCasePackage;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.mp.api.dto.test.TestCasePackageDescriptor;
import io.oblevik.core.mp.service.test.TestRepository;
import io.oblevik.core.mp.service.util.ObjectReaderWriter;
import io.oblevik.core.mp.test.TestCase;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import io.oblevik.core.snapshot.configuration.exp.item.FilterUtils;
import io.oblevik.core.snapshot.configuration.exp.item.NameFilter;
import io.oblevik.core.snapshot.job.imp.test.TestCaseModel;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class SnapshotImportTestPackageServiceImpl implements SnapshotImportTestPackageService {

    /**
     * Group 1 is the test name: "login.json" gives "login", "a.json.json" gives "a.json" because
     * the first group is greedy, and "notes.txt" does not match.
     */
    private static final Pattern TEST_FILE_PATTERN = Pattern.compile("(.*)(\\.json)");

    private final TestRepository testRepository;
    private final ObjectReaderWriter objectReaderWriter;

    /**
     * By Spring's default rules, a runtime exception rolls back every save and delete made here,
     * while the checked IOException does not trigger a rollback.
     */
    @Transactional
    @Override
    public List<TestPackageImportResult> importTestPackages(List<Path> testPackageDirectories, ElementConfiguration configuration) throws IOException {
        List<TestPackageImportResult> results = new ArrayList<>();
        // Read failures are added to results here, before any import outcome, and those packages
        // never reach the import step.
        List<TestPackageModel> testPackages = readTestPackages(testPackageDirectories, results);
        // Loaded after reading, so the lookups use the repository state at import time;
        // Collectors.toMap throws IllegalStateException if two stored packages share a name.
        Map<String, Integer> existingTestPackages = getExistingTestPackages();
        results.addAll(importTestPackagesInternal(testPackages, existingTestPackages));
        // Deletion must run after the import so it can see every result name, including the names
        // of packages that failed.
        if (resolveRemoveNotInSnapshotFlag(configuration)) {
            results.addAll(deleteNotInSnapshot(results, existingTestPackages, resolveNameFilter(configuration)));
        }
        return results;
    }

    /**
     * The package name is the directory's last path element. An IOException from reading a file
     * becomes a warning and skips only that package, while one thrown by Files.walk itself
     * propagates and aborts the whole import.
     */
    private static List<TestPackageModel> readTestPackages(List<Path> testPackageDirectories, List<TestPackageImportResult> results) throws IOException {
        List<TestPackageModel> testPackages = new ArrayList<>();
        for (Path testPackageDirectory : testPackageDirectories) {
            String testPackageName = testPackageDirectory.getFileName().toString();
            // Files.walk recurses, so files in nested subdirectories count as test cases of the
            // same package; try-with-resources closes the directory handles.
            try (Stream<Path> paths = Files.walk(testPackageDirectory)) {
                List<Path> testCaseFiles = getFiles(paths);
                List<TestCaseModel> testCases;
                try {
                    testCases = readTestCases(testCaseFiles);
                } catch (IOException e) {
                    // The warning carries the plain package name, so the deletion step later
                    // treats a stored package of that name as present and keeps it.
                    results.add(createResultTestPackageBrokenFile(testPackageName));
                    continue;
                }

                testPackages.add(new TestPackageModel(testPackageName, testCases));
            }
        }
        return testPackages;
    }

    private static TestPackageImportResult createResultTestPackageBrokenFile(String testPackageName) {
        return TestPackageImportResult.builder()
                .importStatus(GeneralImportStatus.WARNING)
                .message(Messages.message("snapshot.import.test.broken-file"))
                .name(testPackageName)
                .build();
    }

    /**
     * Every regular file becomes a model, whatever its extension; a file not named *.json gets a
     * null name, which the import step rejects. Files.readString decodes as UTF-8 and throws on
     * malformed bytes, which the caller reports as a broken file.
     */
    private static List<TestCaseModel> readTestCases(List<Path> testCaseFiles) throws IOException {
        List<TestCaseModel> models = new ArrayList<>();

        for (Path path : testCaseFiles) {
            String name = getTestName(path);
            String content = Files.readString(path);

            models.add(new TestCaseModel(name, path.getFileName().toString(), content));
        }
        return models;
    }

    /**
     * Maps package name to id, for the lookups in the import step and for the deletion step.
     */
    private Map<String, Integer> getExistingTestPackages() {
        return testRepository.getAvailableTestPackages().stream()
                .collect(Collectors.toMap(
                        TestCasePackageDescriptor::getName,
                        TestCasePackageDescriptor::getId
                ));
    }

    /**
     * A package is all-or-nothing: the first test case with a bad name or unparsable content skips
     * the package, discards the cases parsed so far, and saves nothing for it.
     */
    private List<TestPackageImportResult> importTestPackagesInternal(List<TestPackageModel> testPackages, Map<String, Integer> existingTestPackages) {
        List<TestPackageImportResult> results = new ArrayList<>();
        packages:
        for (TestPackageModel testPackage : testPackages) {
            String testPackageName = testPackage.name();
            List<TestCase> testCases = new ArrayList<>();
            for (TestCaseModel testCaseModel : testPackage.testCases()) {
                String testCaseName = testCaseModel.name();
                // Null means the file name did not end in ".json"; the result therefore names the
                // file, since there is no test name.
                if (testCaseName == null) {
                    results.add(createResultTestPackageInvalidTestCaseName(testPackageName, testCaseModel));
                    // This package is neither saved nor deleted; later packages are still imported.
                    existingTestPackages.remove(testPackageName);
                    continue packages;
                }
                try {
                    // Any exception from parsing, not only an I/O error, marks the content
                    // invalid.
                    testCases.add(objectReaderWriter.read(TestCase.class, testCaseModel.content()));
                } catch (Exception e) {
                    results.add(createResultTestPackageInvalidTestCaseContent(testPackageName, testCaseName));
                    // The result's name adds the test case name in parentheses and would not match
                    // in the deletion step, so the plain package name has to leave the map here.
                    existingTestPackages.remove(testPackageName);
                    continue packages;
                }
            }
            // Only packages already stored are compared; a new name is saved directly and reported
            // as created.
            if (existingTestPackages.containsKey(testPackageName)) {
                TestCasePackage existingPackage = testRepository.getTestCasePackageById(existingTestPackages.get(testPackageName));
                if (isTestPackageEquals(testPackage, existingPackage)) {
                    results.add(createResultTestPackageNoChanges(testPackageName));
                } else {
                    // The same save call serves both create and update; only the reported action
                    // differs.
                    testRepository.saveTestPackage(testPackageName, testCases);
                    results.add(createResultTestPackageUpdated(testPackageName));
                }
            } else {
                testRepository.saveTestPackage(testPackageName, testCases);
                results.add(createResultTestPackageCreated(testPackageName));
            }
        }
        return results;
    }

    private static TestPackageImportResult createResultTestPackageInvalidTestCaseName(String testPackageName, TestCaseModel testCaseModel) {
        return TestPackageImportResult.builder()
                .importStatus(GeneralImportStatus.WARNING)
                .action(TestPackageImportResult.Action.SKIPPED)
                .message(Messages.message("snapshot.import.test.fileName.notValid"))
                .name(testPackageName + " (" + testCaseModel.fileName() + ")")
                .build();
    }

    private static TestPackageImportResult createResultTestPackageInvalidTestCaseContent(String testPackageName, String testCaseName) {
        return TestPackageImportResult.builder()
                .importStatus(GeneralImportStatus.WARNING)
                .action(TestPackageImportResult.Action.SKIPPED)
                .name(testPackageName + " (" + testCaseName + ")")
                .message(Messages.message("snapshot.import.test.content.notValid"))
                .build();
    }

    /**
     * SKIP status, unlike the WARNING results above, is what the job result counts as skipped.
     */
    private static TestPackageImportResult createResultTestPackageNoChanges(String testPackageName) {
        return TestPackageImportResult.builder()
                .importStatus(GeneralImportStatus.SKIP)
                .action(TestPackageImportResult.Action.SKIPPED)
                .message(Messages.message("snapshot.import.test.skipped.no.changes"))
                .name(testPackageName)
                .build();
    }

    private static TestPackageImportResult createResultTestPackageUpdated(String testPackageName) {
        return TestPackageImportResult.builder()
                .importStatus(GeneralImportStatus.OK)
                .action(TestPackageImportResult.Action.UPDATED)
                .name(testPackageName)
                .build();
    }

    private static TestPackageImportResult createResultTestPackageCreated(String testPackageName) {
        return TestPackageImportResult.builder()
                .importStatus(GeneralImportStatus.OK)
                .action(TestPackageImportResult.Action.CREATED)
                .name(testPackageName)
                .build();
    }

    /**
     * Stored test cases are rebuilt as models with a null file name and compared with the
     * snapshot's list by List.equals, which needs the same length and pairwise equal models in the
     * same order; a reordered but otherwise identical package counts as changed.
     */
    private static boolean isTestPackageEquals(TestPackageModel testPackage, TestCasePackage existingPackage) {
        return existingPackage.getTestCases().stream()
                .map(it -> new TestCaseModel(it.getName(), null, it.getContent()))
                .toList()
                .equals(testPackage.testCases());
    }

    /**
     * False when the configuration is absent or has no delete item, so deletion happens only when
     * asked for.
     */
    private boolean resolveRemoveNotInSnapshotFlag(ElementConfiguration configuration) {
        if (configuration == null) {
            return false;
        }
        return configuration.getConfigurationItem(CanDeleteElementsConfigurationItem.class)
                .map(CanDeleteElementsConfigurationItem::isShouldDelete)
                .orElse(false);
    }

    private NameFilter resolveNameFilter(ElementConfiguration configuration) {
        if (configuration == null) {
            return NameFilter.none();
        } else {
            return FilterUtils.getNameFilter(configuration);
        }
    }

    /**
     * Keeps only regular files; directories, including the walked root, are dropped.
     */
    private static List<Path> getFiles(Stream<Path> paths) {
        return paths.filter(Files::isRegularFile).toList();
    }

    /**
     * Returns null rather than throwing for a file not named *.json.
     */
    private static String getTestName(Path path) {
        String fileName = path.getFileName().toString();
        Matcher matcher = TEST_FILE_PATTERN.matcher(fileName);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Removing names through keySet() edits the shared map itself. Example: stored {A, B, C}, with
     * B dropped earlier for bad content, leaves {A, C}; removing the result names "A" and "B
     * (x.json)" leaves {C}, and if C passes the filter it is deleted and reported as one DELETED
     * result.
     */
    private List<TestPackageImportResult> deleteNotInSnapshot(List<TestPackageImportResult> results, Map<String, Integer> existingTestPackages, NameFilter nameFilter) {
        List<String> importedTestPackageNames = getImportedTestPackageNames(results);
        Set<String> existingTestPackageNames = existingTestPackages.keySet();
        importedTestPackageNames.forEach(existingTestPackageNames::remove);
        // Only names the filter accepts are deleted, so the filter limits which stored packages
        // this step may touch.
        Set<String> testPackagesToDelete = filterByNameFilter(existingTestPackageNames, nameFilter);
        testRepository.deleteTestCasePackagesByNameIn(testPackagesToDelete);
        log.info("Flag 'remove not in snapshot' is set. Name filter: {}. Deleted test packages: {}", nameFilter, testPackagesToDelete);
        return testPackagesToDelete.stream().map(this::createResultTestPackageDeleted).toList();
    }

    private static Set<String> filterByNameFilter(Set<String> names, NameFilter nameFilter) {
        Predicate<String> nameFilterPredicate = FilterUtils.createNameFilterPredicate(nameFilter, Function.identity(), false);
        return names.stream().filter(nameFilterPredicate).collect(Collectors.toSet());
    }

    /**
     * The name of every result is taken, whatever its status, so created, updated, unchanged and
     * broken-file packages all count as present.
     */
    private static List<String> getImportedTestPackageNames(List<TestPackageImportResult> results) {
        return results.stream()
                .map(TestPackageImportResult::getName)
                .toList();
    }

    private TestPackageImportResult createResultTestPackageDeleted(String name) {
        return TestPackageImportResult.builder()
                .importStatus(GeneralImportStatus.OK)
                .action(TestPackageImportResult.Action.DELETED)
                .name(name)
                .build();
    }
}
