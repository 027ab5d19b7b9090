/*
 * Holds marker strings used when reading test sheets, plus helpers that find where the single-hash
 * and double-hash separators sit in a list of names.
 */
package io.oblevik.core.mp.test.packaging;

import java.util.List;
import java.util.function.Predicate;

public final class TestUtils {

    private static final int INDEX_NOT_FOUND = -1;
    public static final String AT_CHAR = "@";
    public static final String COLON_CHAR = ":";
    public static final String DIFF = "Diff:";
    public static final String EVALUATED = "Evaluated:";
    public static final String DEFAULT_SEPARATOR = "#";
    public static final String RESULT_SEPARATOR = "##";
    public static final String SHEET_CONFIG_NAME = "CONFIG";
    public static final String SCOPE_DEFINITION = "SCOPE DEFINITION";


    private TestUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the position of the first "##" entry, because indexOf always reports the first
     * occurrence, or -1 when there is none; for ["a","##","b"] it returns 1.
     */
    public static int getResultsIndex(List<String> names) {
        return names.stream()
                .filter(equalResultSeparator())
                .map(names::indexOf)
                .findAny()
                .orElse(INDEX_NOT_FOUND);
    }

    private static Predicate<String> equalResultSeparator() {
        return name -> name.equals(RESULT_SEPARATOR);
    }

    /**
     * Works the same way for "#"; only exact matches count, so a "##" entry is not taken for the
     * default separator.
     */
    public static int getSeparatorIndex(List<String> names) {
        return names.stream()
                .filter(isEqualDefaultSeparator())
                .map(names::indexOf)
                .findAny()
                .orElse(INDEX_NOT_FOUND);
    }

    private static Predicate<String> isEqualDefaultSeparator() {
        return name -> name.equals(DEFAULT_SEPARATOR);
    }
}
