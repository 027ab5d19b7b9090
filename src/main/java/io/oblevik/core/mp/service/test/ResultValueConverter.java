/*
 * Converts a single result value to a string for export: null stays null, ParamValue is formatted
 * with the given column delimiter, any Date is printed as year-month-day, and everything else uses
 * toString.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.runtime.engine.core.output.ParamValue;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ResultValueConverter {

    /**
     * The throwing private constructor blocks instantiation, including by reflection.
     */
    private ResultValueConverter() {
        throw new UnsupportedOperationException();
    }

    public static String convertToString(Object resultValue, ColumnDelimiter columnDelimiter) {
        if (resultValue == null) {
            return null;
        }

        if (resultValue instanceof ParamValue) {
            return ParamValueUtil.convertToString((ParamValue) resultValue, columnDelimiter);
        } else if (resultValue instanceof Date date) {
            // A new formatter is created per call, so no SimpleDateFormat instance is shared
            // between threads; any time part, including that of a Timestamp, is dropped.
            return new SimpleDateFormat("yyyy-MM-dd").format(date);
        } else {
            return resultValue.toString();
        }
    }
}
