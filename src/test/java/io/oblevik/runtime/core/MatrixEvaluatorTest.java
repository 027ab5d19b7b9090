/*
 * Exercises the matrix lookup of prepared parameters, whose rows hold input cells followed by
 * output cells. match checks one value per input level against every row and keeps only the most
 * specific matches, matches checks a single cell under a level's matcher and match mode, and
 * toMultiValue turns a row's output cells into typed holders. Two further helpers are covered:
 * fitting stored rows to a level count, and reading a Uid from text.
 */
package io.oblevik.runtime.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import io.oblevik.runtime.engine.core.matcher.Matchers;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.parameter.MatchMode;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;

class MatrixEvaluatorTest {

    private static PreparedParameter.Input input(String code, String type, String matcher, MatchMode mode) {
        return PreparedParameter.Input.builder().code(code).type(type).matcher(Matchers.get(matcher)).matchMode(mode).build();
    }

    /**
     * The parameter has two inputs and two outputs, so cells 0-1 are age and product and cells 2-3
     * are rate and tags; tags is an integer array split on ','.
     */
    private static PreparedParameter param(boolean distinct, List<String[]> rows) {
        return PreparedParameter.builder()
                .name("p").distinct(distinct).arraySeparator(',')
                .input(input("age", "integer", "between/ie", MatchMode.STANDARD))
                .input(input("product", "string", null, MatchMode.UNION))
                .output(PreparedParameter.Output.builder().code("rate").type("number").build())
                .output(PreparedParameter.Output.builder().code("tags").type("integer").array(true).build())
                .rows(rows)
                .build();
    }

    /**
     * The two BIKE rows differ only in rate, so they tie for 30/BIKE; '*' cells are wildcards, and
     * a null tags cell means no array.
     */
    private static final List<String[]> ROWS = List.of(
            new String[]{"0~18", "*", "0.5", "1,2"},
            new String[]{"18~65", "CAR", "1.25", "3"},
            new String[]{"18~65", "*", "1.1", ""},
            new String[]{"18~65", "BIKE", "0.9", null},
            new String[]{"18~65", "BIKE", "0.8", null});

    @Test
    void matchesRangesWildcardsAndPrefersSpecificRows() {
        PreparedParameter p = param(false, ROWS);

        // 30/CAR hits row 1 (exact CAR) and row 2 ('*'), but only row 1 comes back, so a concrete
        // cell outranks a wildcard.
        assertThat(MatrixEvaluator.match(p, new Object[]{30L, "CAR"})).extracting(r -> r[2]).containsExactly("1.25");
        assertThat(MatrixEvaluator.match(p, new Object[]{30L, "BOAT"})).extracting(r -> r[2]).containsExactly("1.1");
        // lower bound inclusive, upper exclusive
        assertThat(MatrixEvaluator.match(p, new Object[]{18L, "BOAT"})).extracting(r -> r[2]).containsExactly("1.1");
        // 65 lies outside 18~65 because the upper bound is exclusive, and it is not in 0~18
        // either, so no row matches.
        assertThat(MatrixEvaluator.match(p, new Object[]{65L, "BOAT"})).isEmpty();
        // rows of equal rank are all returned, in matrix order; distinct keeps the first
        assertThat(MatrixEvaluator.match(p, new Object[]{30L, "BIKE"})).extracting(r -> r[2]).containsExactly("0.9", "0.8");
        // With distinct set, only the first of the tied BIKE rows, 0.9, is kept.
        assertThat(MatrixEvaluator.match(param(true, ROWS), new Object[]{30L, "BIKE"})).extracting(r -> r[2]).containsExactly("0.9");
        // a missing value matches only "*" cells
        assertThat(MatrixEvaluator.match(p, new Object[]{null, "CAR"})).isEmpty();
        // A null age finds nothing because every age cell is a range, not '*'; a null product with
        // age 5 still hits row 0 through its '*' product cell.
        assertThat(MatrixEvaluator.match(p, new Object[]{5L, null})).extracting(r -> r[2]).containsExactly("0.5");
    }

