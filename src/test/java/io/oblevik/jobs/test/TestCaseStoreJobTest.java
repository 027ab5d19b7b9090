/*
 * Checks how test cases and test packages are stored, listed, loaded and deleted through
 * TestRepository, and how Excel workbooks are read by the single-case and batch readers. Each test
 * first signs in with a login and a profile. The storage tests build cases with testCase, save
 * them, find them again by name through descriptor and load them by id. The reading tests build an
 * in-memory workbook with workbook and fill, pass it to a reader together with a Recorder, and
 * then assert on what the Recorder captured from the reader's callbacks.
 */
package io.oblevik.jobs.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.JobTestSupport;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.RhinoFunctionDto;
import io.oblevik.core.mp.api.dto.test.TestCasePackageDescriptor;
import io.oblevik.core.mp.api.dto.test.TestDescriptor;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.test.MissingExcelSheetImportException;
import io.oblevik.core.mp.service.test.TestElementReadingHandler;
import io.oblevik.core.mp.service.test.TestRepository;
import io.oblevik.core.mp.service.test.VerificationType;
import io.oblevik.core.mp.test.TestCase;
import io.oblevik.core.mp.test.TestElementType;
import io.oblevik.core.mp.test.packaging.reader.BatchTesterReader;
import io.oblevik.core.mp.test.packaging.reader.SingleTestCaseReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** T1: store, list, load and delete test cases and packages; read them from Excel. */
class TestCaseStoreJobTest extends JobTestSupport {

    @Autowired
    TestRepository testRepository;
    @Autowired
    SingleTestCaseReader singleTestCaseReader;
    @Autowired
    BatchTesterReader batchTesterReader;
    @Autowired
    FunctionManager functionManager;

    /**
     * Every case built here has the same sandbox argument, age set to 30, and exactly one FUNCTION
     * element. The assertion on test parameters relies on that single fixed argument.
     */
    static TestCase testCase(String name, String function, String expected) {
        TestCase tc = new TestCase();
        tc.setName(name);
        tc.addSandboxArgument("age", "30");
        tc.addTestElement(TestElementType.FUNCTION, function, expected);
        return tc;
    }

