/*
 * Imports parameter entries from one sheet of an XLSX workbook, streamed through an XSSFReader,
 * with cell text resolved against a preloaded shared-strings array. The service streams the sheet
 * several times. One pass counts rows, one runs an ImportParameterEntryRowHandlerImpl that fills a
 * buffer and reports progress, and another runs when a digest is requested, hashing each row. Rows
 * left in the buffer are imported at the end. The outcome is held in entryImportResult for
 * getResult.
 */
package io.oblevik.core.imports.parameter.entry.executor;

import io.oblevik.core.dictionary.Dictionary;
import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.parameter.ParameterEntryImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.ImportParameterEntriesExecutor;
import io.oblevik.core.mp.service.helper.ParamSha1Helper;
import io.oblevik.core.service.IntegerProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.springframework.util.StopWatch;

@Slf4j
public class ExcelEntriesImportExecutor implements ImportParameterEntriesExecutor {

	private ParameterEntryExcelImportService excelImportService;
	private IntegerProgressListener listener;
	private XSSFReader excelReader;
	private String[] sharedStrings;
	private String dataSheetId;

	private ParameterEntryImportResult entryImportResult;
	private final Set<Dictionary> dictionaries;

	public ExcelEntriesImportExecutor(ExcelProperties excelProperties,
									  IntegerProgressListener listener,
									  ParameterEntryExcelImportService excelImportService,
									  Set<Dictionary> dictionaries) {
		this.excelImportService = excelImportService;
		this.listener = listener;
		this.excelReader = excelProperties.excelReader;
		this.sharedStrings = excelProperties.sharedStrings;
		this.dataSheetId = excelProperties.dataSheetId;
		this.dictionaries = dictionaries;
	}

	@Override
	public ParameterEntryImportResult getResult() {
		return this.entryImportResult;
	}

	/**
	 * A failure to read the sheet is logged and gives null instead of a digest.
	 */
	@Override
	public String getEntriesDigest() {
		try {
			return computeMatrixSha1();
		} catch (IOException | InvalidFormatException e) {
			log.error("", e);
			return null;
		}
	}

	@Override
	public void importEntries(int pid) {
		try {
			StopWatch watch = new StopWatch();
			watch.start();
			int totalRows = getTotalRowsCount();
			// Created before streaming because the row handler receives this same object.
			this.entryImportResult = new ParameterEntryImportResult(totalRows);
			ParameterDto def = excelImportService.getParameterDefinition(pid);
			List<ParameterEntry> buffer = new ArrayList<>();
			processAndImportEntries(buffer, totalRows, def);
			// Imports whatever the handler left buffered, with progress reported as totalRows of
			// totalRows.
			if (!buffer.isEmpty()) {
				importElementsFromBuffer(def, buffer, totalRows, totalRows);
			}
			watch.stop();
			log.debug("Parameters import time for pid={}: {} ms", pid, watch.getTotalTimeMillis());
		} catch (InvalidFormatException | IOException e) {
			log.error("", e);
			this.entryImportResult = new ParameterEntryImportResult(GeneralImportStatus.ERROR, e.getMessage());
		}
	}

	private void processAndImportEntries(List<ParameterEntry> buffer, int totalRows, ParameterDto def)
			throws IOException, InvalidFormatException {
		ImportParameterEntryRowHandlerImpl rowHandler = new ImportParameterEntryRowHandlerImpl(
				new ImportParameterEntryRowHandlerImpl.EntriesConfiguration(buffer, totalRows), def, entryImportResult,
				excelImportService, dictionaries).withListener(this.listener);
		excelImportService.processEntriesDataStream(excelReader, dataSheetId, sharedStrings, rowHandler);
	}

	/**
	 * Streams the sheet just as the import does, but stores one hash per row in sheet order and
	 * then combines them into the matrix hash.
	 */
	private String computeMatrixSha1() throws IOException, InvalidFormatException {
		List<String> shaStore = new ArrayList<>();
		excelImportService.processEntriesDataStream(excelReader, dataSheetId, sharedStrings,
				row -> shaStore.add(ParamSha1Helper.getRowSha1(row)));
		return ParamSha1Helper.getMatrixSha1(shaStore);
	}

	private void importElementsFromBuffer(ParameterDto def, List<ParameterEntry> buffer, int step, int totalRows) {
		excelImportService.importEntries(def, buffer);
		listener.nextStep(step, totalRows);
	}

	/**
	 * The service counts rows of the sheet named by dataSheetId. The count sizes both the result
	 * and the handler's configuration.
	 */
	private int getTotalRowsCount() throws IOException, InvalidFormatException {
		return excelImportService.countEntryRows(excelReader, dataSheetId);
	}

	/**
	 * Holds the reader, the shared-strings table and the sheet id. The enclosing executor's
	 * constructor reads its private fields directly.
	 */
	@AllArgsConstructor
	public static class ExcelProperties {
		private final XSSFReader excelReader;
		private final String[] sharedStrings;
		private final String dataSheetId;
	}
}
