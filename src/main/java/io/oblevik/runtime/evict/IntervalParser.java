/*
 * Walks the text part by part, each part a number with an optional unit. It sums the parts in
 * millis with overflow checks.
 */
package io.oblevik.runtime.evict;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses interval texts such as "30m", "2h", "1h 30m", "45s", "500ms" or "1d" into millis. A bare
 * number is taken as millis. Units: ms, s, m, h, d (case-insensitive); parts add up.
 */
public final class IntervalParser {

    /**
     * ms comes before m in the alternation, so "500ms" reads as milliseconds, not minutes followed
     * by a stray s.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)?", Pattern.CASE_INSENSITIVE);

    private IntervalParser() {
    }

    public static long parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("empty interval");
        }
        String trimmed = text.trim();
        Matcher m = PART.matcher(trimmed);
        long total = 0;
        int pos = 0;
        int parts = 0;
        while (pos < trimmed.length()) {
            if (Character.isWhitespace(trimmed.charAt(pos))) {
                pos++;
                continue;
            }
            // Each part must start exactly at pos; find alone would skip characters that don't
            // parse.
            if (!m.find(pos) || m.start() != pos) {
                throw new IllegalArgumentException("invalid interval '" + text + "' at position " + pos);
            }
            String unit = m.group(2);
            // A unitless number is allowed only as the whole text: "500" gives 500, while "1h 30"
            // throws.
            if (unit == null && (parts > 0 || m.end() < trimmed.length())) {
                throw new IllegalArgumentException("missing unit in interval '" + text + "'");
            }
            // Overflow throws ArithmeticException. "1h 30m" adds 3,600,000 and 1,800,000 to give
            // 5,400,000.
            total = Math.addExact(total, Math.multiplyExact(Long.parseLong(m.group(1)), unitMillis(unit)));
            pos = m.end();
            parts++;
        }
        return total;
    }

    private static long unitMillis(String unit) {
        if (unit == null) {
            return 1L;
        }
        return switch (unit.toLowerCase()) {
            case "ms" -> 1L;
            case "s" -> 1_000L;
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            default -> 86_400_000L;
        };
    }
}
