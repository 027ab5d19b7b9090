package io.oblevik.core.mp.service.test;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.engine.core.type.Types;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.bool.BooleanHolder;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.engine.types.string.StringHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Parses an expected value typed as text (the form ParamValueUtil writes: rows on lines, cells
 * split by the test's column delimiter, arrays as "[a, b]") into a ParamValue shaped like the
 * actual result: each cell is decoded with the type of the result's cell at the same place (text
 * where the result has none). A result of one row is not split into lines, a row of one cell not
 * split by the delimiter, so such values may contain those characters.
 */
public final class ParamValueTransformer {

    private static final Pattern ROWS = Pattern.compile("\\r?\\n");

    private ParamValueTransformer() {
    }

    @Getter
    @RequiredArgsConstructor
    public static class TransformAttributes {
        private final String value;
        private final ColumnDelimiter delimiter;
    }

    /**
     * @return null for a null expected text
     */
    public static ParamValue transformStringToParamValue(TransformAttributes attributes, ParamValue shapedLike) {
        String text = attributes.getValue();
        if (text == null) {
            return null;
        }
        ColumnDelimiter delimiter = attributes.getDelimiter() != null
                ? attributes.getDelimiter() : ColumnDelimiter.getDefaultDelimiter();
        List<MultiValue> shapeRows = shapedLike != null ? shapedLike.rows() : List.of();
        String[] lines = shapeRows.size() == 1 ? new String[] {text} : ROWS.split(text, -1);
        List<MultiValue> rows = new ArrayList<>(lines.length);
        for (int r = 0; r < lines.length; r++) {
            MultiValue shape = r < shapeRows.size() ? shapeRows.get(r)
                    : shapeRows.isEmpty() ? null : shapeRows.get(shapeRows.size() - 1);
            String[] cells = shape != null && shape.size() == 1
                    ? new String[] {lines[r]} : lines[r].split(delimiter.getRegexPattern(), -1);
            Object[] values = new Object[cells.length];
            for (int c = 0; c < cells.length; c++) {
                values[c] = decodeCell(cells[c], shape, c);
            }
            String[] names = shape != null && shape.size() == cells.length ? namesOf(shape) : null;
            rows.add(new MultiValue(values, names));
        }
        return new ParamValueImpl(rows);
    }

    /**
     * "[a, b, c]" (or "a, b, c") as an array of the trimmed element texts; "[]" gives an empty
     * array.
     */
    public static Object[] extractArray(String text) {
        if (text == null) {
            return new Object[0];
        }
        String t = text.trim();
        if (t.startsWith("[") && t.endsWith("]")) {
            t = t.substring(1, t.length() - 1).trim();
        }
        if (t.isEmpty()) {
            return new Object[0];
        }
        String[] parts = t.split(",", -1);
        Object[] result = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = parts[i].trim();
        }
        return result;
    }

    private static Object decodeCell(String text, MultiValue shape, int column) {
        Object shapeCell = shape != null && column < shape.size() ? shape.get(column) : null;
        if (shapeCell instanceof ValueHolder[] array) {
            String type = array.length > 0 ? typeOf(array[0]) : "string";
            Object[] elements = extractArray(text);
            ValueHolder[] holders = new ValueHolder[elements.length];
            for (int i = 0; i < elements.length; i++) {
                holders[i] = decode(type, (String) elements[i]);
            }
            return holders;
        }
        return decode(typeOf(shapeCell), text);
    }

    private static String[] namesOf(MultiValue row) {
        try {
            return row.getNames();
        } catch (NullPointerException e) {
            // a row built without level names
            return null;
        }
    }

    /**
     * An empty cell of a typed column is a null value, as ParamValueUtil writes it; text that does
     * not parse as the column's type stays text (and so does not match).
     */
    private static ValueHolder decode(String type, String text) {
        if ("string".equals(type)) {
            return Types.decode(type, text);
        }
        try {
            return Types.decode(type, text.trim());
        } catch (RuntimeException e) {
            return new StringHolder(text);
        }
    }

    private static String typeOf(Object cell) {
        if (cell instanceof NumberHolder) {
            return "number";
        } else if (cell instanceof IntegerHolder) {
            return "integer";
        } else if (cell instanceof DateHolder) {
            return "date";
        } else if (cell instanceof BooleanHolder) {
            return "boolean";
        }
        return "string";
    }
}
