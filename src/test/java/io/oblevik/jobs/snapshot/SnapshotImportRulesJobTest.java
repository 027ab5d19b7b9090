/*
 * Integration tests of snapshot import rules: refusals, warnings that stop autocommit, skipping
 * unchanged content, removing elements missing from the snapshot, and isolating a broken element.
 * `importZip` builds the default import configuration for a zip, turns autocommit on, applies
 * optional overrides and waits on the facade's future, so each test reads a finished result. Most
 * tests follow the same path: sign in, create content, publish, wait for the heads, export with a
 * code prefix, optionally retoken or edit the zip in place, and import. Retokening lets a snapshot
 * go into a fresh profile where none of its codes exist yet.
 */
package io.oblevik.jobs.snapshot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.function.FunctionImportResult;
import io.oblevik.core.mp.service.test.TestRepository;
import io.oblevik.core.mp.test.TestCase;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.SnapshotConfiguration;
import io.oblevik.core.snapshot.configuration.imp.ConfigOverwritten;
import io.oblevik.core.snapshot.configuration.imp.ImportConfiguration;
import io.oblevik.core.snapshot.export.SnapshotExportResult;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;
import io.oblevik.core.snapshot.job.imp.result.FunctionJobResult;
import io.oblevik.core.snapshot.job.imp.testpackage.TestPackageImportResult;
import io.oblevik.core.snapshot.job.imp.testpackage.TestPackageJobResult;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

/** S1/S2 refusals and S6: cleaning up after an import. */
class SnapshotImportRulesJobTest extends SnapshotJobSupport {

    @Autowired TestRepository testRepository;

    /**
     * `overwritten` may be null, which keeps the default configuration. The import runs with the
     * current security context, and `get()` blocks until it ends, so a failure of the future fails
     * the test.
     */
    private SnapshotImportResult importZip(Path zip, String profile, ConfigOverwritten overwritten) throws Exception {
        ImportConfiguration configuration = ImportConfiguration.createDefaultImportConfiguration(zip);
        configuration.setAutocommitEnabled(true);
        configuration.setConfigOverwritten(overwritten);
        return snapshotFacade.importSnapshot(configuration, SecurityContextHolder.getContext(), profile, zip.toString()).get();
    }

