/*
 * Turns each CONFIG row into a call on the shared TestElementReadingHandler, which keeps the
 * verification type, the tolerance and the scope of each test case by name. The data sheet reader
 * later asks that handler for a scope by test case name, so a scope row only takes effect if it
 * was read before that case's data row.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.core.mp.service.ExcelRowHandler;
import io.oblevik.core.mp.test.packaging.TestUtils;
import io.oblevik.runtime.exception.ImportException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the CONFIG sheet of a test workbook (header row skipped), one setting per row:
 * <pre>
 *   VERIFICATION TYPE | NONE, NO_TOLERANCE, ABSOLUTE or PERCENT
 *   TOLERANCE         | tolerance text, handed over as is
 *   SCOPE DEFINITION  | test case name | inputs (comma separated) | outputs (comma separated)
 * </pre>
 * Other rows are ignored.
 */
class ReadConfigEntryRowHandlerImpl implements ExcelRowHandler {

    static final String VERIFICATION_TYPE = "VERIFICATION TYPE";
    static final String TOLERANCE = "TOLERANCE";

    private final TestElementReadingHandler handler;

    ReadConfigEntryRowHandlerImpl(TestElementReadingHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onRow(String[] rowValues) {
        // Keys are compared after collapsing whitespace, turning underscores into spaces and
        // upper-casing, so " verification_type " and "Verification  Type" both become
        // "VERIFICATION TYPE".
        String key = normalize(cell(rowValues, 0));
        if (VERIFICATION_TYPE.equals(key) || "VERIFICATION".equals(key)) {
            // Spaces become underscores to match the enum names, e.g. "no tolerance" gives
            // NO_TOLERANCE; an empty cell gives "", which valueOf rejects, so the ImportException
            // quotes the raw cell.
            String type = StringUtils.trimToEmpty(cell(rowValues, 1)).toUpperCase(Locale.ROOT).replace(' ', '_');
            try {
                handler.setVerificationType(VerificationType.valueOf(type));
            } catch (IllegalArgumentException e) {
                throw new ImportException("unknown verification type: " + cell(rowValues, 1));
            }
        } else if (TOLERANCE.equals(key)) {
            // A blank tolerance cell is stored as null rather than as an empty string.
            handler.setTolerance(StringUtils.trimToNull(cell(rowValues, 1)));
        } else if (TestUtils.SCOPE_DEFINITION.equals(key)) {
            String testCaseName = StringUtils.trimToEmpty(cell(rowValues, 1));
            handler.setScopeDefinition(testCaseName,
                    new TestCaseScopeDefinition(codes(cell(rowValues, 2)), codes(cell(rowValues, 3))));
        }
    }

    /**
     * A null cell gives an empty list, and blank entries are dropped, e.g. "a, ,b" gives [a, b].
     */
    private static List<String> codes(String text) {
        List<String> codes = new ArrayList<>();
        if (text != null) {
            Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(codes::add);
        }
        return codes;
    }

    private static String normalize(String key) {
        return StringUtils.normalizeSpace(StringUtils.trimToEmpty(key)).replace('_', ' ').toUpperCase(Locale.ROOT);
    }

    /**
     * Rows shorter than the index read as null, so a row with only a key still works.
     */
    private static String cell(String[] row, int index) {
        return index < row.length ? row[index] : null;
    }
}
