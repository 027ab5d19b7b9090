/*
 * Checks how AbstractLicenseDecoder.decode picks the key text before calling doDecode. The
 * anonymous subclass records each string it is handed and returns null, so the tests can see what
 * was extracted and whether doDecode ran.
 */
package io.oblevik.core.license.infrastructure.encoding;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.core.license.domain.model.SignedLicense;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseMarkersTest {

    private static final String BEGIN = "---- BEGIN LICENSE ----";
    private static final String END = "---- END LICENSE ----";

    private final List<String> decodedKeys = new ArrayList<>();

    private final AbstractLicenseDecoder decoder = new AbstractLicenseDecoder() {
        @Override
        protected SignedLicense doDecode(String encodedLicense) {
            decodedKeys.add(encodedLicense);
            return null;
        }
    };

    @Test
    void unbalancedOrReversedMarkersAreMalformed() {
        // Cases: begin marker alone, end marker alone, and end before begin. Each is refused as
        // malformed, which is also a LicenseNotValidException.
        for (String text : List.of(BEGIN + "\nKEY\n", "\nKEY\n" + END, END + "\nKEY\n" + BEGIN)) {
            assertThatThrownBy(() -> decoder.decode(text))
                    .isInstanceOf(MalformedLicenseException.class)
                    .isInstanceOf(LicenseNotValidException.class);
        }
        // Refused texts never reach doDecode.
        assertThat(decodedKeys).isEmpty();
    }

    @Test
    void keyIsTakenBetweenMarkersOrWhole() {
        // With markers, only the part between them is handed on. Text before the begin marker is
        // dropped, and the CRLF line ends arrive as "\n" with the surrounding line breaks kept,
        // giving "\nKEY\n".
        decoder.decode("header\r\n" + BEGIN + "\r\nKEY\r\n" + END + "\r\n");
        // Text without markers is handed on whole.
        decoder.decode("BAREKEY");

        assertThat(decodedKeys).containsExactly("\nKEY\n", "BAREKEY");
    }
}
