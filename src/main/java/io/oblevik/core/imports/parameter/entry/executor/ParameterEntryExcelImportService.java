package io.oblevik.core.imports.parameter.entry.executor;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.imports.parameter.ImportHelper;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.ExcelRowHandler;
import io.oblevik.core.mp.service.StreamExcelReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.springframework.stereotype.Service;

/**
 * Excel side of the parameter import: streams the sheets of an uploaded workbook row by row and
 * saves entries through the ImportHelper. The first row of every sheet is its header and is not
 * passed on.
 */
@Service
@RequiredArgsConstructor
public class ParameterEntryExcelImportService {

	private static final int FIRST_DATA_ROW = 1;

	private final ImportHelper importHelper;
	private final StreamExcelReader streamExcelReader;

	public ParameterDto getParameterDefinition(int pid) {
		return importHelper.getParameterDefinition(pid);
	}

	public void importEntries(ParameterDto definition, List<ParameterEntry> entries) {
		importHelper.importEntries(definition, entries);
	}

	public int countEntryRows(XSSFReader reader, String sheetId) throws IOException, InvalidFormatException {
		try (InputStream sheet = reader.getSheet(sheetId)) {
			return streamExcelReader.countDataRows(sheet);
		}
	}

	/**
	 * Passes the rows after the header to the handler in sheet order, as cell texts.
	 */
	public void processEntriesDataStream(XSSFReader reader, String sheetId, String[] sharedStrings, ExcelRowHandler handler)
			throws IOException, InvalidFormatException {
		try (InputStream sheet = reader.getSheet(sheetId)) {
			streamExcelReader.processStream(sheet, sharedStrings, FIRST_DATA_ROW, handler);
		}
	}
}
