/*
 * Entries executor that does nothing. Its import is a no-op, every result is a new OK result, and
 * its digest is the empty string; one shared INSTANCE serves all callers.
 */
package io.oblevik.core.imports.parameter.entry.executor;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.parameter.ParameterEntryImportResult;
import io.oblevik.core.mp.service.ImportParameterEntriesExecutor;

public class EmptyEntriesImportExecutor implements ImportParameterEntriesExecutor {

	public static final EmptyEntriesImportExecutor INSTANCE = new EmptyEntriesImportExecutor();

	@Override
	public ParameterEntryImportResult getResult() {
		return new ParameterEntryImportResult(GeneralImportStatus.OK);
	}

	@Override
	public String getEntriesDigest() {
		return "";
	}

	@Override
	public void importEntries(int pid) {
		// do nothing
	}
}
