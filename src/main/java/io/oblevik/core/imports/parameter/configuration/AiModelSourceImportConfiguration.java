/*
 * Pairs the parameter being imported with the AI model source it comes from, and always asks for
 * parameter validation by passing true to the base configuration.
 */
package io.oblevik.core.imports.parameter.configuration;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public final class AiModelSourceImportConfiguration extends ImportConfiguration {

	/**
	 * The model source for this import; it is exposed read-only through the generated getter.
	 */
	private final AiModelSourceDto aiModelSource;

	public AiModelSourceImportConfiguration(@NotNull ParameterDto parameter, @NotNull AiModelSourceDto aiModelSource) {
		super(parameter, true);
		this.aiModelSource = aiModelSource;
	}
}
