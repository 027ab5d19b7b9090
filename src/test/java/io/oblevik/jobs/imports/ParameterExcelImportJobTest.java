/*
 * Imports parameter definitions and entries from xlsx workbooks, one at a time, in a zip or
 * alongside an ONNX model, then checks the stored parameter, its entries and the per-file
 * statuses. Each workbook is built by workbook from a JSON definition split over a Configuration
 * sheet, plus an optional Mark sheet and a Data sheet of product/rate rows. All importers in a
 * test share one ExcelImportProperties and therefore one ImportStatus, whose list of file statuses
 * grows with each imported file and is asserted in full. Zip imports need a fixed call order:
 * scanForLinks over every entry, then importZipEntry over every entry, then finishZipImport.
 */
package io.oblevik.jobs.imports;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.imports.ImportStatus.FileImportStatus;
import io.oblevik.core.imports.parameter.excel.ExcelImportProperties;
import io.oblevik.core.imports.parameter.excel.ExcelZipFileParameterImporter;
import io.oblevik.core.imports.parameter.excel.ExcelZipFileParameterService;
import io.oblevik.core.imports.parameter.excel.ParameterExcelDataExtractor;
import io.oblevik.core.imports.parameter.excel.ParameterExcelImportFacade;
import io.oblevik.core.imports.parameter.excel.SingleExcelFileParameterImporter;
import io.oblevik.core.imports.parameter.excel.ZipFileAiModelParameterImporter;
import io.oblevik.core.imports.parameter.excel.ZipFileAiModelParameterService;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.core.mp.dao.parameter.entry.ParameterEntryRepository;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.aimodelsource.AiModelSourceService;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * I1, I2: parameters read from workbooks (configuration JSON, Mark, data), one file or a zip, and
 * an AI-model parameter from a zip with its .onnx model.
 */
class ParameterExcelImportJobTest extends ExcelJobSupport {

    @Autowired
    ParameterExcelImportFacade excelImportFacade;
    @Autowired
    ParameterExcelDataExtractor dataExtractor;
    @Autowired
    ExcelZipFileParameterService zipFileParameterService;
    @Autowired
    ZipFileAiModelParameterService aiModelParameterService;
    @Autowired
    ParameterManager parameterManager;
    @Autowired
    ParameterEntryRepository entryRepository;
    @Autowired
    AiModelSourceService aiModelSourceService;
    @Autowired
    MppFacade mppFacade;
    @Autowired
    WorkSessionService workSessionService;

    /**
     * Collects one FileImportStatus per imported file across the test; the exact-list assertions
     * rely on a fresh test instance for each test method, which is JUnit's default lifecycle.
     */
    private final ImportStatus status = new ImportStatus();
    /**
     * The progress callback does nothing, so only the collected statuses are checked.
     */
    private final ExcelImportProperties properties = new ExcelImportProperties((current, overall) -> { }, status, false);

    static String json(String code, String profile, String extra) {
        // The default input level carries "property":"product"; passing an empty string instead,
        // as one test does, leaves the level with neither a property nor a level creator.
        return json(code, profile, ",\"property\":\"product\"", extra);
    }

    static String json(String code, String profile, String inputLevelExtra, String extra) {
        // extra is appended after the categories entry, so it must start with a comma, as in
        // ,"slave":true.
        return "{\"code\":\"" + code + "\",\"label\":\"" + code + "\",\"profileCode\":\"" + profile + "\","
                + "\"inputLevels\":[{\"code\":\"product\",\"type\":\"string\"" + inputLevelExtra + "}],"
                + "\"outputLevels\":[{\"code\":\"rate\",\"type\":\"number\"}],\"categories\":[]" + extra + "}";
    }

