package io.oblevik.core.utils;

import java.util.concurrent.TimeUnit;

/**
 * Renders an elapsed time in words with its two largest units, e.g. "2 days 5 hours ago" or
 * "1 years 3 months ago" (a month counts 30 days, a year 365). Less than a minute gives
 * "0 minutes ago". Immutable, so instances can be shared.
 */
public class IntervalFormatter {

    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;
    private static final long[] UNITS = {YEAR, MONTH, DAY, HOUR, MINUTE};

    private final String[] unitWords;
    private final String ago;

    public IntervalFormatter(String years, String months, String days, String hours, String minutes, String ago) {
        this.unitWords = new String[]{years, months, days, hours, minutes};
        this.ago = ago;
    }

    /**
     * A negative interval (clock skew) is shown as zero.
     */
    public String format(long elapsedMillis) {
        long rest = Math.max(0, elapsedMillis);
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < UNITS.length && shown < 2; i++) {
            long count = rest / UNITS[i];
            rest %= UNITS[i];
            if (count > 0) {
                sb.append(count).append(' ').append(unitWords[i]).append(' ');
                shown++;
            } else if (shown > 0) {
                // the units must be adjacent: "1 years 2 days" would hide the months
                break;
            }
        }
        if (shown == 0) {
            sb.append(0).append(' ').append(unitWords[UNITS.length - 1]).append(' ');
        }
        return sb.append(ago).toString();
    }
}
