/*
 * Date functions for scripts: loosely typed arguments are converted through ScriptValues to
 * java.time types, computed there and turned back into java.util.Date. Adding and formatting
 * return null when the conversion yields null, while the field getters and between functions use
 * the converted LocalDate directly.
 */
package io.oblevik.runtime.rhino;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Script variable {@code date}: date helpers; results are java.util.Date, the engine's date type.
 */
public class RhinoDate {

    /**
     * Shared instance; the class holds no state.
     */
    public static final RhinoDate INSTANCE = new RhinoDate();

    public Date today() {
        return ScriptValues.toDate(LocalDate.now());
    }

    public Date now() {
        return ScriptValues.toDate(LocalDateTime.now());
    }

    public Date parse(Object text, Object pattern) {
        String p = ScriptValues.toStr(pattern);
        String t = ScriptValues.toStr(text);
        if (t == null) {
            return null;
        }
        DateTimeFormatter f = DateTimeFormatter.ofPattern(p);
        // parseBest tries LocalDateTime first and falls back to LocalDate, so patterns with or
        // without time fields both parse.
        TemporalAccessor r = f.parseBest(t, LocalDateTime::from, LocalDate::from);
        return r instanceof LocalDateTime ? ScriptValues.toDate((LocalDateTime) r) : ScriptValues.toDate((LocalDate) r);
    }

    public String format(Object date, Object pattern) {
        LocalDateTime d = ScriptValues.toLocalDateTime(date);
        return d == null ? null : d.format(DateTimeFormatter.ofPattern(ScriptValues.toStr(pattern)));
    }

    public Date addDays(Object date, int days) {
        LocalDateTime d = ScriptValues.toLocalDateTime(date);
        return d == null ? null : ScriptValues.toDate(d.plusDays(days));
    }

    public Date addMonths(Object date, int months) {
        // plusMonths clamps to the last valid day: day 31 plus one month into a 30-day month lands
        // on day 30.
        LocalDateTime d = ScriptValues.toLocalDateTime(date);
        return d == null ? null : ScriptValues.toDate(d.plusMonths(months));
    }

    public Date addYears(Object date, int years) {
        LocalDateTime d = ScriptValues.toLocalDateTime(date);
        return d == null ? null : ScriptValues.toDate(d.plusYears(years));
    }

    public int year(Object date) {
        return ScriptValues.toLocalDate(date).getYear();
    }

    public int month(Object date) {
        return ScriptValues.toLocalDate(date).getMonthValue();
    }

    public int day(Object date) {
        return ScriptValues.toLocalDate(date).getDayOfMonth();
    }

    public long daysBetween(Object from, Object to) {
        return ChronoUnit.DAYS.between(ScriptValues.toLocalDate(from), ScriptValues.toLocalDate(to));
    }

    public long monthsBetween(Object from, Object to) {
        return ChronoUnit.MONTHS.between(ScriptValues.toLocalDate(from), ScriptValues.toLocalDate(to));
    }

    /**
     * Full years from the first date to the second (an age).
     */
    public long yearsBetween(Object from, Object to) {
        // Only complete years count. From the 15th of a month to the 14th of the same month ten
        // years later gives 9, and reversed arguments give a negative value.
        return ChronoUnit.YEARS.between(ScriptValues.toLocalDate(from), ScriptValues.toLocalDate(to));
    }
}
