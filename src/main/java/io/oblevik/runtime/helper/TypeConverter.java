package io.oblevik.runtime.helper;

import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Conversions between raw values, texts and value holders.
 */
public final class TypeConverter {

    private static final TypeConverter INSTANCE = new TypeConverter();

    private TypeConverter() {
    }

    public static TypeConverter getInstance() {
        return INSTANCE;
    }

    /**
     * true/false, yes/no, y/n, t/f, 1/0 (any case, trimmed); null, blank or any other text gives
     * null.
     */
    public Boolean getBoolean(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        return switch (text.trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "y", "t", "1" -> Boolean.TRUE;
            case "false", "no", "n", "f", "0" -> Boolean.FALSE;
            default -> null;
        };
    }

    public Date getDate(ValueHolder holder) {
        return holder == null || holder.isNull() ? null : holder.getDate();
    }

    public BigDecimal getDecimal(ValueHolder holder) {
        return holder == null || holder.isNull() ? null : holder.getBigDecimal();
    }

    /**
     * An int read from a number, a numeric text, a value holder, or the size of a collection,
     * map or array; null gives 0.
     */
    public int toIntegerHolder(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof ValueHolder holder) {
            return holder.isNull() ? 0 : holder.getInteger();
        }
        if (value instanceof Collection<?> collection) {
            return collection.size();
        }
        if (value instanceof Map<?, ?> map) {
            return map.size();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value);
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0 : new BigDecimal(text).intValueExact();
    }
}
