/*
 * Holds the entries and external storage ids gathered by one search, with a helper that lists the
 * entry ids in entry order.
 */
package io.oblevik.core.mp.dao.parameter.entry;

import io.oblevik.core.mp.api.dto.ParameterEntryDto;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ParameterEntrySearchResult {

	private List<ParameterEntryDto> entries;
	private List<Integer> externalStorageIds;

	public List<Integer> getEntriesIds() {
		return entries.stream().map(ParameterEntryDto::getId).collect(Collectors.toList());
	}
}
