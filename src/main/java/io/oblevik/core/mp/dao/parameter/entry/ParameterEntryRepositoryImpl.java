/*
 * Reads, writes, deletes and searches parameter entries, each a row of eight level text columns,
 * mostly through JdbcTemplate with statements from ParameterEntryQueryBuilder and one JPA query
 * for paged filtering. Streaming reads pass each row through MpHelper.normalize, gather entries in
 * a buffer and hand each full buffer to a caller's action, after optionally resolving external
 * storage cells and applying a transformer. A level value starting with '@' names an external
 * storage id, and the search paths collect these ids beside the entries. The ExternalStorageDao is
 * not injected but assigned through setup, so setup must run before any read touches a parameter
 * with external storage levels.
 */
package io.oblevik.core.mp.dao.parameter.entry;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.domain.mp.ParameterEntryTransformer;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterEntryDto;
import io.oblevik.core.mp.dao.IAfterReadRowsAction;
import io.oblevik.core.mp.dao.es.ExternalStorageSearchDao;
import io.oblevik.core.mp.dao.filter.MatrixFilter;
import io.oblevik.core.mp.dao.parameter.FindRowsBatchAction;
import io.oblevik.core.mp.dao.query.ParameterEntryQueryBuilder;
import io.oblevik.core.mp.dao.util.binder.JdbcBinder;
import io.oblevik.core.mp.dao.util.binder.JpaBinder;
import io.oblevik.core.mp.dao.util.buffer.SimpleBufferStatementExecutor;
import io.oblevik.core.mp.service.parameter.entry.search.GlobalSearchCriteria;
import io.oblevik.core.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;
import io.oblevik.core.service.IntegerProgressListener.ProgressNotifier;
import io.oblevik.core.service.ProgressNotifierFactory;
import io.oblevik.runtime.dao.external.ExternalStorageDao;
import io.oblevik.runtime.helper.MpHelper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class ParameterEntryRepositoryImpl implements ParameterEntryCustom {

	/**
	 * Buffer size given to SimpleBufferStatementExecutor when deleting entries by id.
	 */
	private static final int DELETE_BATCH_SIZE = 200;
	/**
	 * Limit passed to the external storage search when a global search looks up references
	 * matching the search value.
	 */
	private static final int EXTERNAL_REFERENCES_LIMIT = 500;
	/**
	 * Separator that packs several values into the eighth level column; String.split treats it as
	 * a regular expression, and it holds no metacharacters.
	 */
	private static final String HIGHER_LEVEL_SEPARATOR = "#col#";

	private final EntityManager entityManager;
	/**
	 * Normalizer applied to the level rows read by get, readRows, the batch find and the global
	 * searches.
	 */
	private final MpHelper helper = new MpHelper();

	/**
	 * Left null by the constructor; only setup assigns it, and resolveExternalStorageCells
	 * dereferences it.
	 */
	private ExternalStorageDao externalStorageDao;
	private final ExternalStorageSearchDao externalStorageSearchDao;
	private ParameterEntryQueryBuilder entryQueryBuilder;
	private ProgressNotifierFactory progressNotifierFactory;
	private final DataSource dataSource;
	private final JdbcTemplate jdbcTemplate;
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	@Autowired
	public ParameterEntryRepositoryImpl(@Qualifier("dataSource") DataSource dataSource,
		EntityManager entityManager,
		ParameterEntryQueryBuilder entryQueryBuilder,
		ProgressNotifierFactory notifierFactory,
		ExternalStorageSearchDao externalStorageSearchDao)
	{
		this.dataSource = dataSource;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		// Asks the driver for 1000 rows per round trip in the streaming reads; the limited
		// templates from getNamedJdbcTemplate do not get this setting.
		jdbcTemplate.setFetchSize(1000);
		// Wraps the same JdbcTemplate, so named-parameter queries share its fetch size.
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
		this.entityManager = entityManager;
		this.entryQueryBuilder = entryQueryBuilder;
		this.progressNotifierFactory = notifierFactory;
		this.externalStorageSearchDao = externalStorageSearchDao;
	}

	@Override
	@Transactional
	public void save(int pid, final List<ParameterEntry> entries) {
		long start = System.currentTimeMillis();

		// The whole list goes in one batch because getBatchSize returns its size; the statement's
		// eleven placeholders must follow the order bound below: id, LEVEL1 to LEVEL8, pid, SHA-1
		// code.
		jdbcTemplate.batchUpdate(entryQueryBuilder.insertJdbcStatement(), new BatchPreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps, int i) throws SQLException {
				ParameterEntry entry = entries.get(i);

				int idx = 1;
				ps.setInt(idx++, entry.getId());

				ps.setString(idx++, entry.getLevel1());
				ps.setString(idx++, entry.getLevel2());
				ps.setString(idx++, entry.getLevel3());
				ps.setString(idx++, entry.getLevel4());
				ps.setString(idx++, entry.getLevel5());
				ps.setString(idx++, entry.getLevel6());
				ps.setString(idx++, entry.getLevel7());
				ps.setString(idx++, entry.getLevel8());

				ps.setInt(idx++, pid);
				ps.setString(idx, entry.getSha1Code());
			}

			@Override
			public int getBatchSize() {
				return entries.size();
			}
		});

		log.debug("Stored entries pid={}, packSize={}, time={} ms", pid, entries.size(), System.currentTimeMillis() - start);
	}

	@Override
	public ParameterEntry get(int peid, final ParameterDto parameter) {
		final ParameterEntry entry = new ParameterEntry();

		// The callback runs once per matching row, so with no row the empty entry is returned
		// unchanged, and with several rows the last row's levels win.
		jdbcTemplate.query(entryQueryBuilder.findLevelsByPeidJdbcStatement(), (RowCallbackHandler) rs -> {
			String[] row = extractLevelRowFromResultSet(rs);
			String[] logRow = helper.normalize(row);

			entry.setLevelValues(logRow);

			// No transformer is passed, so only external storage cells are replaced.
			resolveExternalValues(entry, parameter);
		}, peid);

		return entry;
	}

	@Override
	public void readRows(ParameterDto srcParam, ParameterEntryTransformer transformer, IAfterReadRowsAction doAction, boolean runActionWithoutResolvingES) {
		// Uses a logging notifier that does not know the total row count, and the default order.
		readRows(srcParam, transformer, progressNotifierFactory.createUnknownOverallCountSimpleLoggerNotifier(), doAction, runActionWithoutResolvingES);
	}

	@Override
	public void readRows(ParameterDto srcParam, ParameterEntryTransformer transformer,
		ParameterEntryOrder order, IAfterReadRowsAction doAction, boolean runActionWithoutResolvingES) {
		readRows(srcParam, transformer, progressNotifierFactory.createUnknownOverallCountSimpleLoggerNotifier(), order, doAction, runActionWithoutResolvingES);
	}

	@Override
	public void readRows(ParameterDto srcParam, ParameterEntryTransformer transformer,
		ProgressNotifier progressNotifier, IAfterReadRowsAction doAction, boolean runActionWithoutResolvingES) {
		// Falls back to the order built by a builder given no settings.
		readRows(srcParam, transformer, progressNotifier, new ParameterEntryOrder.ParameterEntryOrderBuilder().build(), doAction, runActionWithoutResolvingES);
	}

	private void readRows(ParameterDto srcParam, final ParameterEntryTransformer transformer,
		ProgressNotifier progressNotifier, ParameterEntryOrder order, IAfterReadRowsAction doAction, boolean runActionWithoutResolvingES) {
		log.debug("enter readRows");
		long t = System.currentTimeMillis();

		progressNotifier.notifyProgress(0);

		String sqlInput = entryQueryBuilder.findLevelsByPidJdbcStatement(order);
		// Rows reach doAction in chunks of 2000; for 4500 rows the action receives 2000, 2000 and
		// then 500 entries, and progress is notified with 0, 2000, 2000 and 500.
		final int bufSize = 2000;
		final List<ParameterEntry> buffer = new ArrayList<>(bufSize);

		jdbcTemplate.query(sqlInput, (RowCallbackHandler) rs -> {
			String[] row = extractLevelRowFromResultSet(rs);
			String[] logRow = helper.normalize(row);
			ParameterEntry pe = new ParameterEntry(logRow);

			buffer.add(pe);

			if (buffer.size() >= bufSize) {
				int currentBatchRowsCount = buffer.size();

				// With the flag set, the action sees raw '@' references and untransformed levels,
				// because the transformer also runs only inside resolveExternalValues.
				if (!runActionWithoutResolvingES) {
					resolveExternalValues(buffer, transformer, srcParam);
				}
				// flushBuffer clears the list after the action returns, so the action must not
				// rely on the list keeping its contents.
				flushBuffer(buffer, doAction);

				progressNotifier.notifyProgress(currentBatchRowsCount);
			}
		}, srcParam.getMatrixId());

		// Counted before flushing because flushBuffer empties the buffer; zero when the query
		// returned nothing or the row count is a multiple of 2000.
		int rowsLeft = buffer.size();

		if (!buffer.isEmpty()) {
			if (!runActionWithoutResolvingES) {
				resolveExternalValues(buffer, transformer, srcParam);
			}
			flushBuffer(buffer, doAction);
		}

		progressNotifier.notifyProgress(rowsLeft);

		log.debug("leave readRows, time={}", System.currentTimeMillis() - t);
	}

	private void resolveExternalValues(ParameterEntry entry, ParameterDto parameter) {
		// A singleton list reuses the batch path for one entry, with no transformer.
		resolveExternalValues(Collections.singletonList(entry), null, parameter);
	}

	private void resolveExternalValues(List<ParameterEntry> entries, ParameterEntryTransformer transformer, ParameterDto parameter) {
		// External cells are resolved before the transformer runs, so the transformer sees
		// resolved values.
		if (parameter.hasExternalStorage()) {
			resolveExternalStorageCells(entries, parameter);
		}

		if (transformer != null) {
			for (ParameterEntry entry : entries) {
				entry.setLevelValues(transformer.transform(entry.getLevelValues()));
			}
		}
	}

	private void resolveExternalStorageCells(Collection<ParameterEntry> rows, ParameterDto parameter) {
		int inputCnt = parameter.getInputLevelCount();
		int outputCnt = parameter.getOutputLevelCount();
		for (int i = 0; i < outputCnt; i++) {
			OutputLevelDto l = parameter.getOutputLevels().get(i);

			if (l.isExternal()) {
				// Output levels follow the input levels in the row, so output level i sits at
				// index inputCnt + i; with 3 input levels the second output level is index 4.
				externalStorageDao.resolveExternalLevel(rows, inputCnt + i);
			}
		}
	}

	private void flushBuffer(List<ParameterEntry> buffer, IAfterReadRowsAction doAction) {
		doAction.rowsRead(buffer);

		// Clearing after the action lets the same list be refilled for the next chunk.
		buffer.clear();
	}

	private void flushBuffer(List<ParameterEntry> buffer, Multimap<Integer, Integer> entryExternalStorageIdsMapping, FindRowsBatchAction action) {
		action.rowsFoundAction(buffer, entryExternalStorageIdsMapping);

		buffer.clear();
		// The id mapping is cleared together with the entries so each action call sees only the
		// mappings for its own chunk.
		entryExternalStorageIdsMapping.clear();
	}

	@Override
	public void setup(ExternalStorageDao externalStorageDao) {
		this.externalStorageDao = externalStorageDao;
	}

	@Override
	@Transactional
	public void delete(List<Integer> parameterEntryIds) {
		new SimpleBufferStatementExecutor<Integer>(DELETE_BATCH_SIZE)
			.doBufferAction(parameterEntryIds, new BufferDeleteEntriesAction(entryQueryBuilder, jdbcTemplate));
	}

	@Override
	public List<ParameterEntry> find(final int paramId, final MatrixFilter filter, final Pageable page) {
		log.debug("enter find, paramId={}, filter={}, page={}", paramId, filter, page);
		long t = System.currentTimeMillis();

		JpaBinder binder = new JpaBinder();
		// The binder collects the filter's values while the statement is built, so binding the
		// query must come after this call.
		String queryStmt = entryQueryBuilder.findParameterEntryByPidAndFilterOrderByAllLevelsAndSHA1CodeJpaStatement(paramId, binder, filter);
		log.trace("find query: \n{}", queryStmt);

		TypedQuery<ParameterEntry> query = entityManager.createQuery(queryStmt, ParameterEntry.class);

		binder.bind(query);
		
		// Without a page every matching entry is loaded; the offset is cast to int.
		if (page != null) {
			query.setFirstResult((int) page.getOffset());
			query.setMaxResults(page.getPageSize());
		}

		List<ParameterEntry> result = query.getResultList();

		log.debug("leave find, time={}", System.currentTimeMillis() - t);
		return result;
	}

	/**
	 * Searches entries matching the given criteria and collects the referenced external storage ids.
	 */
	@Override
	public ParameterEntrySearchResult find(ParameterEntrySearchCriteria searchCriteria) {
		JdbcBinder binder = new JdbcBinder();

		SearchRowCallbackHandler rowHandler = new SearchRowCallbackHandler();
		String sqlQuery = entryQueryBuilder.findEntryWithFilterJdbcStatement(searchCriteria, binder);

		// All rows are kept in memory; SearchRowCallbackHandler stores raw, unnormalized level
		// values and gathers the '@' ids it sees.
		namedParameterJdbcTemplate.query(sqlQuery, binder.bind(), rowHandler);

		// The handler's lists are passed on as they are, not copied.
		return new ParameterEntrySearchResult(rowHandler.entries, rowHandler.externalIds);
	}

	@Override
	public void find(ParameterDto parameter, ParameterEntrySearchCriteria searchCriteria, FindRowsBatchAction doAction) {
		find(parameter, searchCriteria, progressNotifierFactory.createUnknownOverallCountSimpleLoggerNotifier(), doAction);
	}

	@Override
	public void find(final ParameterDto parameter, final ParameterEntrySearchCriteria searchCriteria, ProgressNotifier progressNotifier, final FindRowsBatchAction doAction) {
		JdbcBinder binder = new JdbcBinder();
		String sqlQuery = entryQueryBuilder.findEntryWithFilterJdbcStatement(searchCriteria, binder);

		progressNotifier.notifyProgress(0);

		// Chunks of 1000 here; the multimap maps each entry id to the external ids found in its
		// levels, sized for about 8 per entry.
		final List<ParameterEntry> buffer = new ArrayList<>(1000);
		final Multimap<Integer, Integer> entryIdToExternalStorageIdsMappingBuffer = ArrayListMultimap.create(1000, 8);

		namedParameterJdbcTemplate.query(sqlQuery, binder.bind(), new RowCallbackHandler() {
			@Override
			public void processRow(final ResultSet rs) throws SQLException {
				String[] row = extractLevelRowFromResultSet(rs);
				String[] logRow = helper.normalize(row);

				ParameterEntry pe = new ParameterEntry(logRow);
				// The id must be set before extractExternalIdsFromRow uses it as the mapping key.
				pe.setId(rs.getInt("ID"));

				buffer.add(pe);
				extractExternalIdsFromRow(pe.getId(), logRow);

				if (isFullBuffer()) {
					int currentBatchRowsCount = buffer.size();
					// Ids were already parsed into the mapping, so it keeps the referenced ids
					// even when resolution replaces the level values.
					if (searchCriteria.isResolveExternalStorageValues()) {
						resolveExternalValues(buffer, null, parameter);
					}
					flushBuffer(buffer, entryIdToExternalStorageIdsMappingBuffer, doAction);
					progressNotifier.notifyProgress(currentBatchRowsCount);
				}
			}

			// Each normalized level is checked as a whole, without splitting on
			// HIGHER_LEVEL_SEPARATOR; '@42' adds the pair peid to 42, and a non-numeric suffix
			// makes Integer.parseInt throw NumberFormatException out of the query.
			private void extractExternalIdsFromRow(int peid, String[] row) {
				for (String val : row) {
					if (StringUtils.startsWith(val, "@")) {
						entryIdToExternalStorageIdsMappingBuffer.put(peid, Integer.parseInt(val.substring(1)));
					}
				}
			}

			private boolean isFullBuffer() {
				return buffer.size() >= 1000;
			}
		});

		// As in readRows, the last partial chunk and its id mappings are flushed once the query
		// ends.
		int rowsLeft = buffer.size();

		if (!buffer.isEmpty()) {
			if (searchCriteria.isResolveExternalStorageValues()) {
				resolveExternalValues(buffer, null, parameter);
			}
			flushBuffer(buffer, entryIdToExternalStorageIdsMappingBuffer, doAction);
		}

		progressNotifier.notifyProgress(rowsLeft);
	}

	/**
	 * Reads the level columns by name, so index 0 is LEVEL1 and index 7 is LEVEL8; SQL NULLs
	 * become null elements.
	 */
	private String[] extractLevelRowFromResultSet(ResultSet rs) throws SQLException {
		return new String[] {
			rs.getString("LEVEL1"),
			rs.getString("LEVEL2"),
			rs.getString("LEVEL3"),
			rs.getString("LEVEL4"),
			rs.getString("LEVEL5"),
			rs.getString("LEVEL6"),
			rs.getString("LEVEL7"),
			rs.getString("LEVEL8")
		};
	}

	@Override
	public Collection<ParameterEntryDto> findInCurrentView(GlobalSearchCriteria searchCriteria, boolean likeSearch, int queryLimit) {
		JdbcBinder binder = new JdbcBinder();
		// External storage references matching the search value are looked up first and handed to
		// the statement builder with the search value.
		String queryStmt = entryQueryBuilder.findCurrentViewEntriesJdbcStatement(searchCriteria.getSearchValue(),
			searchCriteria.getParameterName(), searchCriteria.getWorkSessionId(), findExternalReferences(searchCriteria), binder);

		return find(queryStmt, binder, queryLimit);
	}

	@Override
	public Collection<ParameterEntryDto> findInHistoricEntries(GlobalSearchCriteria searchCriteria, boolean likeSearch, int queryLimit) {
		JdbcBinder binder = new JdbcBinder();
		String queryStmt = entryQueryBuilder.findHistoricEntriesJdbcStatement(searchCriteria.getSearchValue(),
			searchCriteria.getParameterName(), searchCriteria.getWorkSessionId(), findExternalReferences(searchCriteria), binder);

		return find(queryStmt, binder, queryLimit);
	}

	@Override
	public Collection<ParameterEntryDto> findInAllEntries(GlobalSearchCriteria searchCriteria, boolean likeSearch, int queryLimit) {
		JdbcBinder binder = new JdbcBinder();
		// Unlike the other two searches, this statement is built without a work session id.
		String queryStmt =
			entryQueryBuilder.findAllEntriesJdbcStatement(searchCriteria.getSearchValue(), searchCriteria.getParameterName(), findExternalReferences(searchCriteria), binder);

		return find(queryStmt, binder, queryLimit);
	}

	private Collection<String> findExternalReferences(GlobalSearchCriteria searchCriteria) {
		// Passes the search value unchanged with EXTERNAL_REFERENCES_LIMIT as the limit.
		return externalStorageSearchDao.findReferencesByValueLike(searchCriteria.getSearchValue(), EXTERNAL_REFERENCES_LIMIT);
	}

	private Collection<ParameterEntryDto> find(String query, JdbcBinder binder, int queryLimit) {
		log.trace("find query: \n{}", query);
		// Read once so each row does not query the logger again.
		final boolean isDebugEnabled = log.isDebugEnabled();
		final Collection<ParameterEntryDto> foundEntries = new ArrayList<>();

		// A fresh limited template per call keeps the row cap out of the shared templates.
		getNamedJdbcTemplate(queryLimit).query(query, binder.bind(), rs -> {
			String[] row = extractLevelRowFromResultSet(rs);
			String[] logRow = helper.normalize(row);

			// Column labels here are lowercase 'id' and 'parameter_id', so each hit records the
			// parameter it belongs to.
			ParameterEntryDto entry = new ParameterEntryDto(rs.getInt("id"), logRow, rs.getInt("parameter_id"));

			if (isDebugEnabled) {
				log.debug("found parameterEntry:{}", entry);
			}

			foundEntries.add(entry);
		});

		return foundEntries;
	}

	/**
	 * Creates JdbcTemplate with defined row limit.
	 */
	private NamedParameterJdbcTemplate getNamedJdbcTemplate(int queryLimit) {
		// Built on the same data source; a queryLimit of 0 means no row cap under JDBC maxRows
		// rules.
		JdbcTemplate limitedJdbcTemplate = new JdbcTemplate(dataSource);
		limitedJdbcTemplate.setMaxRows(queryLimit);

		return new NamedParameterJdbcTemplate(limitedJdbcTemplate);
	}

	/**
	 * One instance per search: collects every row as a DTO with raw levels and gathers the
	 * external ids found in them.
	 */
	private class SearchRowCallbackHandler implements RowCallbackHandler {
		/**
		 * Ids may repeat when several rows or levels reference the same external value.
		 */
		List<Integer> externalIds = new ArrayList<>();
		List<ParameterEntryDto> entries = new ArrayList<>();

		@Override
		public void processRow(ResultSet rs) throws SQLException {
			String[] row = ParameterEntryRepositoryImpl.this.extractLevelRowFromResultSet(rs);

			ParameterEntryDto entry = new ParameterEntryDto(rs.getInt("ID"), row);

			entries.add(entry);
			for (int i = 0; i < row.length; i++) {
				/*
				 * Value at index 7 can contain multiple values separated with '#col#'.
				 */
				if (i == 7 && StringUtils.isNotEmpty(row[i])) {
					// Limit -1 keeps trailing empty parts; '@12#col#abc#col#@7' yields '@12',
					// 'abc' and '@7', adding ids 12 and 7.
					String[] lastLevelValues = row[i].split(HIGHER_LEVEL_SEPARATOR, -1);

					for (String value : lastLevelValues) {
						if (isExternalValues(value)) {
							externalIds.add(extractExternalId(value));
						}
					}
				} else if (isExternalValues(row[i])) {
					externalIds.add(extractExternalId(row[i]));
				}
			}
		}

		private boolean isExternalValues(String levelValue) {
			// Null and empty values are rejected before startsWith is reached.
			return StringUtils.isNotEmpty(levelValue) && levelValue.startsWith("@");
		}

		/**
		 * Expects digits after '@'; anything else throws NumberFormatException, ending the query.
		 */
		private Integer extractExternalId(String levelValue) {
			return Integer.parseInt(levelValue.substring(1));
		}
	}
}
