package io.oblevik.core.mp.service;

import io.oblevik.core.imports.parameter.ParameterEntryImportResult;

/**
 * Loads parameter entries and writes them to the database for one parameter.
 */
public interface ImportParameterEntriesExecutor {

	/**
	 * @return Summary of changes made during import
	 */
	ParameterEntryImportResult getResult();

	/**
	 * @return Digest of all loaded parameter entries
	 */
	String getEntriesDigest();

	/**
	 * Imports entries into database
	 *
	 * @param pid parameter id
	 */
	void importEntries(int pid);

}
