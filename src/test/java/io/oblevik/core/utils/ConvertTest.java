/*
 * Checks Convert's conversion of numbers and text to BigDecimal, and of text to a requested type.
 * The cases include trimming, a space as thousands separator with a comma as decimal point, blank
 * text giving null, strict date parsing with or without a time, and list conversion.
 */
package io.oblevik.core.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConvertTest {

    @Test
    void convertsNumbersAndTextsToBigDecimal() {
        assertThat(Convert.convertToBigDecimal(null)).isNull();
        assertThat(Convert.convertToBigDecimal(7)).isEqualByComparingTo("7");
        // isEqualTo on BigDecimal also compares scale, so the double 0.1 must become exactly 0.1
        // with scale 1, not its long binary expansion.
        assertThat(Convert.convertToBigDecimal(0.1d)).isEqualTo(new BigDecimal("0.1"));
        // The outer spaces are trimmed, the inner space is dropped and the comma is read as the
        // decimal point, giving 1000.5.
        assertThat(Convert.convertToBigDecimal(" 1 000,5 ")).isEqualTo(new BigDecimal("1000.5"));
        assertThat(Convert.convert2BigDecimal("  ")).isNull();
        assertThatThrownBy(() -> Convert.convert2BigDecimal("abc")).isInstanceOf(NumberFormatException.class);
    }

    @Test
    void convertsTextsToTheRequestedType() throws Exception {
        // Integer text is trimmed before parsing, a String target keeps its spaces as they are,
        // and empty text gives null.
        assertThat(Convert.convert(Integer.class, " 42 ")).isEqualTo(42);
        assertThat(Convert.convert(BigDecimal.class, "2.50")).isEqualTo(new BigDecimal("2.50"));
        assertThat(Convert.convert(String.class, " x ")).isEqualTo(" x ");
        assertThat(Convert.convert(Integer.class, "")).isNull();
        // Both the date-only and the date-time patterns are accepted and read in the default zone,
        // just like the SimpleDateFormat used for the expected value.
        assertThat(Convert.convert(Date.class, "2024-02-29"))
                .isEqualTo(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29"));
        assertThat(Convert.convert(Date.class, "2024-02-29 10:15:30"))
                .isEqualTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-02-29 10:15:30"));
        assertThat(Convert.convertList(Integer.class, List.of("1", "2"))).containsExactly(1, 2);
        // 2023 is not a leap year, and the date is rejected rather than rolled over to March 1 as
        // a lenient parser would do.
        assertThatThrownBy(() -> Convert.convert(Date.class, "2023-02-29")).isInstanceOf(IllegalArgumentException.class);
    }
}
