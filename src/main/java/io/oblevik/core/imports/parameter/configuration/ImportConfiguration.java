/*
 * Holds the parameter to import and whether it should be validated; the single-argument
 * constructor turns validation on.
 */
package io.oblevik.core.imports.parameter.configuration;

import io.oblevik.core.mp.api.dto.ParameterDto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ImportConfiguration {
	private final ParameterDto parameter;
	private final boolean validateParameter;

	public ImportConfiguration(ParameterDto parameter) {
		this(parameter, true);
	}
}
