/*
 * Imports parameter entries from a CSV file held in memory as bytes, decoded as UTF-8 and split
 * line by line on a literal delimiter. A fresh reader is opened over the bytes for each pass. One
 * pass counts lines, one feeds each parsed row to an ImportParameterEntryRowHandlerImpl that fills
 * a buffer, and a separate pass runs whenever a digest is requested. Every pass parses cells the
 * same way. Each cell goes through unwrap, which removes the quote-and-space escaping of
 * formula-like cells before CSV unescaping. The outcome is held in entryImportResult, which
 * getResult returns and which is null until importEntries runs.
 */
package io.oblevik.core.imports.parameter.entry.executor;

import io.oblevik.core.dictionary.Dictionary;
import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.exports.CellValuePrefixValidator;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.exception.InvalidDataSheetInputStreamException;
import io.oblevik.core.imports.exception.InvalidFileException;
import io.oblevik.core.imports.parameter.ParameterEntryImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.ImportParameterEntriesExecutor;
import io.oblevik.core.mp.service.helper.ParamSha1Helper;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.exception.ImportException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.util.StopWatch;

@Slf4j
public class CsvEntriesImportExecutor implements ImportParameterEntriesExecutor {

	private static final String INJECTION_ESCAPE = " ";

	/**
	 * Marks an escaped cell: an opening quote followed by one space, which unwrap checks for and
	 * forbiddenStart strips.
	 */
	private static final String INJECTION_ESCAPE_QUOTE = "\" ";

	private final ParameterEntryExcelImportService entryExcelImportService;
	private final IntegerProgressListener listener;
	private final String delimiter;
	/**
	 * The whole file content; every pass reads it from the start, so digest, count and import see
	 * the same lines as long as the array is not modified.
	 */
	private final byte[] bytesFromDataSheet;
	private final Set<Dictionary> dictionaries;

	private ParameterEntryImportResult entryImportResult;

	public CsvEntriesImportExecutor(CsvProperties csvProperties, IntegerProgressListener listener, ParameterEntryExcelImportService entryImportService, byte[] bytesFromDataSheet, Set<Dictionary> dictionaries) {
		this.entryExcelImportService = entryImportService;
		this.listener = listener;
		this.delimiter = csvProperties.delimiter;
		this.bytesFromDataSheet = bytesFromDataSheet;
		this.dictionaries = dictionaries;
	}

	@Override
	public ParameterEntryImportResult getResult() {
		return this.entryImportResult;
	}

	@Override
	public String getEntriesDigest() {
		return computeMatrixSha1();
	}

