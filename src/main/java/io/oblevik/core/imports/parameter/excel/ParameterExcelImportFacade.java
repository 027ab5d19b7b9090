/*
 * Imports one parameter whose definition is already read, using the workbook handles in
 * ParameterExcelData and reporting entry progress to the listener.
 */
package io.oblevik.core.imports.parameter.excel;

import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.service.IntegerProgressListener;

@FunctionalInterface
public interface ParameterExcelImportFacade {
    ParameterImportResult importParameter(
        ParameterDto parameter, ParameterExcelData data, IntegerProgressListener progressListener, String currentProfileCode
    );
}
