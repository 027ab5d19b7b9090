/*
 * Checks how an elapsed time in milliseconds becomes a "... ago" phrase built from the unit words
 * given to the constructor, covering two-unit output, a unit dropped after an empty one, and the
 * floor for tiny or negative inputs.
 */
package io.oblevik.core.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class IntervalFormatterTest {

    private final IntervalFormatter formatter = new IntervalFormatter("years", "months", "days", "hours", "minutes", "ago");

    @Test
    void showsTheTwoLargestAdjacentUnits() {
        assertThat(formatter.format(Duration.ofDays(2).plusHours(5).plusMinutes(7).toMillis())).isEqualTo("2 days 5 hours ago");
        // 455 days are expected as 1 year and 3 months, so the remaining 90 days are shown as
        // three months rather than as days.
        assertThat(formatter.format(Duration.ofDays(365 + 90).toMillis())).isEqualTo("1 years 3 months ago");
        assertThat(formatter.format(Duration.ofHours(3).plusMinutes(1).toMillis())).isEqualTo("3 hours 1 minutes ago");
    }

    @Test
    void leavesOutUnitsAfterAGap() {
        // 369 days leave 0 months, so the 4 days, which would follow an empty unit, are not shown.
        assertThat(formatter.format(Duration.ofDays(365 + 4).toMillis())).isEqualTo("1 years ago");
        assertThat(formatter.format(Duration.ofDays(1).plusMinutes(30).toMillis())).isEqualTo("1 days ago");
    }

    @Test
    void showsZeroMinutesBelowAMinuteAndForNegativeIntervals() {
        assertThat(formatter.format(59_999)).isEqualTo("0 minutes ago");
        assertThat(formatter.format(-5_000)).isEqualTo("0 minutes ago");
    }
}
