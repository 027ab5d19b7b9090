/*
 * Tests the matchers looked up by name through Matchers.get; each takes a held value, a cell
 * pattern and the level type name and reports whether they match. Covered are default equality,
 * between ranges with inclusive or exclusive ends, the list, like, regex and comparison matchers
 * and an unknown name, along with how holders compare across numeric kinds and how Types.decode
 * treats blank and boolean text.
 */
package io.oblevik.runtime.engine.core.matcher;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import io.oblevik.runtime.engine.core.type.Types;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.engine.types.string.StringHolder;

class MatchersTest {

    @Test
    void equalityDependsOnTheLevelType() {
        // A null name gives the equality matcher, which reads the cell as the level's type before
        // comparing.
        Matcher eq = Matchers.get(null);

        assertThat(eq.matches(new StringHolder("A"), "A", "string")).isTrue();
        assertThat(eq.matches(new StringHolder("a"), "A", "string")).isFalse();
        // For number, 1.50 equals 1.5, so scale is ignored; string equality is case-sensitive, and
        // a null held value never matches.
        assertThat(eq.matches(new NumberHolder(new BigDecimal("1.50")), "1.5", "number")).isTrue();
        assertThat(eq.matches(new IntegerHolder(7L), "7", "integer")).isTrue();
        assertThat(eq.matches(new StringHolder("2024-01-05"), "2024-01-05", "date")).isTrue();
        assertThat(eq.matches(new StringHolder(null), "A", "string")).isFalse();
    }

    @Test
    void betweenVariantsHonourTheirBounds() {
        // The suffix letters set the lower and then the upper bound, i inclusive and e exclusive,
        // so with ie the range 10~20 takes 10 but not 20.
        assertThat(Matchers.get("between/ie").matches(new IntegerHolder(10L), "10~20", "integer")).isTrue();
        assertThat(Matchers.get("between/ie").matches(new IntegerHolder(20L), "10~20", "integer")).isFalse();
        assertThat(Matchers.get("between/ei").matches(new IntegerHolder(10L), "10~20", "integer")).isFalse();
        assertThat(Matchers.get("between/ei").matches(new IntegerHolder(20L), "10~20", "integer")).isTrue();
        // '..' works as a range separator as well as '~'.
        assertThat(Matchers.get("between/ii").matches(new IntegerHolder(20L), "10..20", "integer")).isTrue();
        assertThat(Matchers.get("between/ee").matches(new IntegerHolder(10L), "10~20", "integer")).isFalse();
        // An empty or '*' bound is open, so 10~ takes 99 and *~0 takes -5.
        assertThat(Matchers.get("between").matches(new IntegerHolder(99L), "10~", "integer")).isTrue();
        assertThat(Matchers.get("between").matches(new IntegerHolder(-5L), "*~0", "integer")).isTrue();
        // Dates are matched as ranges too, whether wrapped by Types.wrap or built as a DateHolder.
        assertThat(Matchers.get("between").matches(Types.wrap(java.sql.Date.valueOf("2024-03-01")), "2024-01-01~2024-06-30", "date")).isTrue();
        assertThat(Matchers.get("between").matches(new DateHolder(java.sql.Date.valueOf("2024-07-01")), "2024-01-01~2024-06-30", "date")).isFalse();
    }

    @Test
    void listPatternAndComparisonMatchers() {
        // in splits the cell on commas and trims the spaces, and the matcher name is
        // case-insensitive.
        assertThat(Matchers.get("in").matches(new StringHolder("B"), "A, B,C", "string")).isTrue();
        assertThat(Matchers.get("IN").matches(new StringHolder("D"), "A,B,C", "string")).isFalse();
        // like ignores case, with % for any run of characters and _ for exactly one.
        assertThat(Matchers.get("like").matches(new StringHolder("Hello world"), "hel%w_rld", "string")).isTrue();
        // regex must match the whole value, so a trailing x fails.
        assertThat(Matchers.get("regex").matches(new StringHolder("AB12"), "[A-Z]+\\d+", "string")).isTrue();
        assertThat(Matchers.get("regex").matches(new StringHolder("AB12x"), "[A-Z]+\\d+", "string")).isFalse();
        // Comparisons read as value, operator, cell: 5 gt 4 holds and 5 le 4 does not.
        assertThat(Matchers.get("gt").matches(new IntegerHolder(5L), "4", "integer")).isTrue();
        assertThat(Matchers.get("le").matches(new IntegerHolder(5L), "4", "integer")).isFalse();
        assertThatThrownBy(() -> Matchers.get("nosuch")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void holdersCompareAcrossKinds() {
        // Integer 2 and number 2.0 compare equal, and a null string sorts before a value.
        assertThat(new IntegerHolder(2L).compareTo(new NumberHolder(new BigDecimal("2.0")))).isZero();
        assertThat(new NumberHolder(new BigDecimal("1.5")).compareTo(new IntegerHolder(2L))).isNegative();
        assertThat(new StringHolder(null).compareTo(new StringHolder("a"))).isNegative();
        // Types.decode reads 1 as boolean true and blank integer text as a null holder.
        assertThat(Types.decode("boolean", "1").booleanValue()).isTrue();
        assertThat(Types.decode("integer", " ").isNull()).isTrue();
    }
}