    @Test
    void exportWithoutElementsFailsAndImportOfEmptyOrMissingZipIsReported() throws Exception {
        signIn("snp_rules", "SNPEPROF");
        // A configuration with no elements is refused: the export is not successful, has no zip
        // path and reports the generic error message.
        SnapshotExportResult export = snapshotFacade.exportSnapshot(new SnapshotConfiguration(),
                SecurityContextHolder.getContext(), "SNPEPROF", JobStopper.working()).get();
        assertThat(export.isSuccessful()).isFalse();
        assertThat(export.getSnapshotZipPath()).isNull();
        assertThat(export.getMessage()).isEqualTo("The snapshot could not be exported because of an unexpected error");

        // The zip holds only an empty text entry and no element directory, so the import has
        // nothing to run: a WARNING with no job results.
        Path empty = Files.createTempFile("snp-empty", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(empty))) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.closeEntry();
        }
        SnapshotImportResult nothing = importZip(empty, "SNPEPROF", null);
        assertThat(nothing.getImportStatus()).isEqualTo(GeneralImportStatus.WARNING);
        assertThat(nothing.getJobResults()).isEmpty();

        // The nanoTime suffix gives a path next to the temp file that is never created, and
        // importing it is reported as an ERROR.
        Path missing = empty.resolveSibling("snp-missing-" + System.nanoTime() + ".zip");
        SnapshotImportResult failed = importZip(missing, "SNPEPROF", null);
        assertThat(failed.getImportStatus()).isEqualTo(GeneralImportStatus.ERROR);
    }

    @Test
    void parameterWithEmptyMatrixIsImportedWithWarningAndNotAutocommitted() throws Exception {
        signIn("snp_empty", "SNPHPROF");
        // An empty row list makes the helper skip adding rows, so the parameter has an empty data
        // sheet.
        createParameter("snphEmpty", "SNPHPROF", List.of());
        publish();
        awaitHeads(List.of("snphEmpty"), List.of());
        // Retokened from "snph" to "snpi", so snphEmpty arrives in SNPIPROF as snpiEmpty.
        Path zip = retoken(export("SNPHPROF", "snph", SnapshotElement.PARAM, SnapshotElement.PROFILE), "snph", "snpi");

        SnapshotImportResult result = importZip(zip, "SNPIPROF", null);

        assertThat(result.getImportStatus()).isEqualTo(GeneralImportStatus.WARNING);
        // Exactly one parameter result, a warning about the empty data sheet.
        assertThat(result.findJobResult(SnapshotElement.PARAM).orElseThrow().getResults())
                .extracting(r -> r.getImportStatus(), r -> r.getMessage())
                .containsExactly(tuple(GeneralImportStatus.WARNING, "The data sheet has no rows"));
        // a warning stops the autocommit: the imported parameter waits in the session
        assertThat(workSessionService.getElementsForWorkSession(workSessionService.getWorkSessionId()))
                .extracting(e -> e.getElementCode()).contains("snpiEmpty");
        // The imported parameter is not among the published heads.
        assertThat(parameters.getAll(true, false)).noneMatch(p -> p.getCode().equals("snpiEmpty"));
    }

    @Test
    void reimportOfUnchangedSnapshotSkipsEveryElement() throws Exception {
        signIn("snp_again", "SNPGPROF");
        createFunction("snpgFun", "SNPGPROF", "return a - 1;");
        publish();
        awaitHeads(List.of(), List.of("snpgFun"));
        // No retoken: the snapshot goes back into the profile it came from, whose content is
        // unchanged.
        Path zip = export("SNPGPROF", "snpg", SnapshotElement.FUNCTION, SnapshotElement.PROFILE);

        SnapshotImportResult again = importZip(zip, "SNPGPROF", null);

        // With both elements unchanged, each reports SKIP and the overall status is OK.
        assertThat(again.getImportStatus()).as(again.toString()).isEqualTo(GeneralImportStatus.OK);
        assertThat(again.findJobResult(SnapshotElement.FUNCTION).orElseThrow().getResults())
                .extracting(r -> r.getImportStatus()).containsExactly(GeneralImportStatus.SKIP);
        assertThat(again.findJobResult(SnapshotElement.PROFILE).orElseThrow().getResults())
                .extracting(r -> r.getImportStatus()).containsExactly(GeneralImportStatus.SKIP);
        // nothing was written: no work session was opened
        assertThat(workSessionService.getWorkSession(false)).isNull();
    }

    @Test
    void importRemovesUnusedFunctionsMissingFromSnapshotAndKeepsUsedOnes() throws Exception {
        signIn("snp_clean", "SNPFPROF");
        // The body of snpfKeep contains the text 'snpfUsed', which is what makes snpfUsed count as
        // used.
        createFunction("snpfKeep", "SNPFPROF", "return a + 'snpfUsed';");
        publish();
        awaitHeads(List.of(), List.of("snpfKeep"));
        // Only snpfKeep exists at export time, so the snapshot lacks the two functions created
        // below.
        Path zip = export("SNPFPROF", "snpf", SnapshotElement.FUNCTION);

        // created after the export, so absent from the snapshot
        createFunction("snpfGone", "SNPFPROF", "return a;");
        createFunction("snpfUsed", "SNPFPROF", "return a;");
        publish();
        awaitHeads(List.of(), List.of("snpfGone", "snpfUsed"));

        // Imported with this function override, both functions absent from the snapshot are
        // reported as removals.
        SnapshotImportResult result = importZip(zip, "SNPFPROF", ConfigOverwritten.builder()
                .functionConfig(new ConfigOverwritten.FunctionConfigOverwritten(true, false, false)).build());

        // the used function is kept and reported, which makes the import a WARNING: no autocommit,
        // the removal waits in the session
        assertThat(result.getImportStatus()).as(result.toString()).isEqualTo(GeneralImportStatus.WARNING);
        FunctionJobResult functionResult = result.<FunctionJobResult>findJobResult(SnapshotElement.FUNCTION).orElseThrow();
        // Only snpfGone is deleted, so the counter is 1; snpfUsed is kept and reported with a
        // WARNING.
        assertThat(functionResult.getDeletedCounter()).hasValue(1);
        assertThat(functionResult.getResults())
                .filteredOn(r -> r.getAction() == ImportResult.ImportAction.REMOVAL)
                .extracting(FunctionImportResult::getFunctionCode, FunctionImportResult::getImportStatus)
                .containsExactlyInAnyOrder(tuple("snpfGone", GeneralImportStatus.OK), tuple("snpfUsed", GeneralImportStatus.WARNING));
        // The session holds one DELETE, for snpfGone only.
        assertThat(workSessionService.getElementsForWorkSession(workSessionService.getWorkSessionId()))
                .filteredOn(e -> e.getOperation() == MpOperation.DELETE)
                .extracting(e -> e.getElementCode()).containsExactly("snpfGone");
        // The function that is in the snapshot stays a published head.
        assertThat(functionHeadExists("snpfKeep")).isTrue();
    }

    @Test
    void functionWithUnknownArgumentTypeFailsAloneAndTheOtherFunctionIsImported() throws Exception {
        signIn("snp_argtype", "SNPLPROF");
        createFunction("snplGood", "SNPLPROF", "return a * 2;");
        createFunction("snplBad", "SNPLPROF", "return a * 3;");
        publish();
        awaitHeads(List.of(), List.of("snplGood", "snplBad"));
        // Retokened from "snpl" to "snpm" so both functions are new in SNPMPROF.
        Path zip = retoken(export("SNPLPROF", "snpl", SnapshotElement.FUNCTION), "snpl", "snpm");
        // the type of an argument of snpmBad names no data type constant
        try (FileSystem zipFs = FileSystems.newFileSystem(zip, Map.of());
             Stream<Path> files = Files.walk(zipFs.getPath(SnapshotElement.FUNCTION.getRootDirectory().toString()))) {
            // The file of snpmBad is found by its name prefix under the function root directory.
            Path bad = files.filter(f -> f.getFileName().toString().startsWith("snpmBad.")).findFirst().orElseThrow();
            // Only the first "OBJECT" type is replaced, and the pattern tolerates spaces around
            // the equals sign.
            Files.writeString(bad, Files.readString(bad).replaceFirst("type\\s*=\\s*\"OBJECT\"", "type = \"decimal\""));
            // Checks that the edit happened; otherwise the import below would not test a bad type.
            assertThat(Files.readString(bad)).contains("type = \"decimal\"");
        }
        // Signs in again with the target profile of the import.
        signIn("snp_argtype", "SNPMPROF");

        SnapshotImportResult result = importZip(zip, "SNPMPROF", null);

        FunctionJobResult functionResult = result.<FunctionJobResult>findJobResult(SnapshotElement.FUNCTION).orElseThrow();
        // The bad function fails on its own with ERROR while the good one is imported with OK, in
        // any order.
        assertThat(functionResult.getResults())
                .extracting(FunctionImportResult::getFunctionCode, FunctionImportResult::getImportStatus)
                .containsExactlyInAnyOrder(tuple("snpmGood", GeneralImportStatus.OK), tuple("snpmBad", GeneralImportStatus.ERROR));
    }

    @Test
    void testPackageWithInvalidFileIsKeptNotDeletedAndTheOtherPackageIsImported() throws Exception {
        signIn("snp_pack", "SNPKPROF");
        // The packages are saved directly through the repository, without a work session or
        // publish.
        testRepository.saveTestPackage("snpkPackA", List.of(testCase("snpkCaseA")));
        testRepository.saveTestPackage("snpkPackB", List.of(testCase("snpkCaseB")));
        Path zip = export("SNPKPROF", "snpk", SnapshotElement.TEST_PACKAGE);
        // the snapshot's package A gets a file that is no test case
        try (FileSystem zipFs = FileSystems.newFileSystem(zip, Map.of())) {
            // Adds a file named notes.txt inside package A's directory in the zip.
            Files.writeString(zipFs.getPath(SnapshotElement.TEST_PACKAGE.getRootDirectory().toString(), "snpkPackA", "notes.txt"),
                    "not a test case");
        }
        // B changed after the export, so the import writes the snapshot's B back
        testRepository.saveTestPackage("snpkPackB", List.of(testCase("snpkCaseB2")));

        SnapshotImportResult result = importZip(zip, "SNPKPROF", ConfigOverwritten.builder()
                .testPackageConfig(new ConfigOverwritten.TestPackageConfigOverwritten(true)).build());

        TestPackageJobResult packageResult = result.<TestPackageJobResult>findJobResult(SnapshotElement.TEST_PACKAGE).orElseThrow();
        // Nothing is deleted: package A is skipped because of the bad file but stays in place.
        assertThat(packageResult.getDeletedCounter()).hasValue(0);
        // The skipped package is reported with the offending file name in parentheses; B is
        // reported as UPDATED.
        assertThat(packageResult.getResults())
                .extracting(TestPackageImportResult::getName, TestPackageImportResult::getAction)
                .containsExactlyInAnyOrder(
                        tuple("snpkPackA (notes.txt)", TestPackageImportResult.Action.SKIPPED),
                        tuple("snpkPackB", TestPackageImportResult.Action.UPDATED));
        assertThat(testRepository.existsTestPackageWithName("snpkPackA")).isTrue();
        // B's id is looked up by name among the available packages, then its test cases are read.
        Integer packB = testRepository.getAvailableTestPackages().stream()
                .filter(p -> p.getName().equals("snpkPackB")).findFirst().orElseThrow().getId();
        // B holds the snapshot's case again, not the one saved after the export.
        assertThat(testRepository.getTestPackageById(packB, "SNPKPROF")).extracting(TestCase::getName).containsExactly("snpkCaseB");
    }

    /**
     * A test case with one sandbox argument, age set to "30".
     */
    private static TestCase testCase(String name) {
        TestCase testCase = new TestCase();
        testCase.setName(name);
        testCase.addSandboxArgument("age", "30");
        return testCase;
    }
}
