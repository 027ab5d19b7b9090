package io.oblevik.runtime.mp.simulation.samples;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class RangeBasedSamplesTest {

    @Test
    void numbersStepFromToIncludingTheEnds() {
        assertThat(new RangeBasedSamples<>(Integer.class, 1, 7, new BigDecimal("3"))).containsExactly(1, 4, 7);
        assertThat(new RangeBasedSamples<>(Integer.class, 1, 3, new BigDecimal("0.5"))).containsExactly(1, 2, 3);
        assertThat(new RangeBasedSamples<>(BigDecimal.class, new BigDecimal("1"), new BigDecimal("0"), new BigDecimal("0.5")))
                .containsExactly(new BigDecimal("1"), new BigDecimal("0.5"), new BigDecimal("0.0"));
    }

    @Test
    void datesStepByTheGivenUnitAndIterateRepeatedly() {
        RangeBasedSamples<Date> samples = new RangeBasedSamples<>(Date.class, date(2024, 1, 31), date(2024, 4, 30), BigDecimal.ONE, "MONTH");

        List<Date> first = new ArrayList<>();
        samples.forEach(first::add);

        assertThat(first).containsExactly(date(2024, 1, 31), date(2024, 2, 29), date(2024, 3, 31), date(2024, 4, 30));
        assertThat(samples).containsExactlyElementsOf(first);
    }

    @Test
    void rejectsNonPositiveStep() {
        assertThatThrownBy(() -> new RangeBasedSamples<>(Integer.class, 1, 2, BigDecimal.ZERO)).isInstanceOf(IllegalArgumentException.class);
    }

    private static Date date(int y, int m, int d) {
        return Date.from(LocalDate.of(y, m, d).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
