package io.oblevik.core.mp.service.job;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A weekly time window: a day of the week and a [from, to) span of that day, in the server's time
 * zone. Parsed from the job.window text of the system job schedule, whose grammar is
 * <pre>
 *   text   := entry (';' entry)*
 *   entry  := days [from '-' to]          (no span: the whole day)
 *   days   := '*' | dayOrRange (',' dayOrRange)*
 *   dayOrRange := day | day '-' day       (ranges may wrap: SAT-MON)
 *   day    := MON | TUE | ... | SUN       (or the full English name, any case)
 *   from, to := HH:mm                     (to may be 24:00)
 * </pre>
 * e.g. "MON-FRI 22:00-06:00; SAT,SUN". A span whose end is not after its start runs past
 * midnight and continues on the next day, so it yields two windows; an empty span (from = to) is
 * rejected.
 */
@Getter
@EqualsAndHashCode
public class JobWindow {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final Pattern ENTRY = Pattern.compile(
            "^\\s*(\\S+?)\\s*(?:\\s(\\d{1,2}:\\d{2})\\s*-\\s*(\\d{1,2}:\\d{2}))?\\s*$");
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})");

    private final DayOfWeek day;
    private final long offsetFromMillis;
    private final long offsetToMillis;

    public JobWindow(DayOfWeek day, long offsetFromMillis, long offsetToMillis) {
        if (offsetFromMillis < 0 || offsetToMillis > DAY_MILLIS || offsetFromMillis >= offsetToMillis) {
            throw new IllegalArgumentException("invalid job window span: " + offsetFromMillis + "-" + offsetToMillis);
        }
        this.day = day;
        this.offsetFromMillis = offsetFromMillis;
        this.offsetToMillis = offsetToMillis;
    }

    public static Collection<JobWindow> parse(String window) {
        List<JobWindow> result = new ArrayList<>();
        if (window == null || window.isBlank()) {
            return result;
        }
        for (String entry : window.split(";")) {
            if (!entry.isBlank()) {
                parseEntry(entry, result);
            }
        }
        return result;
    }

    private static void parseEntry(String entry, List<JobWindow> result) {
        Matcher m = ENTRY.matcher(entry);
        if (!m.matches()) {
            throw new IllegalArgumentException("invalid job window: '" + entry.trim() + "'");
        }
        Set<DayOfWeek> days = parseDays(m.group(1), entry);
        long from = m.group(2) != null ? parseTime(m.group(2), entry) : 0;
        long to = m.group(3) != null ? parseTime(m.group(3), entry) : DAY_MILLIS;
        if (from == to) {
            throw new IllegalArgumentException("empty span in job window: '" + entry.trim() + "'");
        }
        for (DayOfWeek d : days) {
            if (from < to) {
                result.add(new JobWindow(d, from, to));
            } else {
                // past midnight: the rest of this day and the start of the next one
                if (from < DAY_MILLIS) {
                    result.add(new JobWindow(d, from, DAY_MILLIS));
                }
                if (to > 0) {
                    result.add(new JobWindow(d.plus(1), 0, to));
                }
            }
        }
    }

    private static Set<DayOfWeek> parseDays(String text, String entry) {
        if ("*".equals(text)) {
            return EnumSet.allOf(DayOfWeek.class);
        }
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        for (String part : text.split(",")) {
            String[] range = part.split("-");
            if (range.length == 1) {
                days.add(parseDay(range[0], entry));
            } else if (range.length == 2) {
                DayOfWeek d = parseDay(range[0], entry);
                DayOfWeek last = parseDay(range[1], entry);
                days.add(d);
                while (d != last) {
                    d = d.plus(1);
                    days.add(d);
                }
            } else {
                throw new IllegalArgumentException("invalid days '" + part + "' in job window: '" + entry.trim() + "'");
            }
        }
        return days;
    }

    private static DayOfWeek parseDay(String text, String entry) {
        String t = text.trim().toUpperCase(Locale.ROOT);
        for (DayOfWeek d : DayOfWeek.values()) {
            if (t.length() >= 3 && d.name().startsWith(t) && (t.length() == 3 || t.equals(d.name()))) {
                return d;
            }
        }
        throw new IllegalArgumentException("invalid day '" + text + "' in job window: '" + entry.trim() + "'");
    }

    private static long parseTime(String text, String entry) {
        Matcher m = TIME.matcher(text);
        int hours = m.matches() ? Integer.parseInt(m.group(1)) : -1;
        int minutes = m.matches() ? Integer.parseInt(m.group(2)) : -1;
        if (hours < 0 || minutes < 0 || minutes > 59 || hours > 24 || (hours == 24 && minutes != 0)) {
            throw new IllegalArgumentException("invalid time '" + text + "' in job window: '" + entry.trim() + "'");
        }
        return (hours * 60L + minutes) * 60 * 1000;
    }

    /**
     * True when the moment falls on this window's day, at or after its start and before its end
     * (server time zone).
     */
    public boolean contains(Date date) {
        LocalDateTime t = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        long offset = t.toLocalTime().toNanoOfDay() / 1_000_000;
        return t.getDayOfWeek() == day && offset >= offsetFromMillis && offset < offsetToMillis;
    }

    @Override
    public String toString() {
        return "JobWindow[" + day + " " + time(offsetFromMillis) + "-" + time(offsetToMillis) + "]";
    }

    private static String time(long millis) {
        long minutes = millis / 60_000;
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }
}
