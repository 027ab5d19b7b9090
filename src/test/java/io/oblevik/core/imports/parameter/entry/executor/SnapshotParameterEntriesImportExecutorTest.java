/*
 * Drives SnapshotParameterEntriesImportExecutor end to end. It reads a matrix file through the
 * util, checks each row with ParameterEntryValidator against one parameter definition, and hands
 * the accepted rows to the util's importEntries in chunks. The util's definition lookup and save
 * are overridden, so every saved chunk lands in the saved list instead of storage. The assertions
 * cover chunk count, file order, the result counters and status, and the row-order-independent
 * entries digest.
 */
package io.oblevik.core.imports.parameter.entry.executor;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.snapshot.util.MatrixEntryUtil;
import io.oblevik.core.threadpool.OblevikThreadPool;
import io.oblevik.core.utils.validation.ParameterEntryValidator;
import io.oblevik.runtime.helper.snapshot.FileSystemSnapshotHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotParameterEntriesImportExecutorTest {

    /**
     * Closed after each test by closePool.
     */
    private final OblevikThreadPool pool = new OblevikThreadPool();
    /**
     * Each element holds the entries of one importEntries call, copied at call time so later
     * changes to the passed list cannot alter what was recorded.
     */
    private final List<List<ParameterEntry>> saved = new ArrayList<>();
    private final ParameterDto definition = new ParameterDto();

    private final SnapshotExecutorUtil util =
            new SnapshotExecutorUtil(null, new FileSystemSnapshotHelper(), MatrixEntryUtil.createWithDefaultStringsToEscape()) {
                @Override
                ParameterDto getParameterDefinition(int pid) {
                    return definition;
                }

                @Override
                void importEntries(ParameterDto parameter, List<ParameterEntry> entries) {
                    saved.add(new ArrayList<>(entries));
                }
            };

    /**
     * Input level "n" is typed integer and output level "v" string, so a row whose first cell is
     * not a whole number fails validation.
     */
    SnapshotParameterEntriesImportExecutorTest() {
        definition.addInputLevel(new InputLevelDto.Builder(1, "n", null, "integer", null).withProperty("n").build());
        definition.addOutputLevel(new OutputLevelDto.Builder(2, "v", null, "string", null).build());
    }

    @AfterEach
    void closePool() {
        pool.close();
    }

    @Test
    void savesValidRowsChunkByChunkInFileOrderAndRecordsInvalidOnes(@TempDir Path dir) throws IOException {
        // Two full chunks plus seven rows, which the assertions expect to reach importEntries as
        // exactly three calls.
        int rows = SnapshotParameterEntriesImportExecutor.CHUNK_SIZE * 2 + 7;
        StringBuilder matrix = new StringBuilder("#matrix for parameter p\nn;v\n");
        for (int i = 1; i <= rows; i++) {
            // Every 1000th row gets "x" + i as its input, so the validator rejects it; row 2000,
            // for example, becomes "x2000;v<#s#>2000". Each value holds an escaped separator that
            // must decode to "v;" + i.
            matrix.append(i % 1000 == 0 ? "x" + i : String.valueOf(i)).append(";v<#s#>").append(i).append('\n');
        }
        Path file = Files.writeString(dir.resolve("p.mat"), matrix);
        SnapshotParameterEntriesImportExecutor executor =
                new SnapshotParameterEntriesImportExecutor(util, file, new ParameterEntryValidator(definition, Map.of()), pool);

        executor.importEntries(1);

        assertThat(saved).hasSize(3);
        List<ParameterEntry> all = saved.stream().flatMap(List::stream).toList();
        // The rows rejected are the multiples of 1000 between 1 and rows, whose count is the
        // integer division rows / 1000.
        assertThat(all).hasSize(rows - rows / 1000);
        // The first and last saved entries show that file order survives splitting into chunks.
        assertThat(all.get(0).getLevelValues()).containsExactly("1", "v;1");
        assertThat(all.get(all.size() - 1).getLevelValues()).containsExactly(String.valueOf(rows), "v;" + rows);
        // Rejected rows make the result a WARNING rather than an ERROR, since the valid rows are
        // still saved.
        assertThat(executor.getResult().getStatus()).isEqualTo(GeneralImportStatus.WARNING);
        // The total counts every data row read, including rejected ones.
        assertThat(executor.getResult().getTotalEntries()).isEqualTo(rows);
        assertThat(executor.getResult().getEntriesImported()).isEqualTo(rows - rows / 1000);
        assertThat(executor.getResult().getSkippedRowsCount()).isEqualTo(rows / 1000);
        // Row 5000 held "x5000" and is reported with an error; row 5001 was valid and is not.
        assertThat(executor.getResult().containsErrors(5000)).isTrue();
        assertThat(executor.getResult().containsErrors(5001)).isFalse();
    }

    @Test
    void digestIgnoresRowOrderAndAnUnreadableMatrixFailsTheImport(@TempDir Path dir) throws IOException {
        // Both files hold the same two rows in swapped order.
        Path first = Files.writeString(dir.resolve("a.mat"), "#c\nn;v\n1;a\n2;b\n");
        Path second = Files.writeString(dir.resolve("b.mat"), "#c\nn;v\n2;b\n1;a\n");
        ParameterEntryValidator validator = new ParameterEntryValidator(definition, Map.of());

        // The digest is taken straight from the file, without calling importEntries first, and
        // must match for both orders.
        assertThat(new SnapshotParameterEntriesImportExecutor(util, first, validator, pool).getEntriesDigest())
                .isEqualTo(new SnapshotParameterEntriesImportExecutor(util, second, validator, pool).getEntriesDigest());

        SnapshotParameterEntriesImportExecutor missing =
                new SnapshotParameterEntriesImportExecutor(util, dir.resolve("none.mat"), validator, pool);
        // The file does not exist. The import ends in ERROR, the digest is null and importEntries
        // is never reached.
        missing.importEntries(1);
        assertThat(missing.getEntriesDigest()).isNull();
        assertThat(missing.getResult().getStatus()).isEqualTo(GeneralImportStatus.ERROR);
        assertThat(saved).isEmpty();
    }
}
