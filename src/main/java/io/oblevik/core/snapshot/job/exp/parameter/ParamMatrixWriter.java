/*
 * Exports one parameter's matrix as a CSV file. The file holds a comment row naming the parameter,
 * a header of the unique level codes, then one row per entry read from the repository. Entries are
 * read in a sort order built once in the constructor: by levels 1 to 4, or 1 to 7 when the
 * configuration flag is set, then by SHA1 code. Each row's levels are escaped and then cut to the
 * header's width.
 */
package io.oblevik.core.snapshot.job.exp.parameter;

import com.univocity.parsers.csv.CsvWriter;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.dao.IAfterReadRowsAction;
import io.oblevik.core.mp.dao.parameter.entry.ParameterEntryOrder;
import io.oblevik.core.mp.dao.parameter.entry.ParameterEntryRepository;
import io.oblevik.core.snapshot.util.MatrixEntryUtil;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;
import io.oblevik.runtime.helper.snapshot.CsvUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ParamMatrixWriter {

    /**
     * The %s is filled with the parameter code to form the first, commented row of every matrix
     * file.
     */
    private static final String MATRIX_COMMENT = "matrix for parameter %s";

    private final ParameterEntryRepository parameterEntryRepository;
    private final MatrixEntryUtil entryUtil;

    private ParameterEntryOrder order;
    /**
     * Fixed at construction; later changes to it would not alter the already built order.
     */
    private boolean orderByAllLevels;

    @Autowired
    public ParamMatrixWriter(ParameterEntryRepository parameterEntryRepository,
                             @Value("${oblevik.studio.snapshot.param.matrix.writer.order-by-all-levels}") boolean orderByAllLevels) {
        this(parameterEntryRepository, MatrixEntryUtil.createWithDefaultStringsToEscape(), orderByAllLevels);
    }

    private ParamMatrixWriter(ParameterEntryRepository entryRepository, MatrixEntryUtil entryUtil,
                              boolean orderByAllLevels) {
        this.parameterEntryRepository = entryRepository;
        this.entryUtil = entryUtil;
        this.orderByAllLevels = orderByAllLevels;
        // Must run after orderByAllLevels is assigned, because buildParameterEntryOrder reads that
        // field.
        this.order = buildParameterEntryOrder();
    }

    private ParameterEntryOrder buildParameterEntryOrder() {
        ParameterEntryOrder.ParameterEntryOrderBuilder builder = new ParameterEntryOrder.ParameterEntryOrderBuilder();
        ParameterEntryOrder.ParameterEntryOrderBuilder.Ordered ordered = builder
                                .byLevel(1)
                                .byLevel(2)
                                .byLevel(3)
                                .byLevel(4);
        // With the flag off, entries tied on levels 1 to 4 go straight to the SHA1 code for their
        // order.
        if (orderByAllLevels) {
            ordered.byLevel(5)
                     .byLevel(6)
                     .byLevel(7);
        }
        ordered.bySHA1Code();
        return ordered.build();
    }

    public void write(Path matrixPath, ParameterDto param) throws IOException {
        // Parameters fed from an external source or an AI model, and slave parameters, get no
        // matrix file at all; no file is created for them.
        if (param.isExternalSource() || param.isAiModelSource() || param.isSlave()) return;

        try (BufferedWriter writer = Files.newBufferedWriter(PathUtils.createFile(matrixPath), StandardCharsets.UTF_8)) {
            CsvWriter csvWriter = CsvUtils.getSkipQuoteCsvWriter(writer);
            int levelsCount = writeHeader(csvWriter, param);
            // A parameter with no level codes gets only the comment row, and the repository is not
            // queried.
            if (levelsCount > 0) {
                writeMatrix(csvWriter, param, levelsCount);
            }
        }
    }

    private int writeHeader(CsvWriter csvWriter, ParameterDto param) {
        // The size of this list sets both the header width and how many leading levels each data
        // row keeps.
        List<String> levelCodes = param.getUniqueCodesFromAllLevels();
        csvWriter.commentRow(String.format(MATRIX_COMMENT, param.getCode()));
        if (!levelCodes.isEmpty()) {
            csvWriter.writeHeaders(levelCodes);
        }
        return levelCodes.size();
    }

    private void writeMatrix(CsvWriter csvWriter, ParameterDto param, int levelLimit) {
        // The null argument and the false flag are passed through unchanged. Each buffer the
        // repository hands back is written at once by the callback, in the order held by the order
        // field.
        parameterEntryRepository.readRows(param, null, order, doAction(csvWriter, levelLimit),
                false);
    }

    private IAfterReadRowsAction doAction(CsvWriter csvWriter, int levelLimit) {
        return buffer -> buffer
                .forEach(paramEntry -> csvWriter.writeRow(
                        limitLevels(
                                entryUtil.encodeEntry((paramEntry.getLevels())), levelLimit)));
    }

    /**
     * Keeps only the first levelLimit levels. For example, with 3 level codes and an entry of 7
     * levels, indices 0 to 2 are written. An entry shorter than the limit is padded with nulls by
     * copyOfRange.
     */
    private static String[] limitLevels(String[] levels, int levelLimit) {
        return Arrays.copyOfRange(levels, 0, levelLimit);
    }
}
