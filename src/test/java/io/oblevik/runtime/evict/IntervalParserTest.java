/*
 * Checks that IntervalParser.parse turns duration text into milliseconds: units ms, s, m, h and d
 * in either case, summed when several appear with or without spaces, and a lone bare number taken
 * as milliseconds. Empty or null text, an unknown unit, a unit with no number, or a number left
 * without a unit after other parts all throw IllegalArgumentException.
 */
package io.oblevik.runtime.evict;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class IntervalParserTest {

    @Test
    void parsesUnitsAndSums() {
        assertThat(IntervalParser.parse("30m")).isEqualTo(30 * 60_000L);
        assertThat(IntervalParser.parse("2h")).isEqualTo(2 * 3_600_000L);
        assertThat(IntervalParser.parse("45s")).isEqualTo(45_000L);
        assertThat(IntervalParser.parse("500ms")).isEqualTo(500L);
        assertThat(IntervalParser.parse("1d")).isEqualTo(86_400_000L);
        assertThat(IntervalParser.parse(" 1h 30M ")).isEqualTo(90 * 60_000L);
        // 1h30m15s is 3,600,000 + 1,800,000 + 15,000 = 5,415,000 ms.
        assertThat(IntervalParser.parse("1h30m15s")).isEqualTo(5_415_000L);
        assertThat(IntervalParser.parse("1500")).isEqualTo(1500L);
    }

    @Test
    void rejectsMalformedTexts() {
        assertThatThrownBy(() -> IntervalParser.parse("")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> IntervalParser.parse(null)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> IntervalParser.parse("10x")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> IntervalParser.parse("m")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> IntervalParser.parse("1h 30")).isInstanceOf(IllegalArgumentException.class);
    }
}
