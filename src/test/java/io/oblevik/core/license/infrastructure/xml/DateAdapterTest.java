/*
 * Checks that DateAdapter maps yyyy-MM-dd text to a Date at local midnight in the system zone and
 * back. Blank input maps to null, and other formats or impossible dates are refused.
 */
package io.oblevik.core.license.infrastructure.xml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateAdapterTest {

    private final DateAdapter adapter = new DateAdapter();

    @Test
    void daysRoundTripAsLocalMidnight() {
        // Surrounding spaces are ignored.
        Date date = adapter.unmarshal(" 2031-02-28 ");

        assertThat(date).isEqualTo(Date.from(LocalDate.of(2031, 2, 28).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        assertThat(adapter.marshal(date)).isEqualTo("2031-02-28");
        // A time 23 hours into the same day still marshals to that day, so the time of day is
        // dropped.
        assertThat(adapter.marshal(new Date(date.getTime() + 23 * 3600_000L))).isEqualTo("2031-02-28");
    }

    @Test
    void missingDateStaysMissingAndOtherFormsAreRejected() {
        assertThat(adapter.unmarshal(null)).isNull();
        // Whitespace-only text counts as missing.
        assertThat(adapter.unmarshal("  ")).isNull();
        assertThat(adapter.marshal(null)).isNull();
        // A dotted form and the impossible date 30 February both throw rather than being read some
        // other way.
        assertThatThrownBy(() -> adapter.unmarshal("28.02.2031")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> adapter.unmarshal("2031-02-30")).isInstanceOf(IllegalArgumentException.class);
    }
}
