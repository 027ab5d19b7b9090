/*
 * Units of a period, chosen from a single letter regardless of case. 'R' is accepted as a second
 * letter for YEAR, and any other letter throws.
 */
package io.oblevik.core.system.conf;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public enum PeriodType {
    YEAR, MONTH, DAY;

    public static PeriodType get(char c) {
        switch (Character.toUpperCase(c)) {
            case 'Y':
            case 'R':
                return YEAR;
            case 'M':
                return MONTH;
            case 'D':
                return DAY;
            default:
                throw new OblevikRuntimeException("Illegal char to create PeriodType: " + c);
        }
    }
}
