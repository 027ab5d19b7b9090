/*
 * Turns script-side values into plain Java values, then into strings, decimals, integers, doubles,
 * booleans and dates. unwrap is the first step of every conversion. Integer and double go through
 * toDecimal, and both date forms go through toLocalDateTime, so their rules carry over. A null or
 * unwrapped-to-null input gives null. Text that the number, boolean or date converters cannot
 * parse raises an exception.
 */
package io.oblevik.runtime.rhino;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.rhino.value.RhinoMultiValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Conversions of script values (JavaScript, Groovy, Python or engine values) to the engine's simple types.
 * A single-cell parameter value or row stands for its cell.
 */
public final class ScriptValues {

    /**
     * Time is optional, but seconds need minutes first, and missing time fields default to zero,
     * so a bare yyyy-MM-dd text parses as midnight of that day.
     */
    private static final DateTimeFormatter DATE_TIME = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd[ HH:mm[:ss]]")
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .toFormatter();

    private ScriptValues() {
    }

    public static Object unwrap(Object value) {
        Object v = value;
        // Loops because layers nest: each pass removes one layer (script wrapper, row, holder)
        // until a plain value or null remains.
        while (true) {
            if (v == null || v instanceof Undefined) {
                return null;
            } else if (v instanceof Wrapper w) {
                v = w.unwrap();
            } else if (v instanceof RhinoMultiValue rv) {
                v = rv.raw();
            } else if (v instanceof ValueHolder h) {
                v = h.getValue();
            } else if (v instanceof ParamValue pv) {
                // A parameter value stands for its first row and a row for its first cell; an
                // empty one counts as null.
                if (pv.size() == 0) {
                    return null;
                }
                v = pv.rows().get(0);
            } else if (v instanceof MultiValue mv) {
                if (mv.size() == 0) {
                    return null;
                }
                v = mv.getHolder(0);
            } else if (v instanceof Scriptable s && "Date".equals(s.getClassName())) {
                return new Date((long) ScriptRuntime.toNumber(s));
            } else if (v instanceof CharSequence cs && !(v instanceof String)) {
                return cs.toString();
            } else {
                return v;
            }
        }
    }

    public static String toStr(Object value) {
        Object v = unwrap(value);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal d) {
            return d.toPlainString();
        }
        // Whole doubles below 1e15 in magnitude print without a fraction, so 3.0 gives "3".
        // Fractional, larger, infinite or NaN values keep Double.toString.
        if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite() && Math.abs(d) < 1e15) {
            return Long.toString(d.longValue());
        }
        return v.toString();
    }

    public static BigDecimal toDecimal(Object value) {
        Object v = unwrap(value);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal d) {
            return d;
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // valueOf uses the double's shortest text, so 0.1 stays 0.1 instead of its full binary
            // expansion. NaN and infinities have no decimal and give null.
            return Double.isNaN(d) || Double.isInfinite(d) ? null : BigDecimal.valueOf(d);
        }
        if (v instanceof Number n) {
            // Other numbers go through their text, which keeps Long values exact.
            return new BigDecimal(n.toString());
        }
        if (v instanceof Boolean b) {
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // A comma counts as the decimal point and spaces are removed, so " 1 234,5 " gives 1234.5;
        // blank text gives null.
        String text = v.toString().trim().replace(',', '.').replace(" ", "");
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static BigDecimal toDecimal(Object value, int scale) {
        BigDecimal d = toDecimal(value);
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    public static Integer toInteger(Object value) {
        BigDecimal d = toDecimal(value);
        // Rounds half up before the exact int check, so 2.5 gives 3 and -2.5 gives -3; values
        // beyond the int range throw ArithmeticException.
        return d == null ? null : d.setScale(0, RoundingMode.HALF_UP).intValueExact();
    }

    public static Double toDouble(Object value) {
        BigDecimal d = toDecimal(value);
        return d == null ? null : d.doubleValue();
    }

    public static Boolean toBoolean(Object value) {
        Object v = unwrap(value);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            // Any nonzero number is true, including 0.5.
            return n.doubleValue() != 0;
        }
        String text = v.toString().trim().toLowerCase();
        return switch (text) {
            case "true", "t", "yes", "y", "1" -> Boolean.TRUE;
            // Blank text reads as false here, while the number and date converters give null for
            // it.
            case "false", "f", "no", "n", "0", "" -> Boolean.FALSE;
            default -> throw new IllegalArgumentException("not a boolean: " + v);
        };
    }

    public static LocalDateTime toLocalDateTime(Object value) {
        Object v = unwrap(value);
        if (v == null) {
            return null;
        }
        if (v instanceof LocalDateTime ldt) {
            return ldt;
        }
        if (v instanceof LocalDate ld) {
            return ld.atStartOfDay();
        }
        // java.sql.Date is a subclass of Date, so it is tested first and read by its calendar date
        // alone.
        if (v instanceof java.sql.Date sd) {
            return sd.toLocalDate().atStartOfDay();
        }
        if (v instanceof Date d) {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(d.getTime()), ZoneId.systemDefault());
        }
        // Numbers are epoch milliseconds, read in the system default zone.
        if (v instanceof Number n) {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(n.longValue()), ZoneId.systemDefault());
        }
        String text = v.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            // The T of ISO date-times is replaced by a space to fit the pattern; fractional
            // seconds do not parse.
            return LocalDateTime.parse(text.replace('T', ' '), DATE_TIME);
        } catch (DateTimeParseException e) {
            try {
                // Falls back to the compact yyyyMMdd form; on failure the first parse's exception
                // is reported.
                return LocalDate.parse(text, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay();
            } catch (DateTimeParseException e2) {
                throw new IllegalArgumentException("not a date: " + text, e);
            }
        }
    }

    public static LocalDate toLocalDate(Object value) {
        LocalDateTime ldt = toLocalDateTime(value);
        return ldt == null ? null : ldt.toLocalDate();
    }

    public static Date toDate(Object value) {
        LocalDateTime ldt = toLocalDateTime(value);
        // Uses the same system default zone that toLocalDateTime reads Date and number values in.
        return ldt == null ? null : Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
    }
}
