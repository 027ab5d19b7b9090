/*
 * Imports test cases from snapshot files in one transaction. It first loads the raw content of the
 * stored test cases by name. For each file whose name ends in ".json", it compares the file text
 * with the stored content: identical files are skipped, and the rest are parsed, renamed and
 * saved. Files with other names, and content that cannot be parsed, become WARNING results instead
 * of failing the run. When the configuration asks to remove test cases not in the snapshot, stored
 * names without a matching file that pass the name filter are deleted and reported after the file
 * results.
 */
package io.oblevik.core.snapshot.job.imp.test;

import io.oblevik.core.domain.mp.test.TestCaseBundle;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.mp.service.test.TestRepository;
import io.oblevik.core.mp.service.util.ObjectReaderWriter;
import io.oblevik.core.mp.test.TestCase;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.FilterUtils;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Imports test cases from "&lt;name&gt;.json" files holding the stored test case content; unchanged
 * test cases are skipped.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SnapshotImportTestServiceImpl implements SnapshotImportTestService {

    /**
     * The whole file name must match. The greedy group takes everything before the final ".json",
     * so "a.json" gives "a" and "a.json.json" gives "a.json", while "a.JSON" does not match.
     */
    private static final Pattern TEST_FILE_PATTERN = Pattern.compile("(.*)(\\.json)");

    private final TestRepository testRepository;
    private final ObjectReaderWriter objectReaderWriter;

    @Transactional
    @Override
    public List<TestImportResult> importTests(List<Path> testFiles, ElementConfiguration configuration) throws IOException {
        Map<String, String> existing = new HashMap<>();
        for (TestCaseBundle bundle : testRepository.getAllTestCasesRaw()) {
            // If the repository returns the same name twice, the first bundle for that name wins.
            existing.putIfAbsent(bundle.getName(), bundle.getContent());
        }
        List<TestImportResult> results = new ArrayList<>();
        Set<String> namesInSnapshot = new HashSet<>();
        for (Path file : testFiles) {
            String fileName = file.getFileName().toString();
            Matcher matcher = TEST_FILE_PATTERN.matcher(fileName);
            if (!matcher.matches()) {
                results.add(result(GeneralImportStatus.WARNING, TestImportResult.Action.SKIPPED, fileName,
                        Messages.message("snapshot.import.test.fileName.notValid")));
                continue;
            }
            String name = matcher.group(1);
            // The name is recorded before its content is checked, so a stored test case whose file
            // cannot be parsed is kept rather than deleted.
            namesInSnapshot.add(name);
            // An IOException from reading a file ends the whole import instead of producing a
            // result for that file.
            results.add(importTest(name, Files.readString(file, StandardCharsets.UTF_8), existing));
        }
        if (configuration != null && FilterUtils.isRemoveNotInSnapshot(configuration)) {
            results.addAll(deleteNotInSnapshot(existing.keySet(), namesInSnapshot, configuration));
        }
        return results;
    }

    private TestImportResult importTest(String name, String content, Map<String, String> existing) {
        // The comparison is exact text equality, so a change in whitespace alone counts as a
        // change and leads to a save.
        if (existing.containsKey(name) && content.equals(existing.get(name))) {
            return result(GeneralImportStatus.SKIP, TestImportResult.Action.SKIPPED, name,
                    Messages.message("snapshot.import.test.skipped.no.changes"));
        }
        TestCase testCase;
        try {
            testCase = objectReaderWriter.read(TestCase.class, content);
        } catch (Exception e) {
            log.debug("invalid test case {}", name, e);
            return result(GeneralImportStatus.WARNING, TestImportResult.Action.SKIPPED, name,
                    Messages.message("snapshot.import.test.content.notValid"));
        }
        // The name always comes from the file name and overrides any name held in the content.
        testCase.setName(name);
        testRepository.saveTestCase(testCase);
        return result(GeneralImportStatus.OK,
                existing.containsKey(name) ? TestImportResult.Action.UPDATED : TestImportResult.Action.CREATED, name, null);
    }

    private List<TestImportResult> deleteNotInSnapshot(Set<String> existingNames, Set<String> namesInSnapshot,
                                                       ElementConfiguration configuration) {
        Set<String> toDelete = existingNames.stream()
                .filter(name -> !namesInSnapshot.contains(name))
                .filter(FilterUtils.createNameFilterPredicate(FilterUtils.getNameFilter(configuration), Function.identity(), false))
                .collect(Collectors.toSet());
        if (toDelete.isEmpty()) {
            return List.of();
        }
        testRepository.deleteTestCaseBundlesByNameIn(toDelete);
        log.info("Flag 'remove not in snapshot' is set. Deleted test cases: {}", toDelete);
        // Sorted in natural String order so the deleted entries appear in a stable order; each is
        // reported as OK.
        return toDelete.stream().sorted()
                .map(name -> result(GeneralImportStatus.OK, TestImportResult.Action.DELETED, name, null))
                .toList();
    }

    private static TestImportResult result(GeneralImportStatus status, TestImportResult.Action action, String name, String message) {
        return TestImportResult.builder().importStatus(status).action(action).name(name).message(message).build();
    }
}
