package io.oblevik.core.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Converts texts and numbers read from settings, test cases and sheets to the value types the
 * engine works with.
 */
public final class Convert {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm"};

    private Convert() {
        throw new UnsupportedOperationException("util class");
    }

    /**
     * Null and blank texts give null. Integral numbers keep their exact value; floating point ones
     * go through their decimal text, so 0.1d becomes 0.1.
     */
    public static BigDecimal convertToBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal bd) {
            return bd;
        }
        if (value instanceof BigInteger bi) {
            return new BigDecimal(bi);
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        return convert2BigDecimal(value.toString());
    }

    /**
     * Accepts a comma as the decimal separator and ignores surrounding and grouping spaces, so
     * " 1 000,5 " gives 1000.5. Blank text gives null; other text that is not a number throws
     * NumberFormatException.
     */
    public static BigDecimal convert2BigDecimal(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String normalized = StringUtils.deleteWhitespace(text.replace('\u00a0', ' ')).replace(',', '.');
        return new BigDecimal(normalized);
    }

    /**
     * Supported types: String, Integer, Long, BigDecimal (also for Number), Double, Boolean and
     * Date (yyyy-MM-dd with an optional time part). A null type returns the text unchanged;
     * blank text gives null for every type but String.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Class<T> type, String text) {
        if (type == null || type == String.class) {
            return (T) text;
        }
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String value = text.trim();
        Object result;
        if (type == Integer.class) {
            result = Integer.valueOf(value);
        } else if (type == Long.class) {
            result = Long.valueOf(value);
        } else if (type == BigDecimal.class || type == Number.class) {
            result = convert2BigDecimal(value);
        } else if (type == Double.class) {
            result = convert2BigDecimal(value).doubleValue();
        } else if (type == Boolean.class) {
            result = Boolean.valueOf(value);
        } else if (Date.class.isAssignableFrom(type)) {
            result = parseDate(value);
        } else {
            throw new IllegalArgumentException("unsupported conversion type: " + type.getName());
        }
        return (T) result;
    }

    public static <T> List<T> convertList(Class<T> type, List<String> texts) {
        List<T> result = new ArrayList<>(texts.size());
        for (String text : texts) {
            result.add(convert(type, text));
        }
        return result;
    }

    private static Date parseDate(String value) {
        try {
            return DateUtils.parseDateStrictly(value, DATE_PATTERNS);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + value, e);
        }
    }
}
