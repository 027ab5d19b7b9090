/*
 * Covers a round trip between ParamValue and delimited text. convertToString writes one line per
 * row, joins cells with the delimiter, writes arrays as bracketed lists and leaves nulls empty.
 * transformStringToParamValue parses such text back, taking the column count, holder types and
 * names from a template ParamValue. Other cases cover a one-column template, cells that do not
 * parse as their template type, null text and extractArray.
 */
package io.oblevik.core.mp.service.test;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.engine.types.string.StringHolder;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class ParamValueTransformerTest {

    /**
     * The column names belong to every row; the parsed result must carry the same names, taken
     * from the template.
     */
    private static final String[] NAMES = {"code", "rate", "ids"};

    private static MultiValue row(String code, String rate, long... ids) {
        ValueHolder[] array = new ValueHolder[ids.length];
        for (int i = 0; i < ids.length; i++) {
            array[i] = new IntegerHolder(ids[i]);
        }
        // Each row is a string cell, a number cell (a null rate gives a NumberHolder holding null)
        // and an array of IntegerHolders.
        return new MultiValue(new Object[] {new StringHolder(code), new NumberHolder(rate == null ? null : new BigDecimal(rate)), array},
                NAMES);
    }

    @Test
    void textOfAResultReadsBackShapedLikeIt() {
        ParamValue result = new ParamValueImpl(row("A", "1.5", 1, 2), row("B", null, 3));
        String text = ParamValueUtil.convertToString(result, ColumnDelimiter.VERTICAL_BAR);
        // Rows are separated by \n with no trailing newline, and the null rate of row B appears as
        // nothing between two bars.
        assertThat(text).isEqualTo("A|1.5|[1, 2]\nB||[3]");

        // The original result is passed as the template, so each parsed cell gets the holder type
        // of the matching column.
        ParamValue expected = ParamValueTransformer.transformStringToParamValue(
                new ParamValueTransformer.TransformAttributes(text, ColumnDelimiter.VERTICAL_BAR), result);
        assertThat(expected.size()).isEqualTo(2);
        MultiValue first = expected.rows().get(0);
        assertThat(first.getHolder(0)).isInstanceOf(StringHolder.class);
        assertThat(first.getHolder(1)).isInstanceOf(NumberHolder.class);
        assertThat(first.getBigDecimal(1)).isEqualByComparingTo("1.5");
        assertThat(first.getArray(2)).extracting(ValueHolder::getValue).containsExactly(1L, 2L);
        assertThat(first.getNames()).containsExactly(NAMES);
        // The empty middle cell of row B reads back as a null NumberHolder, not as an empty
        // string.
        assertThat(expected.rows().get(1).getHolder(1).isNull()).isTrue();
        // Converting the parsed value again reproduces the text exactly, so this round trip loses
        // nothing.
        assertThat(ParamValueUtil.convertToString(expected, ColumnDelimiter.VERTICAL_BAR)).isEqualTo(text);
    }

    @Test
    void singleCellsAreNotSplitAndUnparsableTextStaysText() {
        // With a one-column template the whole text, bars and newline included, stays one cell in
        // one row.
        ParamValue single = new ParamValueImpl(new MultiValue(new Object[] {new StringHolder("x")}, new String[] {"v"}));
        ParamValue expected = ParamValueTransformer.transformStringToParamValue(
                new ParamValueTransformer.TransformAttributes("a|b\nc", ColumnDelimiter.VERTICAL_BAR), single);
        assertThat(expected.size()).isEqualTo(1);
        assertThat(expected.rows().get(0).getString(0)).isEqualTo("a|b\nc");

        ParamValue numbers = new ParamValueImpl(new MultiValue(new Object[] {new NumberHolder(BigDecimal.ONE), new NumberHolder(BigDecimal.TEN)}, null));
        ParamValue parsed = ParamValueTransformer.transformStringToParamValue(
                new ParamValueTransformer.TransformAttributes("2,abc", ColumnDelimiter.COMMA), numbers);
        // "2" parses into the number column, but "abc" cannot, so it is kept as a StringHolder
        // instead of raising an error.
        assertThat(parsed.rows().get(0).getHolder(0)).isInstanceOf(NumberHolder.class);
        assertThat(parsed.rows().get(0).getHolder(1)).isInstanceOf(StringHolder.class);
        // Null text gives a null result, not an empty ParamValue.
        assertThat(ParamValueTransformer.transformStringToParamValue(
                new ParamValueTransformer.TransformAttributes(null, ColumnDelimiter.COMMA), numbers)).isNull();
    }

    @Test
    void extractsArraysFromTheirText() {
        // The brackets are stripped, the text is split on commas and each element is trimmed; "[]"
        // gives no elements, and text without brackets is one element.
        assertThat(ParamValueTransformer.extractArray("[1, b ,c]")).containsExactly("1", "b", "c");
        assertThat(ParamValueTransformer.extractArray("[]")).isEmpty();
        assertThat(ParamValueTransformer.extractArray("x")).containsExactly("x");
    }
}
