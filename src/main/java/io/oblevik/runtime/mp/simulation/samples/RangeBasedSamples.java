/*
 * Builds the whole sample list eagerly in the constructor and keeps it unmodifiable, so iteration
 * and size are cheap and repeatable. Numbers and dates each have their own loop, both capped at
 * MAX_SAMPLES; any other pair is kept as given.
 */
package io.oblevik.runtime.mp.simulation.samples;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Samples from {@code from} to {@code to} (both included when reached) by {@code step}; downwards when from is
 * greater than to. Numbers step by the decimal step; dates step by whole units, the unit being the extra argument
 * (DAY, WEEK, MONTH or YEAR, also D/W/M/Y; day by default). Other values give from and to.
 */
public class RangeBasedSamples<T> implements Samples<T> {

    static final int MAX_SAMPLES = 100_000;

    private final List<T> values;

    public RangeBasedSamples(Class<?> type, T from, T to, BigDecimal step) {
        this(type, from, to, step, null);
    }

    public RangeBasedSamples(Class<?> type, T from, T to, BigDecimal step, String extra) {
        // A zero step would never advance, and a negative one would move away from the end, so
        // neither loop would stop.
        if (step == null || step.signum() <= 0) {
            throw new IllegalArgumentException("range step must be positive: " + step);
        }
        this.values = Collections.unmodifiableList(generate(type, from, to, step, extra));
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> generate(Class<?> type, T from, T to, BigDecimal step, String extra) {
        List<Object> result = new ArrayList<>();
        if (from instanceof Number && to instanceof Number) {
            // Going through toString keeps the decimal as written, so a Double 0.1 stays 0.1
            // rather than its binary expansion.
            BigDecimal start = new BigDecimal(from.toString());
            BigDecimal end = new BigDecimal(to.toString());
            BigDecimal delta = start.compareTo(end) <= 0 ? step : step.negate();
            for (BigDecimal v = start; between(v, start, end); v = v.add(delta)) {
                // Integer output truncates each value: 1 to 3 by 0.5 gives 1, 1, 2, 2, 3, which
                // the check below collapses to 1, 2, 3.
                Object sample = Integer.class.equals(type) || from instanceof Integer ? (Object) v.intValue() : v;
                if (result.isEmpty() || !sample.equals(result.get(result.size() - 1))) {
                    result.add(sample);
                }
                checkSize(result);
            }
        } else if (from instanceof Date && to instanceof Date) {
            ChronoUnit unit = unit(extra);
            LocalDate start = toLocalDate((Date) from);
            LocalDate end = toLocalDate((Date) to);
            // Only the integer part of the step counts, so a step of 0.5 gives zero and is
            // rejected.
            long amount = step.longValue() * (start.isAfter(end) ? -1 : 1);
            if (amount == 0) {
                throw new IllegalArgumentException("date range step must be at least 1: " + step);
            }
            LocalDate lo = start.isAfter(end) ? end : start;
            LocalDate hi = start.isAfter(end) ? start : end;
            // Each date is start plus i times the amount, not the previous date plus it, so
            // monthly steps from 31 January give the end of February, then 31 March.
            for (long i = 0; ; i++) {
                LocalDate d = start.plus(i * amount, unit);
                if (d.isBefore(lo) || d.isAfter(hi)) {
                    break;
                }
                // Rebuilt at midnight in the system default zone, so any time of day in the inputs
                // is dropped.
                result.add(Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant()));
                checkSize(result);
            }
        } else {
            // Also reached for mixed types; to is left out when null or equal to from.
            result.add(from);
            if (to != null && !to.equals(from)) {
                result.add(to);
            }
        }
        return (List<T>) result;
    }

    private static boolean between(BigDecimal v, BigDecimal a, BigDecimal b) {
        // Closed interval test in either direction, so for 5 down to 1 both 5 and 1 pass.
        return a.compareTo(b) <= 0 ? v.compareTo(a) >= 0 && v.compareTo(b) <= 0 : v.compareTo(b) >= 0 && v.compareTo(a) <= 0;
    }

    private static void checkSize(List<?> result) {
        if (result.size() > MAX_SAMPLES) {
            throw new IllegalArgumentException("range gives more than " + MAX_SAMPLES + " samples");
        }
    }

    private static ChronoUnit unit(String extra) {
        // Matching ignores case and surrounding spaces; null or blank means days.
        String u = extra == null ? "" : extra.trim().toUpperCase(Locale.ROOT);
        return switch (u) {
            case "", "D", "DAY", "DAYS" -> ChronoUnit.DAYS;
            case "W", "WEEK", "WEEKS" -> ChronoUnit.WEEKS;
            case "M", "MONTH", "MONTHS" -> ChronoUnit.MONTHS;
            case "Y", "YEAR", "YEARS" -> ChronoUnit.YEARS;
            default -> throw new IllegalArgumentException("unknown date step unit: " + extra);
        };
    }

    private static LocalDate toLocalDate(Date d) {
        // java.sql.Date converts directly because its toInstant throws
        // UnsupportedOperationException.
        return d instanceof java.sql.Date sd ? sd.toLocalDate() : d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Override
    public Iterator<T> iterator() {
        return values.iterator();
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public String toString() {
        return "RangeBasedSamples" + values;
    }
}
