package io.oblevik.core.imports.parameter.entry.executor;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.imports.parameter.ImportHelper;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.snapshot.util.MatrixEntryUtil;
import io.oblevik.runtime.helper.snapshot.CsvUtils;
import io.oblevik.runtime.helper.snapshot.FileSystemSnapshotHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * What the snapshot entries executor needs: reading a matrix file of the snapshot and saving
 * entries / loading definitions through the ImportHelper.
 */
@RequiredArgsConstructor
public class SnapshotExecutorUtil {

	private static final String DELIMITER = String.valueOf(CsvUtils.DELIMITER);

	private final ImportHelper importHelper;
	private final FileSystemSnapshotHelper fileHelper;
	private final MatrixEntryUtil entryUtil;

	ParameterDto getParameterDefinition(int pid) {
		return importHelper.getParameterDefinition(pid);
	}

	void importEntries(ParameterDto definition, List<ParameterEntry> entries) {
		importHelper.importEntries(definition, entries);
	}

	/**
	 * Reads a matrix file as the snapshot export writes it: comment rows ("#…"), one header row of
	 * level codes, then one row per entry, cells separated by ';' without quoting, with ';' and
	 * line breaks inside values encoded. Rows come back decoded, an empty cell as null; blank
	 * lines (rows of empty cells, which the writer leaves out) are skipped.
	 */
	List<String[]> readMatrix(Path matrixPath) throws IOException {
		String content = new String(fileHelper.readAllBytes(matrixPath), StandardCharsets.UTF_8);
		String[] lines = content.split(CsvUtils.LINE_SEPARATOR, -1);
		int line = 0;
		while (line < lines.length && lines[line].startsWith(String.valueOf(CsvUtils.COMMENT))) {
			line++;
		}
		// the header of level codes
		line++;
		List<String[]> rows = new ArrayList<>();
		for (; line < lines.length; line++) {
			String text = StringUtils.removeEnd(lines[line], "\r");
			if (text.isEmpty()) {
				continue;
			}
			String[] cells = text.split(DELIMITER, -1);
			for (int i = 0; i < cells.length; i++) {
				if (cells[i].isEmpty()) {
					cells[i] = null;
				}
			}
			rows.add(entryUtil.decodeEntry(cells));
		}
		return rows;
	}
}
