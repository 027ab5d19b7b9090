/*
 * Derives every typed view of a cell from the one object a subclass returns from getValue().
 * Numeric getters go through getBigDecimal(), dates through getDate() and the shared parseDate(),
 * and text through getString(). Date text is written and read with per-thread formatters from
 * SimpleDateFormatPool. compareTo, equals and hashCode also read only getValue(), so a subclass
 * only has to hold its value.
 */
package io.oblevik.runtime.engine.core.type;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;

/**
 * Implements every conversion from {@link #getValue()}; subclasses only hold the value.
 */
public abstract class AbstractValueHolder implements ValueHolder {

    /**
     * Tried in this order, but only patterns whose length equals the trimmed text's length; a
     * 10-character text tries yyyy-MM-dd before dd.MM.yyyy.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "dd.MM.yyyy", "yyyyMMdd"};

    @Override
    public boolean isNull() {
        return getValue() == null;
    }

    @Override
    public String getString() {
        Object v = getValue();
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal bd) {
            return bd.toPlainString();
        }
        if (v instanceof Date d) {
            // Midnight in the default time zone prints as a date only; any other time prints with
            // seconds, and milliseconds are dropped.
            return SimpleDateFormatPool.get(hasTime(d) ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(d);
        }
        return v.toString();
    }

    @Override
    public BigDecimal getBigDecimal() {
        Object v = getValue();
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal bd) {
            return bd;
        }
        // Whole-number types convert exactly through long. Other Numbers go through their text, so
        // Double 0.1 gives 0.1 rather than its binary expansion.
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        if (v instanceof Boolean b) {
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date d) {
            return BigDecimal.valueOf(d.getTime());
        }
        // Text accepts a decimal comma, so " 12,5 " becomes 12.5. Blank text gives null, and
        // non-numeric text throws NumberFormatException.
        String s = v.toString().trim().replace(',', '.');
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public Integer getInteger() {
        BigDecimal bd = getBigDecimal();
        // Truncates through BigDecimal: 12.7 gives 12.
        return bd != null ? bd.intValue() : null;
    }

    @Override
    public Long getLong() {
        BigDecimal bd = getBigDecimal();
        return bd != null ? bd.longValue() : null;
    }

    @Override
    public Double getDouble() {
        BigDecimal bd = getBigDecimal();
        return bd != null ? bd.doubleValue() : null;
    }

    @Override
    public Date getDate() {
        Object v = getValue();
        if (v == null) {
            return null;
        }
        if (v instanceof Date d) {
            return d;
        }
        if (v instanceof Number n) {
            return new Date(n.longValue());
        }
        return parseDate(v.toString());
    }

    @Override
    public Boolean getBoolean() {
        Object v = getValue();
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            // Fractions count through intValue, so 0.5 gives false.
            return n.intValue() != 0;
        }
        String s = v.toString().trim().toLowerCase();
        // Any other text, blank included, gives false rather than null.
        return s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("y") || s.equals("t");
    }

    @Override
    public boolean booleanValue() {
        return Boolean.TRUE.equals(getBoolean());
    }

    /**
     * Nulls come first; two numeric values compare numerically, two dates by time, the rest by text.
     */
    @Override
    public int compareTo(ValueHolder o) {
        Object a = getValue();
        Object b = o != null ? o.getValue() : null;
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        // Mixed numeric kinds compare by value, so Long 2 and BigDecimal 2.00 give 0. A number
        // against text falls through to the text comparison, where 10 sorts before "9".
        if (isNumeric(a) && isNumeric(b)) {
            return getBigDecimal().compareTo(o.getBigDecimal());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return getString().compareTo(o.getString());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Holders of different classes are never equal, even when compareTo gives 0.
        return obj != null && obj.getClass() == getClass() && Objects.equals(getValue(), ((ValueHolder) obj).getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getValue());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getString() + "]";
    }

    private static boolean isNumeric(Object v) {
        return v instanceof Number;
    }

    private static boolean hasTime(Date d) {
        return !SimpleDateFormatPool.get("HH:mm:ss.SSS").format(d).equals("00:00:00.000");
    }

    static Date parseDate(String text) {
        // Every T becomes a space, so text with a T between date and time fits the space-separated
        // patterns.
        String s = text.trim().replace('T', ' ');
        if (s.isEmpty()) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            if (s.length() == pattern.length()) {
                try {
                    var fmt = SimpleDateFormatPool.get(pattern);
                    // Non-lenient parsing rejects out-of-range fields, so the next pattern is
                    // tried. The setting stays on this thread's pooled formatter for that pattern.
                    fmt.setLenient(false);
                    return fmt.parse(s);
                } catch (ParseException e) {
                    // next pattern
                }
            }
        }
        // Reached when no pattern of matching length parses, including text of any unlisted
        // length.
        throw new IllegalArgumentException("not a date: " + text);
    }
}
