/*
 * Maps a level type code and cell text to a ValueHolder in decode, and a plain Java value to one
 * in wrap. decode parses numbers itself, but delegates dates to AbstractValueHolder.parseDate and
 * booleans to StringHolder's text rules, so its results agree with the holders' own getters.
 */
package io.oblevik.runtime.engine.core.type;

import java.math.BigDecimal;
import java.util.Date;

import io.oblevik.runtime.engine.types.bool.BooleanHolder;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.engine.types.string.StringHolder;

/**
 * Level type codes ("string", "number", "integer", "date", "boolean") and the holders they give.
 */
public final class Types {

    private Types() {
    }

    /**
     * Decodes a matrix cell of the given level type; a null or blank non-string cell gives a holder of
     * null. Unknown type codes are kept as text.
     */
    public static ValueHolder decode(String type, String text) {
        // A null type code reads as string. Codes are trimmed and lower-cased, so " Number "
        // selects the decimal branch.
        String t = type == null ? "string" : type.trim().toLowerCase();
        boolean blank = text == null || text.isBlank();
        switch (t) {
            case "number", "decimal", "double", "float", "bigdecimal":
                return new NumberHolder(blank ? null : new BigDecimal(text.trim().replace(',', '.')));
            case "integer", "int", "long":
                // Parsed as a decimal, then truncated: "12,7" gives 12.
                return new IntegerHolder(blank ? null : new BigDecimal(text.trim().replace(',', '.')).longValue());
            case "date", "datetime":
                return new DateHolder(blank ? null : AbstractValueHolder.parseDate(text));
            case "boolean", "bool":
                // "yes", "y", "t", "true" or "1" give true; any other non-blank text gives false.
                return new BooleanHolder(blank ? null : new StringHolder(text).getBoolean());
            default:
                // String cells keep their text untouched, blank or null included.
                return new StringHolder(text);
        }
    }

    /**
     * Wraps a plain Java value into the holder of its kind.
     */
    public static ValueHolder wrap(Object value) {
        if (value instanceof ValueHolder h) {
            return h;
        }
        if (value instanceof BigDecimal bd) {
            return new NumberHolder(bd);
        }
        // Checked after BigDecimal. Whole-number types get an IntegerHolder; other Numbers are
        // rebuilt from their text as decimals.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return new IntegerHolder(((Number) value).longValue());
        }
        if (value instanceof Number n) {
            return new NumberHolder(new BigDecimal(n.toString()));
        }
        if (value instanceof Date d) {
            return new DateHolder(d);
        }
        if (value instanceof Boolean b) {
            return new BooleanHolder(b);
        }
        if (value instanceof java.time.LocalDate ld) {
            // Local dates and date-times are placed in the system default zone, with a LocalDate
            // at its start of day.
            return new DateHolder(Date.from(ld.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant()));
        }
        if (value instanceof java.time.LocalDateTime ldt) {
            return new DateHolder(Date.from(ldt.atZone(java.time.ZoneId.systemDefault()).toInstant()));
        }
        if (value instanceof java.time.Instant instant) {
            return new DateHolder(Date.from(instant));
        }
        // A null value gives a StringHolder of null.
        return new StringHolder(value != null ? value.toString() : null);
    }
}
