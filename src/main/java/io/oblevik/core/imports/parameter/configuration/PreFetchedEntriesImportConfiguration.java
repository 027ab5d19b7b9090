package io.oblevik.core.imports.parameter.configuration;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.service.IntegerProgressListener;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Import configuration whose entry rows are already in memory (one String[] of level values per
 * row); parameter validation is always switched on.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public final class PreFetchedEntriesImportConfiguration extends ImportConfiguration {

	@ToString.Exclude
	private final Collection<String[]> entries;
	private final IntegerProgressListener progressListener;

	public PreFetchedEntriesImportConfiguration(@NotNull ParameterDto parameter, @NotNull Collection<String[]> entries,
			IntegerProgressListener progressListener) {
		super(parameter, true);
		this.entries = entries;
		this.progressListener = progressListener;
	}
}
