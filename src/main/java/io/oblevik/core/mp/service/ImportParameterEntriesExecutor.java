package io.oblevik.core.mp.service;

import io.oblevik.core.imports.parameter.ParameterEntryImportResult;

/**
 * Loads parameter entries and writes them to the database for one profile.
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
	 * @param profileId profile id
	 */
	void importEntries(int profileId);

}
