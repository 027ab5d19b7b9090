/*
 * Fills a parameter's entries by copying rows from a fixed source parameter through the CRUD
 * service, with progress reported to the listener. The target definition is looked up again by id
 * when the import runs.
 */
package io.oblevik.core.imports.parameter.entry.executor;

import io.oblevik.core.imports.parameter.ParameterEntryImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.ImportParameterEntriesExecutor;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.service.IntegerProgressListener;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CopyEntriesImportExecutor implements ImportParameterEntriesExecutor {

	private ParameterDto sourceParameter;
	private ParameterManager parameterManager;
	private MpCrudService2 crudService;
	private IntegerProgressListener progressListener;

	public CopyEntriesImportExecutor(ParameterDto sourceParameter, IntegerProgressListener progressListener, ParameterManager parameterManager, MpCrudService2 crudService) {
		this.sourceParameter = sourceParameter;
		this.parameterManager = parameterManager;
		this.crudService = crudService;
		this.progressListener = progressListener;
	}

	@Override
	public ParameterEntryImportResult getResult() {
		return null;
	}

	@Override
	public String getEntriesDigest() {
		return null;
	}

	@Override
	public void importEntries(int pid) {
		// Fetches a fresh definition for the target id at import time, so the copy targets the
		// stored state rather than one captured at construction.
		ParameterDto def = parameterManager.getFreshParameter(pid);
		log.debug("copying rows from param:{} to:{}", sourceParameter, def);
		crudService.copyRows(sourceParameter, def, null, progressListener);
	}
}
