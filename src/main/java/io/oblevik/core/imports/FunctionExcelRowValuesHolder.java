/*
 * Resolves Excel row cell values for function imports, falling back to legacy header names. A
 * request for the function or function-args header first reads that header from the inherited
 * headerToValueMapping and, if absent, reads the matching legacy header instead. Every other
 * header goes straight to the parent lookup.
 */
package io.oblevik.core.imports;

import io.oblevik.core.exports.function.HeaderName;
import io.oblevik.core.exports.function.LegacyFunctionHeaderName;

import org.apache.commons.lang3.StringUtils;

public class FunctionExcelRowValuesHolder extends ExcelRowValuesHolder {


    @Override
    public String getCellValue(String header) {
        if (StringUtils.equals(header, HeaderName.FUNCTION.toString())) {
            return getCellValue(header, LegacyFunctionHeaderName.RHINO_FUNCTION);
        }

        if (StringUtils.equals(header, HeaderName.FUNCTION_ARGS.toString())) {
            return getCellValue(header, LegacyFunctionHeaderName.RHINO_FUNCTION_ARGS);
        }

        return super.getCellValue(header);
    }

    private String getCellValue(String header, LegacyFunctionHeaderName legacyName) {
        String value = headerToValueMapping.get(header);
        // Only a missing entry (null) triggers the fallback; an empty string stored under the
        // current header is returned as is.
        if (value == null) {
            return headerToValueMapping.get(legacyName.toString());
        }
        return value;
    }


}
