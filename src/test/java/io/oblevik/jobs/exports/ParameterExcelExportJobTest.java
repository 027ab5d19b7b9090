/*
 * Checks that a parameter chosen by a code filter can be exported to an xlsx workbook and read
 * back by the parameter Excel import. The create helper stores a parameter with one input level
 * and one output level plus its rows, under the signed-in profile. The export helper drives the
 * exporter in a fixed order: init, configuration, mark, header, the streamed rows, then finish.
 * The round trip ends with the importer reporting SKIP, meaning the workbook matched what was
 * already stored. A second test shows that a cell value beginning with a formula sign aborts the
 * export.
 */
package io.oblevik.jobs.exports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.exports.ForbiddenExportValuePrefixException;
import io.oblevik.core.exports.parameter.ParameterExporter;
import io.oblevik.core.imports.ImportStatus;
import io.oblevik.core.imports.ImportStatus.FileImportStatus;
import io.oblevik.core.imports.parameter.excel.ExcelImportProperties;
import io.oblevik.core.imports.parameter.excel.ParameterExcelDataExtractor;
import io.oblevik.core.imports.parameter.excel.ParameterExcelImportFacade;
import io.oblevik.core.imports.parameter.excel.SingleExcelFileParameterImporter;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.service.MpService;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.dao.filter.ParamFilter;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.jobs.imports.ExcelJobSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * E4: parameters chosen by a filter streamed to workbooks (configuration, Mark, header, entries)
 * that the parameter Excel import reads back.
 */
class ParameterExcelExportJobTest extends ExcelJobSupport {

    @Autowired
    MpService mpService;
    @Autowired
    ObjectProvider<ParameterExporter> exporters;
    @Autowired
    ParameterManager parameterManager;
    @Autowired
    MpCrudService2 crudService;
    @Autowired
    ParameterExcelImportFacade excelImportFacade;
    @Autowired
    ParameterExcelDataExtractor dataExtractor;

    /**
     * Each varargs row is a pair of product and rate values in level order, so {"car", "-1.5"} is
     * one data row; a null tag leaves the parameter uncategorised.
     */
    private ParameterDto create(String code, String profile, String tag, String[]... rows) {
        ParameterDto p = new ParameterDto();
        p.setCode(code);
        p.setLabel(code);
        if (tag != null) {
            TagDto t = new TagDto();
            t.setName(tag);
            p.addCategory(t);
        }
        // Index 0 on both levels gives the Data sheet header product,rate that the first test
        // asserts.
        p.addInputLevel(new InputLevelDto.Builder(0, "product", "product", "string", null).withProperty("product").build());
        p.addOutputLevel(new OutputLevelDto.Builder(0, "rate", "rate", "string", null).build());
        ParameterDto created = parameterManager.createParameter(p, profile);
        // Rows are added under the id returned by createParameter, because the stored parameter
        // only exists after that call.
        crudService.addRows(created.getId(), List.of(rows));
        return created;
    }

    /**
     * The calls must run in this order, because the import reads the Configuration, Mark and Data
     * sheets that these steps lay down, and finish completes the workbook before the bytes are
     * taken.
     */
    private byte[] export(ParameterDto parameter) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ParameterExporter exporter = exporters.getObject();
        exporter.init(parameter, out);
        exporter.addConfiguration();
        exporter.addMark();
        exporter.addHeader();
        // Rows are streamed straight into the exporter with an identity mapping, so values reach
        // the sheet exactly as stored.
        mpService.readRows(parameter, values -> values, new IntegerProgressListener.ProgressNotifier(null, 0),
                exporter::addParameterEntries);
        exporter.finish();
        return out.toByteArray();
    }

    @Test
    void exportedWorkbookHoldsDefinitionAndRowsAndImportsBackUnchanged() throws Exception {
        String profile = unique("PEXP");
        signIn("pexp-admin", profile);
        String code = unique("exp.rate").toLowerCase();
        create(code, profile, unique("PEXPTAG"), new String[] {"car", "-1.5"}, new String[] {"home", "2"});

        // The filter is the unique code, so exactly one parameter should match; containsExactly
        // fails on any extra match.
        List<ParameterDto> chosen = mpService.getParamsToExport(new ParamFilter(code), profile).toList();
        assertThat(chosen).extracting(ParameterDto::getCode).containsExactly(code);
        byte[] xlsx = export(chosen.get(0));

        XSSFWorkbook wb = read(xlsx);
        // Row 1, column 0 of the Configuration sheet holds the parameter definition as JSON,
        // including its code.
        assertThat(text(wb.getSheet("Configuration"), 1, 0)).contains("\"code\":\"" + code + "\"");
        assertThat(text(wb.getSheet("Mark"), 0, 0)).isEqualTo("DECISION_TABLE");
        assertThat(text(wb.getSheet("Data"), 0, 0) + "," + text(wb.getSheet("Data"), 0, 1)).isEqualTo("product,rate");
        // The last row index is 2: the header in row 0 plus the two data rows car and home.
        assertThat(wb.getSheet("Data").getLastRowNum()).isEqualTo(2);

        // The file is imported back under the same profile with an empty progress callback; SKIP
        // shows that the workbook describes the parameter unchanged.
        ImportStatus status = new ImportStatus();
        new SingleExcelFileParameterImporter(excelImportFacade, dataExtractor,
                new ExcelImportProperties((current, overall) -> { }, status, false))
                .importFile(new ByteArrayInputStream(xlsx), code + ".xlsx", profile);
        assertThat(status.getFilesStatus()).singleElement()
                .satisfies(s -> assertThat(s.getStatus()).isEqualTo(FileImportStatus.Status.SKIP));
    }

    @Test
    void valueThatASpreadsheetWouldRunAsFormulaStopsTheExport() {
        String profile = unique("PEXP");
        signIn("pexp-admin", profile);
        // A value starting with "=" would run as a formula when the workbook is opened, which is
        // the case the exporter must refuse.
        ParameterDto parameter = create(unique("exp.formula").toLowerCase(), profile, null, new String[] {"=HYPERLINK(\"x\")", "1"});

        // The exception comes from streaming the rows, so no workbook bytes are returned.
        assertThatThrownBy(() -> export(parameterManager.getCurrentParameter(parameter.getCode(), profile)))
                .isInstanceOf(ForbiddenExportValuePrefixException.class);
    }
}
