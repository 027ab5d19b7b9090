/*
 * Shared constants: a level column count of eight and a semicolon separator for level varargs.
 */
package io.oblevik.core.mp.api;

public abstract class MpConfig {

    public static final int LEVEL_COLUMNS_COUNT = 8;

    public static final String LEVEL_VARARG_SEPARATOR = ";";

}
