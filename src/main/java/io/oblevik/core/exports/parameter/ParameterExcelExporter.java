package io.oblevik.core.exports.parameter;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.exports.AbstractExcelExporter;
import io.oblevik.core.exports.CoreSheetMark;
import io.oblevik.core.exports.CoreSheetMarkType;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterLevelDto;
import io.oblevik.core.mp.service.converter.ExpParameterDtoConverter;

import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import tools.jackson.databind.ObjectMapper;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.multiMessage;

/**
 * Writes one parameter as the .xlsx the parameter Excel import reads: a configuration sheet (a
 * title row, then the ExpParameterDto JSON split over the first cells of the following rows), the
 * "Mark" sheet with DECISION_TABLE, and a data sheet with the level codes in row 0 and one entry per
 * row after it (levels in order, inputs before outputs). Each use holds its own workbook, so the bean
 * is a prototype.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ParameterExcelExporter extends AbstractExcelExporter implements ParameterExporter {

    static final String CONFIGURATION_SHEET_KEY = "parametrization.parameters.excel.configurationSheet";
    static final String DATA_SHEET_KEY = "parametrization.parameters.excel.dataSheet";
    /** Below the 32767 characters a cell holds. */
    static final int CONFIGURATION_CHUNK = 32_000;

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final ExpParameterDtoConverter converter = new ExpParameterDtoConverter();

    private ParameterDto parameter;
    private Sheet dataSheet;
    private int nextDataRow;

    @Override
    public void init(ParameterDto parameter, OutputStream os) {
        if (workBook == null) {
            initWorkBook();
        }
        this.parameter = parameter;
        this.outputStream = os;
        this.dataSheet = null;
        this.nextDataRow = 1;
    }

    @Override
    public void addConfiguration() {
        String title = sheetName(CONFIGURATION_SHEET_KEY);
        Sheet sheet = workBook.createSheet(title);
        initColumnsWidth(1, sheet);
        createHeaderCell(0, title, sheet.createRow(0));
        String json = objectMapper.writeValueAsString(converter.toDto(parameter));
        int rowIndex = 1;
        for (int start = 0; start < json.length(); start += CONFIGURATION_CHUNK) {
            // plain cells: the JSON is read back as it is and may hold any character at a chunk start
            sheet.createRow(rowIndex++).createCell(0)
                    .setCellValue(json.substring(start, Math.min(json.length(), start + CONFIGURATION_CHUNK)));
        }
    }

    @Override
    public void addMark() {
        CoreSheetMark.create(workBook, CoreSheetMarkType.DECISION_TABLE);
    }

    @Override
    public void addHeader() {
        List<ParameterLevelDto> levels = parameter.getAllLevels();
        Row header = dataSheet().createRow(0);
        for (int i = 0; i < levels.size(); i++) {
            createHeaderCell(i, levels.get(i).getCode(), header);
        }
    }

    @Override
    public void addParameterEntries(List<ParameterEntry> parameterEntries) {
        Sheet sheet = dataSheet();
        int levelCount = parameter.getLevelCount();
        for (ParameterEntry entry : parameterEntries) {
            if (isCancelled()) {
                log.debug("export of parameter {} cancelled", parameter.getCode());
                return;
            }
            Row row = sheet.createRow(nextDataRow++);
            for (int i = 0; i < levelCount; i++) {
                createDataCell(i, entry.getLevelValue(i), row);
            }
        }
    }

    /**
     * The first accepted name: the import takes the data sheet name at the position where it found
     * the configuration sheet name.
     */
    private static String sheetName(String key) {
        return multiMessage(key).get(0);
    }

    private Sheet dataSheet() {
        if (dataSheet == null) {
            dataSheet = workBook.createSheet(sheetName(DATA_SHEET_KEY));
            initColumnsWidth(Math.max(1, parameter.getLevelCount()), dataSheet);
        }
        return dataSheet;
    }
}