    static byte[] workbook(String json, String mark, String[]... rows) throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        // the JSON may be split over several rows of the configuration sheet
        int half = json.length() / 2;
        // The Configuration header is row 0 and the two halves are rows 1 and 2; a 200-character
        // JSON gives two 100-character cells, and for an odd length the second half is one
        // character longer.
        sheet(wb, "Configuration", new String[] {"Configuration"}, new String[] {json.substring(0, half)},
                new String[] {json.substring(half)});
        // A null mark omits the Mark sheet, and one test still imports such a workbook into an
        // existing parameter.
        if (mark != null) {
            sheet(wb, "Mark", new String[] {mark});
        }
        // The Data sheet holds the header product, rate and then the given rows; each row is read
        // back as one entry with two level values.
        String[][] data = new String[rows.length + 1][];
        data[0] = new String[] {"product", "rate"};
        System.arraycopy(rows, 0, data, 1, rows.length);
        sheet(wb, "Data", data);
        return bytes(wb);
    }

    private void importFile(byte[] xlsx, String profile) {
        // A new importer is created per file, but it takes the shared properties, so each call
        // adds to status.
        new SingleExcelFileParameterImporter(excelImportFacade, dataExtractor, properties)
                .importFile(new ByteArrayInputStream(xlsx), "param.xlsx", profile);
    }

    private List<String> rows(String code, String profile) {
        ParameterDto parameter = parameterManager.getCurrentParameter(code, profile);
        // Renders each stored entry as level0=level1 and sorts the list, so the rows car/1.5 and
        // home/2 give [car=1.5, home=2].
        return entryRepository.findByParameterId(parameter.getId()).stream()
                .map(e -> e.getLevelValue(0) + "=" + e.getLevelValue(1)).sorted().toList();
    }

    private static Path zip(String[] names, byte[][] contents) throws Exception {
        Path zip = Files.createTempFile("params", ".zip");
        // Each name is paired with the contents at the same index, and entries are written in
        // array order.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (int i = 0; i < names.length; i++) {
                out.putNextEntry(new ZipEntry(names[i]));
                out.write(contents[i]);
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    void importsParameterWithEntriesAndSkipsIdenticalContent() throws Exception {
        String profile = unique("PIMP");
        signIn("pimp-admin", profile);
        String code = unique("imp.rate").toLowerCase();
        byte[] xlsx = workbook(json(code, profile, ""), "DECISION_TABLE", new String[] {"car", "1.5"}, new String[] {"home", "2"});

        importFile(xlsx, profile);
        // The second, identical import is expected to be skipped, giving INFO and then SKIP for
        // the same code.
        importFile(xlsx, profile);

        assertThat(rows(code, profile)).containsExactly("car=1.5", "home=2");
        assertThat(status.getFilesStatus()).extracting(FileImportStatus::getStatus, FileImportStatus::getCode)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(FileImportStatus.Status.INFO, code),
                        org.assertj.core.groups.Tuple.tuple(FileImportStatus.Status.SKIP, code));

        // Without a Mark sheet and with only car=3, this import replaces all earlier entries
        // instead of adding to them.
        importFile(workbook(json(code, profile, ""), null, new String[] {"car", "3"}), profile);
        assertThat(rows(code, profile)).containsExactly("car=3");
    }

    @Test
    void definitionOfAnotherProfileReplacesTheParameter() throws Exception {
        String profile = unique("PIMP");
        String other = unique("PIMP");
        // Signing in with other before profile leaves profile as the current profile for the
        // imports below.
        signIn("pimp-admin", other);
        signIn("pimp-admin", profile);
        String code = unique("imp.moved").toLowerCase();
        importFile(workbook(json(code, profile, ""), "DECISION_TABLE", new String[] {"car", "1"}), profile);
        // The first version is published before the definition carrying the other profile code is
        // imported.
        mppFacade.publishWorkSession(workSessionService.getWorkSession(false).getId(), "published");

        // The definition is imported while profile is current, yet its profileCode other decides
        // where the parameter ends up.
        importFile(workbook(json(code, other, ""), "DECISION_TABLE", new String[] {"car", "1"}), profile);

        assertThat(parameterManager.getCurrentParameter(code, other).getProfileCode()).isEqualTo(other);
        assertThat(parameterManager.getCurrentParameter(code, profile)).isNull();
        assertThat(rows(code, other)).containsExactly("car=1");
    }

    @Test
    void refusesWorkbooksOfAnotherLayoutOrBrokenDefinition() throws Exception {
        String profile = unique("PIMP");
        signIn("pimp-admin", profile);
        String code = unique("imp.bad").toLowerCase();

        // Four workbooks, each faulty in one way: a Mark other than DECISION_TABLE, unparsable
        // JSON, an input level without a property, and no Configuration sheet.
        importFile(workbook(json(code, profile, ""), "SOMETHING_ELSE", new String[] {"car", "1"}), profile);
        importFile(workbook("{\"code\": broken", "DECISION_TABLE"), profile);
        importFile(workbook(json(code, profile, "", ""), "DECISION_TABLE", new String[] {"car", "1"}), profile);
        XSSFWorkbook noConfig = new XSSFWorkbook();
        sheet(noConfig, "Data", new String[] {"product", "rate"});
        importFile(bytes(noConfig), profile);

        assertThat(parameterManager.getCurrentParameter(code, profile)).isNull();
        assertThat(status.getFilesStatus()).extracting(FileImportStatus::getStatus).containsOnly(FileImportStatus.Status.ERROR);
        // without a configuration sheet the data sheet (looked up at the same name position) is missing too
        assertThat(status.getFilesStatus()).extracting(s -> s.getFaultInfo().trim()).containsExactly(
                "The Mark sheet does not mark a decision table",
                "The configuration sheet does not hold a valid definition",
                "Input levels without a property or a level creator: product",
                "The configuration sheet is missing",
                "The data sheet is missing");
    }

    @Test
    void zipImportsSlaveAfterItsMasterWhateverTheOrder() throws Exception {
        String profile = unique("PIMP");
        signIn("pimp-admin", profile);
        String master = unique("imp.master").toLowerCase();
        String slave = unique("imp.slave").toLowerCase();
        String orphan = unique("imp.orphan").toLowerCase();
        // The slave comes first in the zip and the master last, and the orphan's masterName
        // matches no parameter; neither slave workbook has data rows.
        Path zip = zip(new String[] {"slave.xlsx", "orphan.xlsx", "master.xlsx"}, new byte[][] {
                workbook(json(slave, profile, ",\"slave\":true,\"masterName\":\"" + master + "\"")),
                workbook(json(orphan, profile, ",\"slave\":true,\"masterName\":\"no.such.master\"")),
                workbook(json(master, profile, ""), "DECISION_TABLE", new String[] {"car", "1"})});

        ExcelZipFileParameterImporter importer = new ExcelZipFileParameterImporter(zipFileParameterService, dataExtractor, properties);
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            // The scan pass covers every entry before the import pass starts; the test expects the
            // slave to end up linked to its master even though the slave precedes it in the zip.
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                importer.scanForLinks(zipFile, entry, entry.getName(), profile);
            }
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                importer.importZipEntry(zipFile, entry, entry.getName(), profile);
            }
        }
        // Called once, after both passes, with the zip's name.
        importer.finishZipImport("params.zip");

        assertThat(parameterManager.getCurrentParameter(master, profile)).isNotNull();
        assertThat(parameterManager.getCurrentParameter(slave, profile).getMasterName()).isEqualTo(master);
        assertThat(parameterManager.getCurrentParameter(orphan, profile)).isNull();
        // Only the orphan, whose master is absent, is reported as an error.
        assertThat(status.getFilesStatus()).filteredOn(s -> s.getStatus() == FileImportStatus.Status.ERROR)
                .extracting(FileImportStatus::getCode).containsExactly(orphan);
    }

    static byte[] workbook(String json) throws Exception {
        // Builds a definition-only workbook: Mark is DECISION_TABLE and the Data sheet holds just
        // its header.
        return workbook(json, "DECISION_TABLE");
    }

    @Test
    void importsAiModelParameterWithItsModel() throws Exception {
        String profile = unique("PIMP");
        signIn("pimp-admin", profile);
        String code = unique("imp.ai").toLowerCase();
        // The model bytes are arbitrary; only their exact round trip through the store is checked.
        byte[] model = {1, 2, 3, 4, 5};
        // The aiModelSource fileName matches the zip entry model.onnx, and that entry's bytes are
        // expected to be stored for the imported parameter.
        Path zip = zip(new String[] {"def.xlsx", "model.onnx"}, new byte[][] {
                workbook(json(code, profile, ",\"aiModelSource\":{\"fileName\":\"model.onnx\",\"uploadDate\":\"2026-01-02 10:00:00.000\"}")),
                model});

        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            // All entries are handed over as one mutable list, together with the zip's name and
            // the profile.
            new ZipFileAiModelParameterImporter(aiModelParameterService, dataExtractor, properties)
                    .importAiModelParameter(zipFile, new java.util.ArrayList<ZipEntry>(Collections.list(zipFile.entries())), "ai.zip", profile);
        }

        ParameterDto parameter = parameterManager.getCurrentParameter(code, profile);
        assertThat(aiModelSourceService.getAiModelSource(parameter.getId())).hasValueSatisfying(source -> {
            assertThat(source.fileName()).isEqualTo("model.onnx");
            assertThat(source.model()).isEqualTo(model);
        });
        // The whole zip yields a single INFO status, not one per entry.
        assertThat(status.getFilesStatus()).extracting(FileImportStatus::getStatus).containsExactly(FileImportStatus.Status.INFO);
    }
}
