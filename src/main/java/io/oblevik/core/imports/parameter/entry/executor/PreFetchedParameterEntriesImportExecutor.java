/*
 * Imports a collection of level-value rows that are already in memory into the parameter with the
 * given pid. importEntries feeds each row to an ImportParameterEntryRowHandlerImpl, which
 * validates it and fills a shared buffer it flushes every 1000 entries. The executor then saves
 * whatever is left in the buffer and reports full progress. getResult returns the outcome of the
 * last importEntries call, and getEntriesDigest hashes the same rows on its own.
 */
package io.oblevik.core.imports.parameter.entry.executor;

import io.oblevik.core.dictionary.Dictionary;
import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.parameter.ImportHelper;
import io.oblevik.core.imports.parameter.ParameterEntryImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.ImportParameterEntriesExecutor;
import io.oblevik.core.mp.service.helper.ParamSha1Helper;
import io.oblevik.core.service.IntegerProgressListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Imports entry rows that were fetched beforehand (one String[] of level values per row), with
 * the same row checks as the CSV and Excel executors.
 */
@Slf4j
public class PreFetchedParameterEntriesImportExecutor implements ImportParameterEntriesExecutor {

	private final ImportHelper importHelper;
	private final Collection<String[]> entries;
	private final IntegerProgressListener listener;
	private final Set<Dictionary> dictionaries;

	/**
	 * Stays null until importEntries has run.
	 */
	private ParameterEntryImportResult entryImportResult;

	public PreFetchedParameterEntriesImportExecutor(ImportHelper importHelper, Collection<String[]> entries,
			IntegerProgressListener listener, Set<Dictionary> dictionaries) {
		this.importHelper = importHelper;
		this.entries = entries;
		this.listener = listener;
		this.dictionaries = dictionaries;
	}

	@Override
	public ParameterEntryImportResult getResult() {
		return entryImportResult;
	}

	/**
	 * Rows are hashed trimmed, as they are imported.
	 */
	@Override
	public String getEntriesDigest() {
		List<String> shaStore = new ArrayList<>(entries.size());
		for (String[] row : entries) {
			// Each row is cloned before trimming, so the caller's arrays are left as they were.
			shaStore.add(ParamSha1Helper.getRowSha1(EntryHelper.trimEntryValues(row.clone())));
		}
		return ParamSha1Helper.getMatrixSha1(shaStore);
	}

	@Override
	public void importEntries(int pid) {
		int totalRows = entries.size();
		try {
			// The row total comes from the collection size, blank rows included.
			entryImportResult = new ParameterEntryImportResult(totalRows);
			ParameterDto definition = importHelper.getParameterDefinition(pid);
			// This buffer is shared with the row handler, which saves and clears it every time it
			// reaches 1000 entries.
			List<ParameterEntry> buffer = new ArrayList<>();
			ImportParameterEntryRowHandlerImpl rowHandler = new ImportParameterEntryRowHandlerImpl(
					new ImportParameterEntryRowHandlerImpl.EntriesConfiguration(buffer, totalRows), definition, entryImportResult,
					importHelper::importEntries, dictionaries).withListener(listener);
			// Rows go to the handler in the collection's iteration order; the handler numbers them
			// from 1.
			entries.forEach(rowHandler::onRow);
			// Saves the remainder. For example, with 2500 valid rows the handler saves at 1000 and
			// 2000, and this call saves the last 500.
			if (!buffer.isEmpty()) {
				importHelper.importEntries(definition, buffer);
			}
			if (listener != null) {
				// The final step reports the total as done, even if the last batch did not trigger
				// a handler report.
				listener.nextStep(totalRows, totalRows);
			}
		} catch (RuntimeException e) {
			log.error("import of pre-fetched entries of pid={} failed", pid, e);
			// Any runtime failure, including one while loading the definition, replaces the
			// row-level result with a single ERROR carrying the exception message.
			entryImportResult = new ParameterEntryImportResult(GeneralImportStatus.ERROR, e.getMessage());
		}
	}
}
