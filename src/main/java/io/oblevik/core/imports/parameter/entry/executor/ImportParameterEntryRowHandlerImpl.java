package io.oblevik.core.imports.parameter.entry.executor;

import io.oblevik.core.dictionary.Dictionary;
import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.imports.parameter.ParameterEntryImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.ExcelRowHandler;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.core.utils.validation.ParameterEntryValidator;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns uploaded rows into entries of a parameter: each row is trimmed and checked against the
 * definition and dictionaries (ParameterEntryValidator). A valid row becomes an entry in the
 * shared buffer and counts as imported; an invalid one is recorded with its problems under its
 * row number (1 = first data row). Blank rows are left out. Every BUFFER_SIZE entries the buffer
 * is saved and progress reported; the executor saves what is left at the end.
 */
public class ImportParameterEntryRowHandlerImpl implements ExcelRowHandler {

	static final int BUFFER_SIZE = 1000;

	private final EntriesConfiguration configuration;
	private final ParameterDto definition;
	private final ParameterEntryImportResult result;
	private final BiConsumer<ParameterDto, List<ParameterEntry>> entriesWriter;
	private final ParameterEntryValidator validator;
	private IntegerProgressListener listener;
	private int rowNumber;

	public ImportParameterEntryRowHandlerImpl(EntriesConfiguration configuration, ParameterDto definition,
			ParameterEntryImportResult result, ParameterEntryExcelImportService service, Set<Dictionary> dictionaries) {
		this(configuration, definition, result, service::importEntries, dictionaries);
	}

	ImportParameterEntryRowHandlerImpl(EntriesConfiguration configuration, ParameterDto definition,
			ParameterEntryImportResult result, BiConsumer<ParameterDto, List<ParameterEntry>> entriesWriter,
			Set<Dictionary> dictionaries) {
		this.configuration = configuration;
		this.definition = definition;
		this.result = result;
		this.entriesWriter = entriesWriter;
		this.validator = new ParameterEntryValidator(definition, toMap(dictionaries));
	}

	public ImportParameterEntryRowHandlerImpl withListener(IntegerProgressListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void onRow(String[] columns) {
		rowNumber++;
		String[] values = EntryHelper.trimEntryValues(columns.clone());
		if (Arrays.stream(values).allMatch(StringUtils::isEmpty)) {
			return;
		}
		List<String> errors = validator.validate(values);
		if (!errors.isEmpty()) {
			String row = Messages.message("common.row", rowNumber);
			errors.forEach(error -> result.addError(rowNumber, row + ", " + error));
			return;
		}
		List<ParameterEntry> buffer = configuration.getBuffer();
		buffer.add(new ParameterEntry(Arrays.copyOf(values, definition.getLevelCount())));
		result.addPositiveImportResult();
		if (buffer.size() >= BUFFER_SIZE) {
			entriesWriter.accept(definition, buffer);
			buffer.clear();
			if (listener != null) {
				listener.nextStep(rowNumber, configuration.getTotalRows());
			}
		}
	}

	/**
	 * Codes that occur twice keep the values of both dictionaries.
	 */
	private static Map<String, Set<String>> toMap(Set<Dictionary> dictionaries) {
		Map<String, Set<String>> map = new HashMap<>();
		if (dictionaries != null) {
			for (Dictionary dictionary : dictionaries) {
				map.computeIfAbsent(dictionary.getCode(), code -> new HashSet<>()).addAll(dictionary.getValues());
			}
		}
		return map;
	}

	/**
	 * The buffer the entries are collected in (shared with the executor) and the number of rows
	 * of the upload.
	 */
	@Getter
	@RequiredArgsConstructor
	public static class EntriesConfiguration {
		private final List<ParameterEntry> buffer;
		private final int totalRows;
	}
}
