/*
 * Holds a span of years, months or days, parsed from text such as "3 m", and subtracts that span
 * from a date.
 */
package io.oblevik.core.system.conf;

import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

public class Period {

    /** Type of period */
    @Getter
    private PeriodType type;
    /** Number of days, months or years */
    @Getter
    private int value;

    /**
     * Matches one unsigned integer and one unit letter, with optional whitespace around both. " 12
     * Y " gives value 12 and YEAR, while signs and fractions do not match.
     */
    private static final Pattern CONF_PATTERN = Pattern.compile("^\\s*(\\d+)\\s*([yYrRmMdD])\\s*$");

    public Period(PeriodType type, int value) {
        this.type = type;
        this.value = value;
    }

    public Period(String text) {
        Matcher m = CONF_PATTERN.matcher(text);
        if (m.matches() && m.groupCount() == 2) {
            // Digits beyond int range still match the pattern but make parseInt throw
            // NumberFormatException.
            value = Integer.parseInt(m.group(1).trim());
            type = PeriodType.get(m.group(2).charAt(0));
        } else {
            throw new OblevikRuntimeException("Illegal Period format: " + text);
        }
    }

    public Date before(Date date) {
        switch (type) {
            case YEAR:
                return sub(date, value, Calendar.YEAR);
            case MONTH:
                return sub(date, value, Calendar.MONTH);
            case DAY:
                return sub(date, value, Calendar.DAY_OF_MONTH);
            default:
                throw new OblevikIllegalStateException("Not supported enum: " + type);
        }
    }

    /**
     * Uses a GregorianCalendar in the default time zone, so subtracting one month from 31 March
     * gives the last day of February.
     */
    private static Date sub(Date date, int amount, int field) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        gc.add(field, -amount);
        return gc.getTime();
    }

    @Override
    public String toString() {
        // Prints, for example, "3 MONTH", which is not the form the parsing constructor accepts.
        return value + " " + type;
    }

}
