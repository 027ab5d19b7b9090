/*
 * Collects the per-element job results of one snapshot import and keeps an overall status.
 * addResult stores each result by element and folds its status into the current one, keeping the
 * worse of the two. recalculateStatusAfterCleaningElements and recalculateStatusAfterPublishing
 * recompute the status from the stored job statuses and overwrite the folded value.
 * isAllowedToBeProcessedFurther then reads that status to decide whether work continues.
 */
package io.oblevik.core.snapshot.imp;

import static io.oblevik.core.imports.GeneralImportStatus.ERROR;
import static io.oblevik.core.imports.GeneralImportStatus.OK;
import static io.oblevik.core.imports.GeneralImportStatus.PUBLISHED;
import static io.oblevik.core.imports.GeneralImportStatus.SKIP;
import static io.oblevik.core.imports.GeneralImportStatus.WARNING;

import io.oblevik.common.utils.compare.Comparer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@NoArgsConstructor
@Data
@Slf4j
public class SnapshotImportResult {

  /**
   * Orders statuses from worst to best, ERROR, WARNING, OK, SKIP, so min picks the worse one: OK
   * against WARNING gives WARNING.
   */
  private static final Comparer<GeneralImportStatus> statusComparerFromWorstToBest =
    new Comparer<>(ERROR, WARNING, OK, SKIP);

  /**
   * One result per element; a second result for the same element replaces the stored one, but the
   * status already folded from the first stays in importStatus.
   */
  private Map<SnapshotElement, ImportJobResult<? extends ImportResult>> jobResults = new EnumMap<>(SnapshotElement.class);

  @Setter private GeneralImportStatus importStatus;
  @Setter private String message;
  /**
   * The getter is private, so the flag can be set from outside but is read only inside this class.
   */
  @Setter @Getter(AccessLevel.PRIVATE) private boolean wasAutocommitEnabled;
  /**
   * Left out of equals and hashCode, so two results that differ only in history id compare equal.
   */
  @Setter @EqualsAndHashCode.Exclude private int importHistoryId;

  public SnapshotImportResult(GeneralImportStatus importStatus) {
    this.importStatus = importStatus;
  }

  public void addResult(ImportJobResult<? extends ImportResult> jobResult) {
    jobResults.put(jobResult.getElement(), jobResult);
    setProperImportStatus(jobResult.getJobStatus());
  }

  /*
   * remember, the worst is error, then warning, then ok and the least worse is skip
   */
  private void setProperImportStatus(GeneralImportStatus newImportStatus) {
    log.debug("import status before:{}", importStatus);
    // A missing status starts as SKIP, the best rank, so the first result decides it: null
    // followed by ERROR gives ERROR.
    if(importStatus == null) {
      importStatus = SKIP;
    }

    importStatus = statusComparerFromWorstToBest.min(importStatus, newImportStatus);

    log.debug("calculated import status:{}", importStatus);
  }

  public Collection<ImportJobResult<? extends ImportResult>> getJobResultsCollection() {
    return jobResults.values();
  }

  /**
   * Ignores the previous status: any ERROR result wins, then any WARNING, and otherwise the status
   * is OK, including when there are no results.
   */
  public void recalculateStatusAfterCleaningElements() {
    log.debug("status before cleaning:{}", importStatus);
    if(wasAnyResultWithStatus(ERROR)) {
      importStatus = ERROR;
    } else if(wasAnyResultWithStatus(WARNING)){
      importStatus = WARNING;
    } else {
      importStatus = OK;
    }
    log.debug("recalculated status after cleaning:{}", importStatus);
  }

  // with autocommit, any published element makes the status published, otherwise any error makes it error
  public void recalculateStatusAfterPublishing() {
    log.debug("status before publishing:{}", importStatus);
    // Without autocommit, or with autocommit but no PUBLISHED or ERROR result, the status is left
    // as it was.
    if(wasAutocommitEnabled) {
      if(wasAnyResultWithStatus(PUBLISHED)) {
        importStatus = PUBLISHED;
      } else if(wasAnyResultWithStatus(ERROR)) {
        importStatus = ERROR;
      }
    }
    log.debug("recalculated status after publishing:{}", importStatus);
  }

  /**
   * The cast is unchecked, so asking for the wrong T only fails with ClassCastException where the
   * caller uses the value.
   */
  @SuppressWarnings("unchecked")
  public <T extends ImportJobResult<? extends ImportResult>> Optional<T> findJobResult(SnapshotElement element) {
    return Optional.ofNullable((T) jobResults.get(element));
  }

  private boolean wasAnyResultWithStatus(GeneralImportStatus status) {
    return jobResults.values()
      .stream()
      .anyMatch(x -> x.getJobStatus() == status);
  }

  /**
   * Only OK and SKIP pass; WARNING, ERROR, PUBLISHED and a null status stop further processing.
   */
  public boolean isAllowedToBeProcessedFurther() {
    return importStatus == OK || importStatus == SKIP;
  }

  /**
   * Forces ERROR without looking at job results and returns this, so it can end a chained call.
   */
  public SnapshotImportResult withErrorMessage(String errorMessage) {
    setImportStatus(ERROR);
    this.message = errorMessage;

    return this;
  }

  /**
   * Leaves out wasAutocommitEnabled and importHistoryId, unlike the Lombok-generated equals, which
   * still compares the autocommit flag.
   */
  @Override
  public String toString() {
    return "SnapshotImportResult{jobResults=" + jobResults + ", importStatus=" + importStatus + ", message='"
      + message + "'}";
  }
}
