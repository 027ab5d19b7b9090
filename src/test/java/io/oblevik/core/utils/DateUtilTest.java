/*
 * Checks DateUtil's strictly increasing touch timestamps, its text output for dates, timestamps
 * and null, its Date and LocalDateTime conversions, and that sleep keeps the thread's interrupt
 * flag set.
 */
package io.oblevik.core.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilTest {

    @Test
    void touchGivesStrictlyIncreasingTimestamps() {
        Date future = new Date(System.currentTimeMillis() + 60_000);
        // A previous value ahead of the clock yields that value plus one millisecond, so
        // successive results increase even when the clock has not moved.
        assertThat(DateUtil.touch(future).getTime()).isEqualTo(future.getTime() + 1);

        // Starting from null gives a first timestamp, and each later call must be strictly after
        // the one before.
        Date first = DateUtil.touch(null);
        Date second = DateUtil.touch(first);
        Date third = DateUtil.touch(second);
        assertThat(second).isAfter(first);
        assertThat(third).isAfter(second);
    }

    @Test
    void printsDatesAndTimestampsAndNull() {
        // 7_000_000 nanoseconds is 7 ms, which both outputs below print as .007.
        Date date = DateUtil.convertToDate(LocalDateTime.of(2024, 1, 31, 23, 59, 58, 7_000_000));

        assertThat(DateUtil.printTimestamp(date)).isEqualTo("2024-01-31 23:59:58.007");
        assertThat(DateUtil.printTimestamp(new Timestamp(date.getTime()))).isEqualTo("2024-01-31 23:59:58.007");
        assertThat(DateUtil.printDate(date)).isEqualTo("2024-01-31");
        // A null date prints as the text "null", not as a null reference.
        assertThat(DateUtil.printTimestamp(null)).isEqualTo("null");
        assertThat(DateUtil.printDate(null)).isEqualTo("null");
    }

    @Test
    void convertsBetweenDateAndLocalDateTime() {
        LocalDateTime time = LocalDateTime.of(2023, 6, 1, 12, 30, 15);

        // Going through Date and back gives an equal LocalDateTime at whole-second precision in
        // the default zone.
        assertThat(DateUtil.convertToLocalDateTime(DateUtil.convertToDate(time))).isEqualTo(time);
        assertThat(DateUtil.convertToDate(null)).isNull();
        assertThat(DateUtil.convertToLocalDateTime(null)).isNull();
    }

    @Test
    void sleepKeepsAnInterruptOnTheThread() {
        // The flag is set before sleep, so sleep returns without throwing and leaves the flag set;
        // Thread.interrupted then reads the flag and clears it, so later tests do not inherit it.
        Thread.currentThread().interrupt();
        DateUtil.sleep(1_000);
        assertThat(Thread.interrupted()).isTrue();
    }
}
