/*
 * Checks that JobWindow.parse turns schedule text into per-day windows whose start and end are
 * milliseconds after midnight, and that a window or a JobSchedule filled from them matches a Date
 * by weekday and local time of day. The parse cases cover several forms: lower-case day ranges
 * that wrap past Sunday, parts separated by commas or semicolons, a day with no times meaning the
 * whole day, and a span past midnight split across two days. Malformed text must throw
 * IllegalArgumentException.
 */
package io.oblevik.core.mp.service.job;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.mp.service.job.config.JobSchedule;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class JobWindowTest {

    /**
     * One hour in milliseconds, the unit windows use; for example 16:30 is 16 * HOUR + 30 * 60_000
     * = 59,400,000.
     */
    private static final long HOUR = 3_600_000L;

    // 2026-12-14 is a Monday
    private static Date at(int dayOfMonth, int hour, int minute) {
        // The Date is built in the system default zone, so contains is tested against local
        // wall-clock time; day 13 is the Sunday before and day 15 the Tuesday after.
        return Date.from(LocalDateTime.of(2026, 12, dayOfMonth, hour, minute).atZone(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void parsesDaysRangesAndSpans() {
        assertThat(JobWindow.parse("MON 08:00-16:30")).containsExactly(
                new JobWindow(DayOfWeek.MONDAY, 8 * HOUR, 16 * HOUR + 30 * 60_000L));
        // The range is given in lower case and runs past Sunday, so FRI-MON yields four days
        // rather than being rejected as backwards.
        assertThat(JobWindow.parse("fri-mon 01:00-02:00")).extracting(JobWindow::getDay)
                .containsExactlyInAnyOrder(DayOfWeek.FRIDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY, DayOfWeek.MONDAY);
        // A full day name is accepted next to an abbreviation, and a day without times becomes a
        // window from 0 to 24 * HOUR.
        assertThat(JobWindow.parse("Saturday,SUN")).containsExactlyInAnyOrder(
                new JobWindow(DayOfWeek.SATURDAY, 0, 24 * HOUR), new JobWindow(DayOfWeek.SUNDAY, 0, 24 * HOUR));
        assertThat(JobWindow.parse("* 00:00-24:00")).hasSize(7);
        assertThat(JobWindow.parse("MON 10:00-11:00; TUE 10:00-11:00")).hasSize(2);
        assertThat(JobWindow.parse("  ")).isEmpty();
        assertThat(JobWindow.parse(null)).isEmpty();
    }

    @Test
    void spanPastMidnightContinuesOnTheNextDay() {
        // An end before the start means the span runs into the next day: Sunday 22:00-24:00 plus
        // Monday 00:00-06:00.
        assertThat(JobWindow.parse("SUN 22:00-06:00")).containsExactly(
                new JobWindow(DayOfWeek.SUNDAY, 22 * HOUR, 24 * HOUR),
                new JobWindow(DayOfWeek.MONDAY, 0, 6 * HOUR));
        // An end of 00:00 is read as 24:00 of the same day, so no empty Tuesday window is
        // produced.
        assertThat(JobWindow.parse("MON 22:00-00:00")).containsExactly(new JobWindow(DayOfWeek.MONDAY, 22 * HOUR, 24 * HOUR));
    }

    @Test
    void containsItsDayFromStartUntilBeforeEnd() {
        JobWindow monday = new JobWindow(DayOfWeek.MONDAY, 8 * HOUR, 16 * HOUR);
        assertThat(monday.contains(at(14, 8, 0))).isTrue();
        assertThat(monday.contains(at(14, 15, 59))).isTrue();
        // The end is exclusive: 16:00 is outside a window ending at 16 * HOUR, while 15:59 is
        // inside.
        assertThat(monday.contains(at(14, 16, 0))).isFalse();
        assertThat(monday.contains(at(14, 7, 59))).isFalse();
        assertThat(monday.contains(at(15, 9, 0))).isFalse();

        JobSchedule schedule = new JobSchedule("ParamTruncateJob");
        schedule.addAll(JobWindow.parse("SUN 22:00-02:00"));
        assertThat(schedule.contains(at(13, 23, 0))).isTrue();
        assertThat(schedule.contains(at(14, 1, 30))).isTrue();
        assertThat(schedule.contains(at(14, 2, 0))).isFalse();
        // The windows come back Monday first, although parsing produced Sunday before Monday.
        assertThat(schedule.getWindows()).extracting(JobWindow::getDay)
                .containsExactly(DayOfWeek.MONDAY, DayOfWeek.SUNDAY);
    }

    @Test
    void rejectsMalformedWindows() {
        // Each input breaks one rule: an unknown day, an hour past 24, minute 60, a missing end,
        // an empty span, a three-part range, and a two-letter day.
        for (String text : List.of("XYZ 08:00-10:00", "MON 25:00-26:00", "MON 08:60-09:00", "MON 08:00", "MON 10:00-10:00",
                "MON-TUE-WED", "MO 08:00-09:00")) {
            assertThatThrownBy(() -> JobWindow.parse(text)).as(text).isInstanceOf(IllegalArgumentException.class);
        }
    }

    @Test
    void printsDayAndSpan() {
        // An offset of HOUR / 2 prints as 00:30, and an end of 24 * HOUR prints as 24:00, not
        // 00:00.
        assertThat(new JobWindow(DayOfWeek.FRIDAY, HOUR / 2, 24 * HOUR)).hasToString("JobWindow[FRIDAY 00:30-24:00]");
    }
}
