/*
 * Checks that missing resources degrade gracefully: a typed bundle comes back empty and an unknown
 * message key falls back to the key and its arguments, while a missing file still raises
 * FileNotFoundException.
 */
package io.oblevik.common.utils.resources;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.common.utils.Messages;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TypedResourceBundleTest {

    /**
     * Control for yml files whose readMap fails the test if it is ever reached, proving that no
     * file was opened for the missing bundle.
     */
    static class NeverCalledControl extends TypedResourceBundle.TypedControl<String> {
        NeverCalledControl() {
            super(List.of("yml"));
        }

        @Override
        protected Map<String, String> readMap(BufferedInputStream in) throws IOException {
            throw new AssertionError("no file should be found");
        }
    }

    @Test
    void missingBundleGivesAnEmptyBundleInsteadOfThrowing() {
        AbstractTypedResourceBundle<String> bundle = AbstractTypedResourceBundle.getTypedBundle(
                "io.oblevik.common.no_such_bundle", new NeverCalledControl(), Locale.ENGLISH);

        assertThat(bundle.keySet()).isEmpty();
        // A bundle built without a source is empty as well.
        assertThat(new TypedSingleResourceBundle<String>().keySet()).isEmpty();
    }

    @Test
    void missingResourceAndMissingMessageKeyDoNotBreakCallers() {
        assertThatThrownBy(() -> ResourceUtils.getBufferedReader("io/oblevik/common/no_such_file.ftl"))
                .isInstanceOf(FileNotFoundException.class);
        // An unknown key is expected to give the key followed by its arguments in brackets.
        assertThat(Messages.message("no.such.key", "A", 2)).isEqualTo("no.such.key [A, 2]");
        // A known key is expected to have its argument substituted into the text.
        assertThat(Messages.message("parameter.not.uniques.code.ignore.case.exception", "RATE")).contains("RATE");
    }
}
