package io.oblevik.runtime.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matrix row helpers. Storage keeps eight level columns; when a parameter has more than eight
 * levels, the eighth column holds cells 8..n joined with "#col#".
 */
public class MpHelper {

    public static final String HIGHER_LEVEL_SEPARATOR = "#col#";
    private static final int STORED_LEVELS = 8;
    private static final Pattern SEPARATOR = Pattern.compile(Pattern.quote(HIGHER_LEVEL_SEPARATOR));

    /**
     * Turns a stored row (level1..level8) into the logical row: cells from the eighth column on
     * are split on "#col#" (trailing empty cells kept). A row without joined cells comes back as
     * an equal copy.
     */
    public String[] normalize(String[] physicalRow) {
        if (physicalRow == null) {
            return null;
        }
        if (physicalRow.length < STORED_LEVELS) {
            return physicalRow.clone();
        }
        List<String> cells = new ArrayList<>(physicalRow.length + 4);
        Collections.addAll(cells, Arrays.copyOf(physicalRow, STORED_LEVELS - 1));
        for (int i = STORED_LEVELS - 1; i < physicalRow.length; i++) {
            String cell = physicalRow[i];
            if (cell != null && cell.contains(HIGHER_LEVEL_SEPARATOR)) {
                Collections.addAll(cells, SEPARATOR.split(cell, -1));
            } else {
                cells.add(cell);
            }
        }
        return cells.toArray(new String[0]);
    }

    /**
     * "?, ?, ?" with n placeholders, for an IN (...) list.
     */
    public String createInListPattern(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("IN list needs at least one placeholder, got " + n);
        }
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    /**
     * The row cut or padded with nulls to exactly levelCount cells; a row of the right length is
     * returned as it is.
     */
    public String[] ensureLength(String[] row, int levelCount) {
        if (row != null && row.length == levelCount) {
            return row;
        }
        return row == null ? new String[levelCount] : Arrays.copyOf(row, levelCount);
    }
}
