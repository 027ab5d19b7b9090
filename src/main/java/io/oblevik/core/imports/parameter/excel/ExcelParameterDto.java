/*
 * Pairs a parameter with its matrix owner code, which is null for owners.
 */
package io.oblevik.core.imports.parameter.excel;

import io.oblevik.core.mp.api.dto.ParameterDto;

public record ExcelParameterDto(ParameterDto parameter, String matrixOwnerCode) {}