    @Test
    void unionLevelMatchesAnyOfTheValues() {
        PreparedParameter p = param(false, ROWS);

        // In UNION mode the input may be a List, an array or comma-separated text with spaces, and
        // a row matches when any element does: X fails and CAR picks row 1.
        assertThat(MatrixEvaluator.match(p, new Object[]{30L, List.of("X", "CAR")})).extracting(r -> r[2]).containsExactly("1.25");
        assertThat(MatrixEvaluator.match(p, new Object[]{30L, new String[]{"X", "CAR"}})).extracting(r -> r[2]).containsExactly("1.25");
        assertThat(MatrixEvaluator.match(p, new Object[]{30L, "X, CAR"})).extracting(r -> r[2]).containsExactly("1.25");

        PreparedParameter.Input standard = input("product", "string", null, MatchMode.STANDARD);
        // A STANDARD level takes the whole list as one value, so it does not equal CAR.
        assertThat(MatrixEvaluator.matches(standard, "CAR", List.of("X", "CAR"))).isFalse();
        // An empty cell matches a null input only, not a concrete value.
        assertThat(MatrixEvaluator.matches(standard, "", null)).isTrue();
        assertThat(MatrixEvaluator.matches(standard, "", "A")).isFalse();
    }

    @Test
    void reverseMatcherTakesTheInputAsPattern() {
        // reverseMatcher swaps the roles: the cell value 20 is tested against the input 10~30,
        // read as the range.
        PreparedParameter.Input reverse = PreparedParameter.Input.builder().code("age").type("integer").matcher(Matchers.get("between/ii"))
                .matchMode(MatchMode.STANDARD).reverseMatcher(true).build();

        assertThat(MatrixEvaluator.matches(reverse, "20", "10~30")).isTrue();
        assertThat(MatrixEvaluator.matches(reverse, "40", "10~30")).isFalse();
    }

    @Test
    void outputCellsBecomeTypedHoldersAndArrays() {
        PreparedParameter p = param(false, ROWS);

        // For row 0, the rate text 0.5 becomes a NumberHolder, and the tags text 1,2 is split on
        // the separator into IntegerHolders 1 and 2.
        MultiValue mv = MatrixEvaluator.toMultiValue(p, ROWS.get(0));

        assertThat(mv.get(0).getClass()).isEqualTo(NumberHolder.class);
        assertThat(mv.getBigDecimal("rate")).isEqualByComparingTo(new BigDecimal("0.5"));
        assertThat(mv.isArray(1)).isTrue();
        assertThat(mv.getArray(1)).extracting(ValueHolder::getValue).containsExactly(1L, 2L);
        assertThat(mv.getArray(1)[0].getClass()).isEqualTo(IntegerHolder.class);
        // An empty tags cell gives an empty array, not null; outputs can be read by index or by
        // code.
        assertThat(MatrixEvaluator.toMultiValue(p, ROWS.get(2)).getArray("tags")).isEmpty();
    }

    @Test
    void storedRowsAreNormalisedToTheLevelCount() {
        // Stored rows have eight cells, and the last may pack more cells joined by #col#;
        // normalize unpacks them and then fits the row to the requested count.
        String[] stored = {"a", "b", "c", "d", "e", "f", "g", "h#col#i#col#j"};

        // With ten requested, h#col#i#col#j expands to h, i and j, giving exactly ten cells.
        assertThat(ParameterLoader.normalize(stored, 10)).containsExactly("a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
        // With three requested, the row is cut to a, b and c.
        assertThat(ParameterLoader.normalize(stored, 3)).containsExactly("a", "b", "c");
        // With nine requested and nothing packed, the eight cells are padded with null to nine.
        assertThat(ParameterLoader.normalize(new String[]{"a", null, null, null, null, null, null, null}, 9))
                .containsExactly("a", null, null, null, null, null, null, null, null);
    }

    @Test
    void uidsAreParsedIntoCodeVersionSessionAndMaster() {
        // Uid text reads as code@version:session%master; a missing version becomes null and a
        // missing session or master becomes 0.
        assertThat(Uid.parse("rate@2:5%7")).isEqualTo(new Uid("rate", "2", 5, 7));
        assertThat(Uid.parse("rate")).isEqualTo(new Uid("rate", null, 0, 0));
        assertThat(Uid.parse("rate:3")).isEqualTo(new Uid("rate", null, 3, 0));
        assertThat(Uid.parse("rate@1.2").cacheKey()).isEqualTo("rate@1.2:0");
        assertThat(Uid.parse("rate:4%9").cacheKey()).isEqualTo("rate:4");
    }
}
