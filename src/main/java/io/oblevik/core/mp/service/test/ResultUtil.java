/*
 * Turns result values into display strings, with dedicated formatting for value holders, holder
 * arrays, timestamps and dates, and always returns a non-null string, using "null" for absent
 * values.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.core.utils.DateUtil;
import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

public class ResultUtil {
    public static String valueToString(Object value) {
        String str = convertToString(value);
        return str != null ? str : "null";
    }

    private static String convertToString(Object value) {
        // Order matters: ValueHolder[] is also an Object[], and Timestamp is a Date, so the more
        // specific branches must be tested first.
        if (value instanceof ValueHolder[] vs) {
            return formatHolderArray(vs);
        } else if (value instanceof Object[] os) {
            return Arrays.toString(os);
        } else if (value instanceof ValueHolder vh) {
            return formatHolder(vh);
        } else if (value instanceof Timestamp ts) {
            return DateUtil.printTimestamp(ts);
        } else if (value instanceof Date d) {
            return DateUtil.printDate(d);
        }
        // Objects.toString maps a null value to "null" here, so only a holder with a null string
        // reaches the fallback in valueToString.
        return Objects.toString(value, "null");
    }

    private static String formatHolderArray(ValueHolder[] array) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // A null holder in the array makes formatHolder return null, which StringBuilder
            // appends as the text "null".
            sb.append(formatHolder(array[i]));
        }
        sb.append(']');
        return sb.toString();
    }

    private static String formatHolder(ValueHolder h) {
        return h != null ? h.getString() : null;
    }
}
