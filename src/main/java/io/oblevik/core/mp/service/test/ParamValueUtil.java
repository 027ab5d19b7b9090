package io.oblevik.core.mp.service.test;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;

/**
 * Text form of a parameter value in tests: rows on separate lines, cells of a row joined by the
 * column delimiter, an array cell as "[a, b]", an empty cell as "". ParamValueTransformer reads
 * this form back.
 */
final class ParamValueUtil {

    static final String ROW_SEPARATOR = "\n";

    private ParamValueUtil() {
    }

    static String convertToString(ParamValue value, ColumnDelimiter delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean firstRow = true;
        for (MultiValue row : value.rows()) {
            if (!firstRow) {
                sb.append(ROW_SEPARATOR);
            }
            firstRow = false;
            for (int i = 0; i < row.size(); i++) {
                if (i > 0) {
                    sb.append(delimiter.getDelimiter());
                }
                if (row.isArray(i)) {
                    sb.append('[');
                    ValueHolder[] array = row.getArray(i);
                    for (int j = 0; j < array.length; j++) {
                        if (j > 0) {
                            sb.append(", ");
                        }
                        sb.append(text(array[j]));
                    }
                    sb.append(']');
                } else {
                    sb.append(text(row.getHolder(i)));
                }
            }
        }
        return sb.toString();
    }

    private static String text(ValueHolder holder) {
        if (holder == null || holder.isNull()) {
            return "";
        }
        String s = holder.getString();
        return s != null ? s : "";
    }
}
