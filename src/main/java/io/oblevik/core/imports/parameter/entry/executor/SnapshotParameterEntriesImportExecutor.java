/*
 * Reads the whole matrix file into memory, then validates and converts rows in fixed-size slices
 * on the thread pool while the calling thread saves the finished slices in submission order.
 * importEntries owns the result field: it creates it from the row count and replaces it with an
 * error result when reading, waiting or a task fails. getResult only returns that field, so it is
 * null until importEntries has run. getEntriesDigest reads the file again independently of any
 * import and hashes it row by row.
 */
package io.oblevik.core.imports.parameter.entry.executor;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.parameter.ParameterEntryImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.ImportParameterEntriesExecutor;
import io.oblevik.core.mp.service.helper.ParamSha1Helper;
import io.oblevik.core.threadpool.OblevikThreadPool;
import io.oblevik.core.utils.validation.ParameterEntryValidator;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.extern.slf4j.Slf4j;

/**
 * Imports a parameter's matrix from a snapshot file. Rows are checked and turned into entries in
 * chunks on the shared thread pool, a few chunks ahead; the chunks are saved in file order on the
 * calling thread, which holds the import's transaction. An invalid row is recorded under its
 * number (1 = first row after the header) and not imported.
 */
@Slf4j
public class SnapshotParameterEntriesImportExecutor implements ImportParameterEntriesExecutor {

	/**
	 * Rows per pool task; 12,000 rows give slices [0,5000), [5000,10000) and [10000,12000).
	 */
	static final int CHUNK_SIZE = 5000;
	/**
	 * Bounds how many slices wait prepared or running at once, which caps the memory held by
	 * converted but unsaved entries.
	 */
	private static final int CHUNKS_AHEAD = 4;

	private final SnapshotExecutorUtil util;
	private final Path matrixPath;
	private final ParameterEntryValidator validator;
	private final OblevikThreadPool threadPool;

	/**
	 * Written only by importEntries on the calling thread, since save runs there and never on pool
	 * threads.
	 */
	private ParameterEntryImportResult entryImportResult;

	public SnapshotParameterEntriesImportExecutor(SnapshotExecutorUtil util, Path matrixPath, ParameterEntryValidator validator,
			OblevikThreadPool threadPool) {
		this.util = util;
		this.matrixPath = matrixPath;
		this.validator = validator;
		this.threadPool = threadPool;
	}

	@Override
	public ParameterEntryImportResult getResult() {
		return entryImportResult;
	}

	/**
	 * Null when the matrix cannot be read.
	 */
	@Override
	public String getEntriesDigest() {
		try {
			List<String[]> rows = util.readMatrix(matrixPath);
			List<String> shaStore = new ArrayList<>(rows.size());
			// Row hashes are collected in file order, so reordering rows changes the matrix hash.
			rows.forEach(row -> shaStore.add(ParamSha1Helper.getRowSha1(row)));
			return ParamSha1Helper.getMatrixSha1(shaStore);
		} catch (IOException e) {
			log.error("cannot read matrix {}", matrixPath, e);
			return null;
		}
	}

	@Override
	public void importEntries(int pid) {
		try {
			List<String[]> rows = util.readMatrix(matrixPath);
			// Created before anything can fail, so an empty file (zero rows) skips the loop and
			// leaves a result sized 0 with nothing imported.
			entryImportResult = new ParameterEntryImportResult(rows.size());
			ParameterDto definition = util.getParameterDefinition(pid);
			int levelCount = definition.getLevelCount();
			Deque<Future<Chunk>> inFlight = new ArrayDeque<>();
			int next = 0;
			// Runs until every row has been submitted and every submitted slice has been saved.
			while (next < rows.size() || !inFlight.isEmpty()) {
				// Tops the queue up to CHUNKS_AHEAD slices before each save, so pool threads keep
				// working while the caller writes.
				while (next < rows.size() && inFlight.size() < CHUNKS_AHEAD) {
					// Copied into effectively final locals because the lambda below cannot capture
					// the changing next.
					int from = next;
					int to = Math.min(rows.size(), from + CHUNK_SIZE);
					inFlight.add(threadPool.submit(() -> prepare(rows, from, to, levelCount)));
					next = to;
				}
				// Taking the oldest future keeps saves in file order; get blocks until that slice
				// is ready and rethrows its failure as ExecutionException.
				save(definition, inFlight.poll().get());
			}
		} catch (IOException e) {
			log.error("cannot read matrix {}", matrixPath, e);
			entryImportResult = new ParameterEntryImportResult(GeneralImportStatus.ERROR,
					Messages.message("parametrization.parameters.import.error.invalidFile"));
		} catch (InterruptedException e) {
			// Restores the interrupt flag that get cleared, so callers higher up still see the
			// interruption.
			Thread.currentThread().interrupt();
			entryImportResult = new ParameterEntryImportResult(GeneralImportStatus.ERROR, e.getMessage());
		} catch (ExecutionException | RuntimeException e) {
			// Reports the exception thrown inside prepare rather than the ExecutionException
			// wrapper, falling back to the wrapper when it has no cause.
			Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
			log.error("import of matrix {} failed", matrixPath, cause);
			entryImportResult = new ParameterEntryImportResult(GeneralImportStatus.ERROR, cause.getMessage());
		}
	}

	private void save(ParameterDto definition, Chunk chunk) {
		// Errors arrive per slice in ascending row order, since slices are saved in order and each
		// map keeps insertion order.
		chunk.errors.forEach((row, errors) -> errors.forEach(error -> entryImportResult.addError(row, error)));
		// Slices where every row failed validation skip the storage call and leave the imported
		// count unchanged.
		if (!chunk.entries.isEmpty()) {
			util.importEntries(definition, chunk.entries);
			entryImportResult.setEntriesImported(entryImportResult.getEntriesImported() + chunk.entries.size());
		}
	}

	private Chunk prepare(List<String[]> rows, int from, int to, int levelCount) {
		Chunk chunk = new Chunk();
		// Runs on a pool thread and reads the shared row list without modifying it.
		for (int i = from; i < to; i++) {
			String[] row = rows.get(i);
			List<String> errors = validator.validate(row);
			if (errors.isEmpty()) {
				// Arrays.copyOf keeps the first levelCount cells, dropping extra columns or
				// padding a short row with nulls.
				chunk.entries.add(new ParameterEntry(Arrays.copyOf(row, levelCount)));
			} else {
				// Index 0 becomes row 1, counting from the first row after the header.
				int rowNumber = i + 1;
				String prefix = Messages.message("common.row", rowNumber) + ", ";
				// Every message of the row gets the same localized row prefix, e.g. row 7 with two
				// failures yields two prefixed messages.
				chunk.errors.put(rowNumber, errors.stream().map(prefix::concat).toList());
			}
		}
		return chunk;
	}

	/**
	 * Result of one slice, built by a single pool thread and read afterwards only by the saving
	 * thread.
	 */
	private static final class Chunk {
		private final List<ParameterEntry> entries = new ArrayList<>();
		private final Map<Integer, List<String>> errors = new LinkedHashMap<>();
	}
}
