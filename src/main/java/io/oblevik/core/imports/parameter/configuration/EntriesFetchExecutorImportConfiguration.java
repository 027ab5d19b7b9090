/*
 * Import configuration that supplies the executor used to fetch and write the parameter's entries,
 * next to the parameter itself and with validation always on. The static factory builds a
 * configuration whose executor imports nothing, reports OK and gives an empty digest.
 */
package io.oblevik.core.imports.parameter.configuration;

import io.oblevik.core.imports.parameter.entry.executor.EmptyEntriesImportExecutor;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.ImportParameterEntriesExecutor;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public final class EntriesFetchExecutorImportConfiguration extends ImportConfiguration {

	private final ImportParameterEntriesExecutor entriesExecutor;

	public EntriesFetchExecutorImportConfiguration(@NotNull ImportParameterEntriesExecutor entriesExecutor,
			@NotNull ParameterDto parameter) {
		super(parameter, true);
		this.entriesExecutor = entriesExecutor;
	}

	/**
	 * Uses the shared EmptyEntriesImportExecutor singleton, so each configuration made here holds
	 * the same executor instance.
	 */
	public static EntriesFetchExecutorImportConfiguration createEmptyExecutor(@NotNull ParameterDto parameter) {
		return new EntriesFetchExecutorImportConfiguration(EmptyEntriesImportExecutor.INSTANCE, parameter);
	}
}
