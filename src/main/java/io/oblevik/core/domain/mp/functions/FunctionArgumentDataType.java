package io.oblevik.core.domain.mp.functions;

import io.oblevik.common.exception.OblevikException;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/**
 * Data type of a formal function argument. The constant names are written to snapshot files, so
 * they must not be renamed. Types with a class of their own decode a textual test value; the
 * class kinds (SPECIFIED_CLASS, EXTERNAL_CLASS) take their value from a mocking function instead.
 */
public enum FunctionArgumentDataType {

    OBJECT(Object.class),
    STRING(String.class),
    INTEGER(Integer.class),
    LONG(Long.class),
    DOUBLE(Double.class),
    BIG_DECIMAL(BigDecimal.class),
    BOOLEAN(Boolean.class),
    DATE(Date.class),
    /** A class resolvable on the class path; the argument stores its name. */
    SPECIFIED_CLASS(Object.class),
    /** A class that cannot be resolved here; the argument stores its name as given. */
    EXTERNAL_CLASS(Object.class);

    private static final Set<FunctionArgumentDataType> COMPLEX_TYPES = EnumSet.of(SPECIFIED_CLASS, EXTERNAL_CLASS);

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public final Class argumentClass;

    FunctionArgumentDataType(Class argumentClass) {
        this.argumentClass = argumentClass;
    }

    public static Set<FunctionArgumentDataType> getComplexTypes() {
        return COMPLEX_TYPES;
    }

    /**
     * The constant whose own class is exactly the given one, or SPECIFIED_CLASS for any other class.
     */
    public static FunctionArgumentDataType getByClass(Class clazz) {
        for (FunctionArgumentDataType type : values()) {
            if (!COMPLEX_TYPES.contains(type) && type.argumentClass.equals(clazz)) {
                return type;
            }
        }
        return SPECIFIED_CLASS;
    }

    /**
     * @throws OblevikException when the class cannot be loaded
     */
    public static FunctionArgumentDataType getByClassName(String className) {
        if (className == null || className.isBlank()) {
            throw new OblevikException("empty argument class name");
        }
        try {
            return getByClass(Class.forName(className.trim(), false, classLoader()));
        } catch (ClassNotFoundException | LinkageError e) {
            throw new OblevikException("unable to resolve argument class: " + className, e);
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : FunctionArgumentDataType.class.getClassLoader();
    }

    /**
     * Converts a textual test value into a value of this type. A null value stays null; a blank
     * one is null for every type but OBJECT and STRING.
     *
     * @throws IllegalArgumentException when the text is not a value of this type
     */
    public Object decode(String value) {
        if (value == null) {
            return null;
        }
        if (this == OBJECT || this == STRING) {
            return value;
        }
        String text = value.trim();
        if (text.isEmpty()) {
            return null;
        }
        return switch (this) {
            case INTEGER -> Integer.valueOf(text);
            case LONG -> Long.valueOf(text);
            case DOUBLE -> Double.valueOf(text.replace(',', '.'));
            case BIG_DECIMAL -> new BigDecimal(text.replace(',', '.'));
            case BOOLEAN -> decodeBoolean(text);
            case DATE -> decodeDate(text);
            default -> throw new IllegalArgumentException("values of type " + name() + " cannot be decoded from text");
        };
    }

    private static Boolean decodeBoolean(String text) {
        if ("true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean: " + text);
    }

    private static Date decodeDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (" + DATE_PATTERN + "): " + text, e);
        }
    }
}
