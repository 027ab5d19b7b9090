package io.oblevik.runtime.constants;

/**
 * Names of the global objects under which the helper objects are exposed to scripts.
 */
public final class FunctionCode {

    public static final String MPP = "mpp";
    public static final String HYPERON = "hyperon";
    public static final String OBLEVIK = "oblevik";
    public static final String STR = "str";
    public static final String UTIL = "util";
    public static final String MATH = "math";
    public static final String DATE = "date";
    public static final String TYPE = "type";

    private FunctionCode() {
    }
}
