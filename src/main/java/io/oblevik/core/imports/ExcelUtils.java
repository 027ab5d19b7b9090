package io.oblevik.core.imports;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;

public final class ExcelUtils {

    private ExcelUtils() {
        throw new UnsupportedOperationException("util class");
    }

    /**
     * Text of the first cellCount cells as the formatter shows them, trimmed. A missing cell
     * gives "", so the result always has cellCount elements.
     */
    public static String[] extractAndFormatCellValues(int cellCount, Row row, DataFormatter formatter) {
        String[] values = new String[cellCount];
        for (int i = 0; i < cellCount; i++) {
            values[i] = formatter.formatCellValue(row.getCell(i)).trim();
        }
        return values;
    }
}