	/**
	 * Hashes every line using the same cell parsing as the import, then combines the row hashes in
	 * file order into one matrix hash. A read failure becomes an ImportException with the
	 * localized invalid-file message.
	 */
	private String computeMatrixSha1() {
		List<String> shaStore = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytesFromDataSheet), StandardCharsets.UTF_8))) {
			String line = reader.readLine();
			while (line != null) {
				String[] cells = parseCells(line);
				String rowSha1 = ParamSha1Helper.getRowSha1(cells);
				shaStore.add(rowSha1);
				line = reader.readLine();
			}
		} catch (IOException e) {
			log.error("", e);
			throw new ImportException(Messages.message("parametrization.parameters.import.error.invalidFile"));
		}
		return ParamSha1Helper.getMatrixSha1(shaStore);
	}

	@Override
	public void importEntries(int pid) {
		try {
			StopWatch watch = new StopWatch();
			watch.start();
			// The count comes first because the result and the row handler are both sized by it,
			// and the result must exist before processAndImportEntries hands it to the handler.
			int totalRows = getTotalRowsCount();
			this.entryImportResult = new ParameterEntryImportResult(totalRows);
			ParameterDto def = entryExcelImportService.getParameterDefinition(pid);
			List<ParameterEntry> buffer = new ArrayList<>();
			processAndImportEntries(buffer, totalRows, def);
			// Rows still buffered after the last line are imported here, with progress reported as
			// totalRows of totalRows.
			if (!buffer.isEmpty()) {
				importElementsFromBuffer(def, buffer, totalRows, totalRows);
			}
			watch.stop();
			log.debug("Parameters import time for pid={}: {} ms", pid, watch.getTotalTimeMillis());
		} catch (InvalidFileException e) {
			log.error("", e);
			this.entryImportResult = new ParameterEntryImportResult(GeneralImportStatus.ERROR,
					Messages.message("parametrization.parameters.import.error.invalidFile"));
		} catch (Exception e) {
			log.error("", e);
			this.entryImportResult = new ParameterEntryImportResult(GeneralImportStatus.ERROR, e.getMessage());
		}
	}

	/**
	 * Counts lines as BufferedReader sees them, so a last line with no line break still counts and
	 * an empty array gives 0.
	 */
	private int getTotalRowsCount() {
		int lines = 0;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytesFromDataSheet), StandardCharsets.UTF_8))) {
			while (reader.readLine() != null) {
				lines++;
			}
		} catch (IOException e) {
			throw new InvalidDataSheetInputStreamException("Failed to process and import entries", e);
		}
		return lines;
	}

	private void processAndImportEntries(List<ParameterEntry> buffer, int totalRows, ParameterDto def) {
		// The handler receives this executor's result object itself, so anything it records there
		// is what getResult later returns.
		ImportParameterEntryRowHandlerImpl rowHandler = new ImportParameterEntryRowHandlerImpl(
				new ImportParameterEntryRowHandlerImpl.EntriesConfiguration(buffer, totalRows), def, entryImportResult,
				entryExcelImportService, dictionaries);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytesFromDataSheet), StandardCharsets.UTF_8))) {
			processLines(rowHandler, reader);
		} catch (IOException e) {
			throw new InvalidFileException("Failed to process and import entries", e);
		}
	}

	private void processLines(ImportParameterEntryRowHandlerImpl rowHandler, BufferedReader reader) throws IOException {
		String row = reader.readLine();
		while (row != null) {
			String[] columns = parseCells(row);
			rowHandler.onRow(columns);
			row = reader.readLine();
		}
	}

	/**
	 * The delimiter is quoted so that characters like '|' or '.' split literally. String.split
	 * also drops trailing empty strings, so with ';' the line 'a;b;;' gives only the two cells 'a'
	 * and 'b'.
	 */
	private String[] parseCells(String line) {
		return Arrays.stream(line.split(Pattern.quote(this.delimiter))).map(CsvEntriesImportExecutor::unwrap).toArray(String[]::new);
	}

	/**
	 * Unescape cells containing CSV formulas. Cell value must have quotes, then
	 * unquoted one can be safely unwrapped again. Still can be used for strings not
	 * containing formulas.
	 *
	 * @param value formatted cell from CSV
	 * @return value scrubbed of spreadsheet forbidden characters if needed
	 */
	public static String unwrap(String value) {
		// Only a cell that starts with quote-space, is longer than three characters and has a
		// forbidden first character after that prefix is unwrapped. For a forbidden character c,
		// the cell '" cX"' loses both outer quotes and then the leading space, leaving 'cX' for
		// unescapeCsv.
		if (StringUtils.startsWith(value, INJECTION_ESCAPE_QUOTE) && StringUtils.length(value) > 3
				&& forbiddenStart(value)) {
			value = StringUtils.unwrap(value, "\"");
			value = StringUtils.removeStart(value, " ");
		}
		return StringEscapeUtils.unescapeCsv(value);
	}

	/**
	 * Skips the quote-space prefix and any surrounding whitespace and tests only the first
	 * remaining character; a blank remainder is never forbidden.
	 */
	private static boolean forbiddenStart(String value) {
		String unwrappedValue = StringUtils.removeStart(value, INJECTION_ESCAPE_QUOTE).trim();
		if (StringUtils.isNotBlank(unwrappedValue)) {
			return CellValuePrefixValidator.FORBIDDEN_PREFIXES.contains(unwrappedValue.charAt(0));
		}
		return false;
	}

	/**
	 * Hands the buffer to the service and reports step of totalRows to the listener; this method
	 * does not clear the buffer.
	 */
	private void importElementsFromBuffer(ParameterDto def, List<ParameterEntry> buffer, int step, int totalRows) {
		entryExcelImportService.importEntries(def, buffer);
		this.listener.nextStep(step, totalRows);
	}

	/**
	 * Input settings for a CSV import. The executor reads only the delimiter from them and
	 * receives the file content separately as a byte array.
	 */
	@Data
	public static final class CsvProperties {
		private final String fileName;
		private final String delimiter;
		private final InputStream dataSheetInputStream;

		public CsvProperties(String fileName, String delimiter, InputStream dataSheetInputStream) {
			this.fileName = fileName;
			this.delimiter = delimiter;
			this.dataSheetInputStream = dataSheetInputStream;
		}
	}
}
