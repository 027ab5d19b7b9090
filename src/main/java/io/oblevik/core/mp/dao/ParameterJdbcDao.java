/*
 * Writes, copies, scans and links parameter entry data using Spring JdbcTemplate and repositories
 * for entries and external storage. writeEntries hashes each entry, writes external values, checks
 * column lengths, assigns ids and then saves; copyRows feeds each batch read from one parameter
 * into writeEntries for another. readFullEntries streams every entry of non-archived parameters
 * into per-parameter buffers, resolving external levels before handing each batch to a callback.
 * External levels are resolved through a DAO set only by setup, so setup must run before any
 * external level is resolved. The link methods keep linked_param_id in step and clear the digest.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.domain.mp.ParameterEntryTransformer;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.extract.ParamDigestDto;
import io.oblevik.core.mp.dao.es.ExternalStorageRepository;
import io.oblevik.core.mp.dao.exception.WriteParameterEntryColumnLengthValidationException;
import io.oblevik.core.mp.dao.parameter.entry.ParameterEntryRepository;
import io.oblevik.core.mp.dao.query.ParameterQueryBuilder;
import io.oblevik.core.mp.idgenerator.SequenceStyleGenerator;
import io.oblevik.core.mp.idgenerator.SequenceStyleGenerators;
import io.oblevik.core.mp.idgenerator.Sequences;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.dao.external.ExternalStorageDao;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Slf4j
public class ParameterJdbcDao {

  @Autowired
  private ExternalStorageRepository externalStorageRepository;

  @Autowired
  private ParameterEntryRepository parameterEntryRepository;

  /**
   * Not injected: setup assigns it. Resolving an external output level before setup has run throws
   * NullPointerException.
   */
  private ExternalStorageDao externalStorageDao;
  @Autowired
  private ParamCacheManager paramCacheManager;
  @Autowired
  private ParameterQueryBuilder queryBuilder;

  private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();
  private final MpHelper helper = new MpHelper();

  private final SequenceStyleGenerator paramEntrySequenceStyleGenerator;
  private final DataSource dataSource;
  private final JdbcTemplate jdbcTemplate;

  /**
   * Number of entries buffered per parameter before that buffer is flushed; also the fetch size of
   * the shared template.
   */
  private static final int SCAN_BUFFER_SIZE = 1000;
  /**
   * Limit on entries held across all buffers together; reaching it flushes the largest buffer so
   * memory stays bounded.
   */
  private static final int SCAN_BUFFER_TOTAL_CAPACITY = 5000;

  @Autowired
  public ParameterJdbcDao(@Qualifier(value = "dataSource") final DataSource dataSource,
      final SequenceStyleGenerators sequenceStyleGenerators) {
    this.dataSource = dataSource;
    this.jdbcTemplate = new JdbcTemplate(dataSource);
    this.jdbcTemplate.setFetchSize(ParameterJdbcDao.SCAN_BUFFER_SIZE);
    this.paramEntrySequenceStyleGenerator =
        sequenceStyleGenerators.get(Sequences.PARAMETER_ENTRY);
  }

  /**
   * Validation runs after the external-storage step, so it checks cell values as they stand after
   * that write. One over-long cell throws before any id is assigned or anything is saved through
   * parameterEntryRepository.
   */
  public void writeEntries(final ParameterDto def, final List<ParameterEntry> entries) {
    for (final ParameterEntry entry : entries) {
      entry.generateSha1();
    }
    if (def.hasExternalStorage()) {
      if (log.isDebugEnabled()) {
        log.debug("before write to external storage: {}",
            Printer.print(entries, "before", 5, null));
      }
      externalStorageRepository.writeExternalValues(def, entries);
      if (log.isDebugEnabled()) {
        log.debug("after write to external storage: {}", Printer.print(entries, "after", 5, null));
      }
    }
    for (final ParameterEntry entry : entries) {
      this.validateEntry(entry);
    }
    for (final ParameterEntry entry : entries) {
      // Only entries with id 0 get a new sequence id; entries that already have an id keep it.
      if (entry.getId() == 0) {
        entry.setId(this.paramEntrySequenceStyleGenerator.next());
      }
    }
    this.parameterEntryRepository.save(def.getId(), entries);
  }

  private void validateEntry(final ParameterEntry entry) {
    StringBuilder errors = null;
    // Checks all eight column indexes, 0 to 7, and collects every violation into one exception
    // rather than stopping at the first.
    for (int colIndex = 0; colIndex <= 7; colIndex++) {
      final String content = entry.getColumnValue(colIndex);
      int capacity = ParameterEntry.getColumnCapacity(colIndex);
      if (content != null && content.length() > capacity) {
        if (errors == null) {
          errors = new StringBuilder();
        }
        errors.append(this.cellValidationMessage(colIndex, content, capacity));
      }
    }
    if (errors != null) {
      throw new WriteParameterEntryColumnLengthValidationException(errors.toString());
    }
  }

  private String cellValidationMessage(final int colIndex, final String content,
      final int capacity) {
    // Reports 1-based column numbers. Example: index 1 holding 300 characters against a capacity
    // of 255 yields a message for column 2 with 300 and 255. The trailing space separates messages
    // when several cells fail.
    return Messages.message("common.lengthProblem",
        new Object[] { colIndex + 1, "" + content.length(), "" + capacity }) + " ";
  }

  private void flushBuffer(final List<ParameterEntry> buffer, final IAfterReadRowsAction doAction) {
    doAction.rowsRead(buffer);
    // The same list the callback received is emptied here, so a callback must copy entries it
    // wants to keep.
    buffer.clear();
  }

  /**
   * Inner class so it can call the enclosing writeEntries; each batch read from the source is
   * written to destParam.
   */
  public class CopyRowsAfterReadRowsAction implements IAfterReadRowsAction {
    private ParameterDto destParam;

    public CopyRowsAfterReadRowsAction(final ParameterDto destParam) {
      this.destParam = destParam;
    }

    @Override
    public void rowsRead(final List<ParameterEntry> buffer) {
      ParameterJdbcDao.this.writeEntries(this.destParam, buffer);
    }
  }

  public void copyRows(final ParameterDto srcParam, final ParameterDto destParam,
      final ParameterEntryTransformer transformer,
      final IntegerProgressListener.ProgressNotifier progressNotifier) {
    this.parameterEntryRepository.readRows(srcParam, transformer, progressNotifier,
        new CopyRowsAfterReadRowsAction(destParam), false);
  }

  public String[] readParameterEntry(final int peid, final ParameterDto srcParam) {
    return this.parameterEntryRepository.get(peid, srcParam).getLevelValues();
  }

  /**
   * Example trace: when pid 7's buffer reaches 1000 entries it is flushed at once. If buffers for
   * many parameters together reach 5000, the largest one is flushed. After the scan, whatever
   * remains in each buffer is flushed. Flushed buffers stay in the map empty, and
   * resolveExtStorageAndFlush skips them.
   */
  public void readFullEntries(final IAfterReadRowsAction action) {
    log.debug("enter readFullEntries");
    final long t = System.currentTimeMillis();
    final Map<Integer, List<ParameterEntry>> bufferMap = new HashMap<>();
    final String sql = this.dialect.parse(" select p.id, pe.id as peid, pe.level1, pe.level2,"
        + " pe.level3, pe.level4, pe.level5, pe.level6, pe.level7, pe.level8, pe.sha1code from @parameter p inner join "
        + "@parameterentry pe on pe.parameter_id = p.id where p.$archive=false");
    this.jdbcTemplate.query(sql, (RowCallbackHandler) rs -> {
      final int pid = rs.getInt("id");
      final int peid = rs.getInt("peid");
      final String sha1 = rs.getString("sha1code");
      final String[] row = getLevelValues(rs);
      // Level values go through helper.normalize before the entry is built; the hash is read from
      // sha1code, not recomputed.
      final ParameterEntry pe = new ParameterEntry(this.helper.normalize(row));
      pe.setSha1Code(sha1);
      pe.setPid(pid);
      pe.setId(peid);
      final List<ParameterEntry> buffer = this.getBuffer(bufferMap, pid);
      buffer.add(pe);
      if (buffer.size() >= ParameterJdbcDao.SCAN_BUFFER_SIZE) {
        this.resolveExtStorageAndFlush(buffer, action);
      }
      // The total is re-summed over all buffers on every row, so each row costs time proportional
      // to the number of parameters seen so far.
      if (this.size(bufferMap) >= ParameterJdbcDao.SCAN_BUFFER_TOTAL_CAPACITY) {
        final List<ParameterEntry> maxBuffer = this.getMaxBuffer(bufferMap);
        this.resolveExtStorageAndFlush(maxBuffer, action);
      }
    });
    for (final List<ParameterEntry> buffer : bufferMap.values()) {
      this.resolveExtStorageAndFlush(buffer, action);
    }
    log.debug("leave readFullEntries, time={}", System.currentTimeMillis() - t);
  }

  private void resolveExtStorageAndFlush(final List<ParameterEntry> buffer,
      final IAfterReadRowsAction action) {
    if (buffer == null || buffer.isEmpty()) {
      return;
    }
    // Every entry in a buffer has the same pid because getBuffer groups by pid, so the first
    // entry's pid gives the definition for the whole batch.
    final int pid = buffer.get(0).getPid();
    final ParameterDto def = this.paramCacheManager.get(pid);
    this.resolveExternalValues(buffer, def);
    this.flushBuffer(buffer, action);
  }

  private void resolveExternalValues(final List<ParameterEntry> entries,
      final ParameterDto parameter) {
    if (parameter.hasExternalStorage()) {
      final int inputCnt = parameter.getInputLevelCount();
      final int outputCnt = parameter.getOutputLevelCount();
      for (int i = 0; i < outputCnt; i++) {
        final OutputLevelDto level = parameter.getOutputLevels().get(i);
        if (level.isExternal()) {
          // Output levels follow the input levels in the entry columns. Example: with 3 input
          // levels, output level 0 is column 3.
          this.externalStorageDao.resolveExternalLevel(entries, inputCnt + i);
        }
      }
    }
  }

  private int size(final Map<Integer, List<ParameterEntry>> bufferMap) {
    int size = 0;
    for (final List<ParameterEntry> buffer : bufferMap.values()) {
      size += buffer.size();
    }
    return size;
  }

  /**
   * Returns the first largest buffer when sizes tie; null only for an empty map.
   */
  private List<ParameterEntry> getMaxBuffer(final Map<Integer, List<ParameterEntry>> bufferMap) {
    List<ParameterEntry> max = null;
    for (final List<ParameterEntry> buffer : bufferMap.values()) {
      if (max == null || buffer.size() > max.size()) {
        max = buffer;
      }
    }
    return max;
  }

  private List<ParameterEntry> getBuffer(final Map<Integer, List<ParameterEntry>> bufferMap,
      final int pid) {
    List<ParameterEntry> buffer = bufferMap.get(pid);
    if (buffer == null) {
      buffer = new ArrayList<>(ParameterJdbcDao.SCAN_BUFFER_SIZE);
      bufferMap.put(pid, buffer);
    }
    return buffer;
  }

  public List<String> getAllEntrySha1ForParameter(final int pid) {
    final List<String> result = new ArrayList<>();
    final JdbcTemplate jdbc = this.jdbc();
    // Changes the fetch size on a fresh template from jdbc(), so the shared template keeps its
    // 1000.
    jdbc.setFetchSize(2000);
    jdbc.query(
        this.dialect.parse("select sha1code from @parameterentry where parameter_id = ?"),
        (RowCallbackHandler) rs -> result.add(rs.getString(1)), pid);
    return result;
  }

  @Transactional
  public void link(final int matrixBorrowerId, final int matrixOwnerId) {
    // The linked_param_id is null condition makes linking succeed only for an unlinked parameter.
    final String sql =
        " update parameter\n" + " set linked_param_id = ?, lastupdate = ?, digest = null\n"
            + " where id = ? and linked_param_id is null\n";
    final int update = this.jdbc().update(sql,
        new Object[] { matrixOwnerId, new Date(), matrixBorrowerId });
    // Assert.state throws IllegalStateException unless exactly one row changed. An id that is
    // missing or already linked fails, and the transaction rolls back.
    Assert.state(update == 1,
        String.format("failed to set hardlink for: %d->%d", matrixBorrowerId, matrixOwnerId));
  }

  @Transactional
  public void relink(final int matrixBorrowerId, final int matrixOwnerId) {
    // Unlike link, this requires an existing link and replaces its owner.
    final String sql =
        " update parameter\n" + " set linked_param_id = ?, lastupdate = ?, digest = null\n"
            + " where id = ? and linked_param_id is not null\n";
    final int update = this.jdbc().update(sql,
        new Object[] { matrixOwnerId, LocalDateTime.now(), matrixBorrowerId });
    Assert.state(update == 1,
        String.format("failed to relink parameter: %d->%d", matrixBorrowerId, matrixOwnerId));
  }

  @Transactional
  public void unlink(final int pid) {
    // Clears the link and the digest and stamps lastupdate; it fails through Assert.state if the
    // parameter has no link.
    final String sql =
        " update parameter\n" + " set linked_param_id = null, lastupdate = ?, digest = null\n"
            + " where id = ? and linked_param_id is not null\n";
    final int update = this.jdbc().update(sql, LocalDateTime.now(), pid);
    Assert.state(update == 1, String.format("failed to unlink parameter: %d", pid));
  }

  public long getMaxLastUpdateForHead() {
    final Date lu = this.jdbc().queryForObject(
        "select max(lastupdate) from parameter where archive = 0 and head = 1",
        Date.class);
    // Epoch milliseconds of the newest head row, or 0 when no non-archived head row exists.
    return (lu != null) ? lu.getTime() : 0;
  }

  public Set<Integer> getLinkOwners() {
    // A set, so an owner linked by several borrowers appears once.
    final Set<Integer> owners = new HashSet<>();
    this.jdbc().query(
        "select linked_param_id from parameter where archive = 0 and linked_param_id is not null",
        (RowCallbackHandler) rs -> owners.add(rs.getInt("linked_param_id")));
    return owners;
  }

  public boolean isLinkOwner(final int pid) {
    final Integer cnt = this.jdbc().queryForObject(
        "select count(*) from parameter where archive = 0 and linked_param_id = ?", Integer.class,
        pid);
    return (cnt != null) && (cnt > 0);
  }

  public List<Integer> getLinks(final int ownerId) {
    final List<Integer> links = new ArrayList<>();
    // Ids of the non-archived parameters whose linked_param_id points at this owner.
    this.jdbc().query(
        "select id from parameter where archive = 0 and linked_param_id = ?",
        (RowCallbackHandler) rs -> links.add(rs.getInt("id")), ownerId);
    return links;
  }

  public ParamDigestDto getParamSha1Info(final int pid) {
    final String sql =
        this.dialect.parse("select id, $name, lastupdate, digest from @parameter where id = ?");
    // Spring's queryForObject throws EmptyResultDataAccessException when no row has this id.
    return this.jdbc().queryForObject(sql, new Object[] { pid }, (rs, rowNum) -> {
      final int pid1 = rs.getInt("id");
      final String name = ParameterJdbcDao.this.dialect.getString(rs, "name");
      final Date lastupdate =
          ParameterJdbcDao.this.dialect.getTimestamp(rs, "lastupdate");
      final String digest = rs.getString("digest");
      return new ParamDigestDto(pid1, name, lastupdate, digest);
    });
  }

  public void setup(final ExternalStorageDao externalStorageDao) {
    this.externalStorageDao = externalStorageDao;
  }

  /**
   * Same column mapping as resolveExternalValues but for runtime entries, and with no
   * hasExternalStorage check first.
   */
  public void resolveExternalCells(final ParameterDto def,
      final Collection<? extends io.oblevik.runtime.engine.core.parameter.ParameterEntry> rows) {
    final int inputCnt = def.getInputLevelCount();
    final int outputCnt = def.getOutputLevelCount();
    for (int i = 0; i < outputCnt; i++) {
      final OutputLevelDto level = def.getOutputLevels().get(i);
      if (level.isExternal()) {
        this.externalStorageDao.resolveExternalLevel(rows, inputCnt + i);
      }
    }
  }

  private String[] getLevelValues(final ResultSet rs) throws SQLException {
    return new String[] { rs.getString("level1"), rs.getString("level2"),
        rs.getString("level3"), rs.getString("level4"), rs.getString("level5"),
        rs.getString("level6"), rs.getString("level7"), rs.getString("level8") };
  }

  /**
   * The SQL comes from queryBuilder; returns true only when exactly one row was updated.
   */
  public boolean markParameterAsModified(final long lastUpdate, final int pid) {
    final String sql = this.queryBuilder.updateLastUpdateAndNullifySha1JdbcStatement();
    return this.jdbc().update(sql, new Date(lastUpdate), pid) == 1;
  }

  public boolean markParameterAsModified(final int pid) {
    // Uses the current application-server time as the new lastUpdate.
    return this.markParameterAsModified(System.currentTimeMillis(), pid);
  }

  /**
   * Builds a new template on each call, with default fetch size rather than the shared template's
   * 1000.
   */
  private JdbcTemplate jdbc() {
    return new JdbcTemplate(this.dataSource);
  }

}