    /**
     * Scans all available descriptors and takes the first one whose name matches exactly. If no
     * descriptor matches, orElseThrow fails the test with NoSuchElementException instead of
     * returning null.
     */
    private TestDescriptor descriptor(String name) {
        return testRepository.getAvailableTestCases().stream().filter(d -> d.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void savesListsLoadsAndDeletesATestCase() {
        signIn("tc_t1a", "TCP1");
        testRepository.saveTestCase(testCase("tcT1Case", "fnT1", "1"));
        // The same name is saved a second time. The later assertions expect one element whose
        // expected value is "2", so the second save replaces the stored content rather than adding
        // a second element.
        testRepository.saveTestCase(testCase("tcT1Case", "fnT1", "2"));

        TestDescriptor descriptor = descriptor("tcT1Case");
        // The descriptor records the login that was signed in when the case was saved.
        assertThat(descriptor.getModifiedBy()).isEqualTo("tc_t1a");
        TestCase loaded = testRepository.getTestCaseById(descriptor.getId(), "TCP1");
        assertThat(loaded.getTestElements()).singleElement().satisfies(e -> {
            assertThat(e.getName()).isEqualTo("fnT1");
            assertThat(e.getExpectedValue()).isEqualTo("2");
        });
        assertThat(loaded.getTestParameters()).singleElement().satisfies(a -> assertThat(a.getValue()).isEqualTo("30"));
        // Only one of the two requested names exists, so a result of size 1 shows that unknown
        // names are skipped rather than causing a failure.
        assertThat(testRepository.getTestCasesByNameIn(Set.of("tcT1Case", "tcT1None"), "TCP1")).hasSize(1);

        testRepository.removeTestCase(descriptor.getId());
        assertThat(testRepository.existsTestCaseWithName("tcT1Case")).isFalse();
        // Once the case is removed, loading it by its old id throws IllegalStateException instead
        // of returning null.
        assertThatThrownBy(() -> testRepository.getTestCaseById(descriptor.getId(), "TCP1"))
                .isInstanceOf(IllegalStateException.class);
    }

    @Test
    void savesAPackageAsFreshTestCasesInItsOrder() {
        signIn("tc_t1b", "TCP1");
        testRepository.saveTestPackage("tcT1Pack", List.of(testCase("tcT1P1", "fnA", "1"), testCase("tcT1P2", "fnB", "2")));
        // The second save under the same package name replaces the first package. The package then
        // counts 2 cases, in the order tcT1P2, tcT1P3, and tcT1P1 no longer exists as a test case.
        testRepository.saveTestPackage("tcT1Pack", List.of(testCase("tcT1P2", "fnB", "3"), testCase("tcT1P3", "fnC", "4")));

        TestCasePackageDescriptor pack = testRepository.getAvailableTestPackages().stream()
                .filter(p -> p.getName().equals("tcT1Pack")).findFirst().orElseThrow();
        assertThat(pack.getTestCaseCount()).isEqualTo(2L);
        assertThat(testRepository.getTestPackageById(pack.getId(), "TCP1")).extracting(TestCase::getName)
                .containsExactly("tcT1P2", "tcT1P3");
        assertThat(testRepository.existsTestCaseWithName("tcT1P1")).isFalse();
    }

    @Test
    void readsASingleTestCaseWorkbook() throws IOException {
        signIn("tc_t1c", "TCP1");
        // Registers a rhino function fnT1Read(ctx, a) that returns a + 1 in profile TCP1. The
        // workbook headers below name this function, and the reader resolves them in the same
        // profile.
        FunctionDto f = new FunctionDto(0, "fnT1Read", "rhino");
        RhinoFunctionDto impl = new RhinoFunctionDto("fnT1Read");
        impl.setArguments("ctx, a");
        impl.setBody("return a + 1;");
        f.setImpl(impl);
        f.setProfileCode("TCP1");
        functionManager.createOrUpdateFunction(f, "TCP1");

        // The CONFIG rows supply verification type "absolute" and tolerance "0.5". In the data
        // sheet, the data row gives age 30, the value 5 under fnT1Read#a and 6 under fnT1Read. The
        // assertions show these become one parameter, one argument and one expected value, and
        // that the "result" column produces no element.
        byte[] xlsx = workbook("TEST CASE",
                new String[][]{{"VERIFICATION TYPE", "VALUE"}, {"VERIFICATION TYPE", "absolute"}, {"TOLERANCE", "0.5"}},
                new String[][]{{"name", "age", "fnT1Read#a", "#", "fnT1Read", "##", "result"},
                        {"tcT1Read", "30", "5", "", "6", "", "ignored"}});
        Recorder recorder = new Recorder();
        singleTestCaseReader.read(new ByteArrayInputStream(xlsx), recorder, "TCP1");

        // succeeded is 1 because readingSucceed reports the zero-based index of the single data
        // row, which sits below the header row.
        assertThat(recorder.failure).isNull();
        assertThat(recorder.succeeded).isEqualTo(1);
        assertThat(recorder.type).isEqualTo(VerificationType.ABSOLUTE);
        assertThat(recorder.tolerance).isEqualTo("0.5");
        TestCase read = recorder.cases.get(0);
        assertThat(read.getName()).isEqualTo("tcT1Read");
        assertThat(read.getTestParameters()).singleElement().satisfies(a -> {
            assertThat(a.getCode()).isEqualTo("age");
            assertThat(a.getValue()).isEqualTo("30");
        });
        assertThat(read.getTestElements()).singleElement().satisfies(e -> {
            assertThat(e.getElementType()).isEqualTo(TestElementType.FUNCTION);
            assertThat(e.getExpectedValue()).isEqualTo("6");
            assertThat(e.getFunctionArguments()).singleElement().satisfies(a -> assertThat(a.getValue()).isEqualTo("5"));
        });
    }

    @Test
    void batchWorkbookWithoutCasesSheetFailsReading() throws IOException {
        signIn("tc_t1d", "TCP1");
        // The data sheet is named "TEST CASE", as in the single-case test. The batch reader
        // reports MissingExcelSheetImportException at row 0 and emits no cases.
        byte[] xlsx = workbook("TEST CASE", new String[][]{{"KEY", "VALUE"}}, new String[][]{{"name"}, {"x"}});
        Recorder recorder = new Recorder();

        batchTesterReader.read(new ByteArrayInputStream(xlsx), recorder, "TCP1");

        assertThat(recorder.failure).isInstanceOf(MissingExcelSheetImportException.class);
        assertThat(recorder.failedAt).isZero();
        assertThat(recorder.cases).isEmpty();
    }

    /**
     * Builds an xlsx file in memory with the CONFIG sheet first and the named data sheet second.
     * The workbook must be written to the stream before the bytes are taken, and
     * try-with-resources closes both the workbook and the stream.
     */
    static byte[] workbook(String dataSheet, String[][] config, String[][] data) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            fill(wb.createSheet("CONFIG"), config);
            fill(wb.createSheet(dataSheet), data);
            wb.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Creates one sheet row per array row, using zero-based indexes for rows and columns. An empty
     * string creates no cell at all, so that cell is absent from the sheet rather than holding an
     * empty value. A null entry would throw NullPointerException at isEmpty.
     */
    private static void fill(Sheet sheet, String[][] rows) {
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                if (!rows[r][c].isEmpty()) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
        }
    }

    /**
     * Collects every reader callback: cases accumulates all cases that were read, while the other
     * fields keep only the last value reported. failedAt and succeeded start at values no row
     * index takes, so an assertion can tell whether the callback fired.
     */
    static class Recorder implements TestElementReadingHandler {
        final List<TestCase> cases = new ArrayList<>();
        Throwable failure;
        /**
         * Stays at Integer.MIN_VALUE until readingFailed is called. The batch test asserts zero,
         * so that failure is reported at row 0.
         */
        int failedAt = Integer.MIN_VALUE;
        int succeeded = -1;
        VerificationType type;
        String tolerance;

        @Override
        public void testCaseRead(TestCase testCase, int total, int rowNumber) {
            cases.add(testCase);
        }

        @Override
        public void readingSucceed(int rowNumber) {
            succeeded = rowNumber;
        }

        @Override
        public void readingFailed(Throwable exception, int rowNumber) {
            failure = exception;
            failedAt = rowNumber;
        }

        @Override
        public void setVerificationType(VerificationType type) {
            this.type = type;
        }

        @Override
        public void setTolerance(String tolerance) {
            this.tolerance = tolerance;
        }
    }
}
