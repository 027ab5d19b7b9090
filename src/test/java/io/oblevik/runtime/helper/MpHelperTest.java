/*
 * Checks three MpHelper methods by their outputs: normalize, which expands an eight-value stored
 * row whose eighth value packs further values separated by "#col#", the placeholder list for an
 * SQL IN clause, and ensureLength, which resizes an array by padding with nulls or cutting.
 */
package io.oblevik.runtime.helper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class MpHelperTest {

    private final MpHelper helper = new MpHelper();

    @Test
    void normalizeSplitsTheEighthColumn() {
        // The trailing "#col#" leaves an empty last piece, so the eight inputs become ten values
        // ending in "h", "i" and "".
        String[] stored = {"1", "2", "3", "4", "5", "6", "7", "h#col#i#col#"};

        assertThat(helper.normalize(stored)).containsExactly("1", "2", "3", "4", "5", "6", "7", "h", "i", "");
        // A null eighth value keeps the row at eight entries, and a row shorter than eight is
        // returned unchanged.
        assertThat(helper.normalize(new String[] {"a", null, null, null, null, null, null, null}))
                .containsExactly("a", null, null, null, null, null, null, null);
        assertThat(helper.normalize(new String[] {"a", "b"})).containsExactly("a", "b");
    }

    @Test
    void inListAndLength() {
        // Placeholders are joined with ", ", and a count of zero is rejected instead of giving an
        // empty string.
        assertThat(helper.createInListPattern(3)).isEqualTo("?, ?, ?");
        assertThatThrownBy(() -> helper.createInListPattern(0)).isInstanceOf(IllegalArgumentException.class);
        // The array is padded with null up to 3 and cut down to the first 2 when longer.
        assertThat(helper.ensureLength(new String[] {"a"}, 3)).containsExactly("a", null, null);
        assertThat(helper.ensureLength(new String[] {"a", "b", "c"}, 2)).containsExactly("a", "b");
    }
}
