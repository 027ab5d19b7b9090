package io.oblevik.core.imports;

import java.util.HashMap;
import java.util.Map;

/**
 * One spreadsheet row keyed by column header.
 */
public class ExcelRowValuesHolder {

    protected Map<String, String> headerToValueMapping = new HashMap<>();

    /**
     * Null when the row has no column with this header.
     */
    public String getCellValue(String header) {
        return headerToValueMapping.get(header);
    }
}
