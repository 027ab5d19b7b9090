/*
 * Checks that SnapshotExecutorUtil.readMatrix turns a semicolon-separated matrix file into string
 * rows. It skips the first comment line and the header line, and decodes escape markers. Empty
 * cells become null, blank lines are dropped, and Windows line ends are handled.
 */
package io.oblevik.core.imports.parameter.entry.executor;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.snapshot.util.MatrixEntryUtil;
import io.oblevik.runtime.helper.snapshot.FileSystemSnapshotHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotExecutorUtilTest {

    /**
     * The first constructor argument is null, so these tests reach readMatrix without it.
     */
    private final SnapshotExecutorUtil util =
            new SnapshotExecutorUtil(null, new FileSystemSnapshotHelper(), MatrixEntryUtil.createWithDefaultStringsToEscape());

    @Test
    void readsDecodedRowsAfterTheCommentAndHeader(@TempDir Path dir) throws IOException {
        Path matrix = dir.resolve("rate.mat");
        // Content: comment, header, two data rows, a blank line, and a row of only separators.
        // Only three rows are expected because the blank line yields nothing.
        Files.writeString(matrix, "#matrix for parameter rate\ncountry;age;rate\nPL;18~65;0.25\nDE;;a<#s#>b<#n#>c\n\n;;\n",
                StandardCharsets.UTF_8);

        List<String[]> rows = util.readMatrix(matrix);

        assertThat(rows).hasSize(3);
        assertThat(rows.get(0)).containsExactly("PL", "18~65", "0.25");
        // The empty middle cell comes back as null, not as an empty string, and the escape markers
        // in the last cell decode to ";" and a line break.
        assertThat(rows.get(1)).containsExactly("DE", null, "a;b\nc");
        // ";;" still gives three cells, so trailing empty cells are kept as nulls.
        assertThat(rows.get(2)).containsExactly(null, null, null);
    }

    @Test
    void aMatrixWithoutLevelsHasNoRows(@TempDir Path dir) throws IOException {
        Path matrix = dir.resolve("empty.mat");
        // Only the comment line and no header, so there is nothing to read.
        Files.writeString(matrix, "#matrix for parameter empty\n", StandardCharsets.UTF_8);

        assertThat(util.readMatrix(matrix)).isEmpty();
    }

    @Test
    void acceptsWindowsLineEnds(@TempDir Path dir) throws IOException {
        Path matrix = dir.resolve("crlf.mat");
        // The trailing "\r" must not stay on the last cell: "2" is expected, not "2\r".
        Files.writeString(matrix, "#c\r\na;b\r\n1;2\r\n", StandardCharsets.UTF_8);

        assertThat(util.readMatrix(matrix)).singleElement().satisfies(row -> assertThat(row).containsExactly("1", "2"));
    }
}
