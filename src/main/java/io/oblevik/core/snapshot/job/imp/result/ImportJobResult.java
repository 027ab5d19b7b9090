package io.oblevik.core.snapshot.job.imp.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.model.UnpublishedChange;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * Outcome of importing one snapshot element. Without an explicit status the job status is the
 * worst status of its results (ERROR, WARNING, PUBLISHED, OK, SKIP); an explicit status (the
 * constructor, setError, calculateOverallJobStatus) is combined with the results the same way.
 * Serialized to the import history with the keys jobStatus, message and results.
 */
@EqualsAndHashCode
@ToString
public abstract class ImportJobResult<T extends ImportResult> {

    private static final List<GeneralImportStatus> WORST_FIRST = List.of(GeneralImportStatus.ERROR,
            GeneralImportStatus.WARNING, GeneralImportStatus.PUBLISHED, GeneralImportStatus.OK, GeneralImportStatus.SKIP);

    private final SnapshotElement element;
    private GeneralImportStatus jobStatus;
    private String message;
    protected int importCounter;

    protected ImportJobResult(SnapshotElement element) {
        this(element, null, null);
    }

    protected ImportJobResult(SnapshotElement element, GeneralImportStatus jobStatus, String message) {
        this.element = element;
        this.jobStatus = jobStatus;
        this.message = message;
    }

    public SnapshotElement getElement() {
        return element;
    }

    /**
     * The explicit status combined with the results; SKIP when there is neither.
     */
    public GeneralImportStatus getJobStatus() {
        GeneralImportStatus derived = worst(jobStatus, statusOfResults());
        return derived == null ? GeneralImportStatus.SKIP : derived;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The job failed as a whole.
     */
    public void setError(String message) {
        this.jobStatus = GeneralImportStatus.ERROR;
        this.message = message;
    }

    public int getImportCounter() {
        return importCounter;
    }

    @JsonIgnore
    public int getInvalidCounter() {
        return (int) getResults().stream().filter(result -> !isValid(result.getImportStatus())).count();
    }

    public abstract OptionalInt getSkippedCounter();

    public abstract OptionalInt getDeletedCounter();

    public abstract Collection<T> getResults();

    public abstract void addImportResult(T importResult);

    public void addImportResults(Collection<? extends T> importResults) {
        importResults.forEach(this::addImportResult);
    }

    /**
     * Fixes the status from the results added so far (used after reading the history back).
     */
    public void calculateOverallJobStatus() {
        jobStatus = getJobStatus();
    }

    /**
     * Recomputes the status after results were added later (e.g. removals of elements not in the snapshot).
     */
    public void recalculateOverallJobStatus() {
        jobStatus = worst(jobStatus, statusOfResults());
    }

    protected Collection<ImportResult> getResultsForStatusCalculation() {
        return Collections.unmodifiableCollection(getResults());
    }

    public Collection<UnpublishedChange> getUnpublishedChanges() {
        return Collections.emptyList();
    }

    /**
     * One log line: element, status, counters and message.
     */
    public String print() {
        return element + ": status=" + getJobStatus()
                + ", imported=" + getImportCounter()
                + ", invalid=" + getInvalidCounter()
                + ", skipped=" + format(getSkippedCounter())
                + ", deleted=" + format(getDeletedCounter())
                + (message == null ? "" : ", message=" + message);
    }

    private GeneralImportStatus statusOfResults() {
        GeneralImportStatus result = null;
        for (ImportResult importResult : getResultsForStatusCalculation()) {
            if (importResult != null) {
                result = worst(result, importResult.getImportStatus());
            }
        }
        return result;
    }

    private static boolean isValid(GeneralImportStatus status) {
        return status == GeneralImportStatus.OK || status == GeneralImportStatus.SKIP;
    }

    private static GeneralImportStatus worst(GeneralImportStatus first, GeneralImportStatus second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return WORST_FIRST.indexOf(first) <= WORST_FIRST.indexOf(second) ? first : second;
    }

    private static String format(OptionalInt counter) {
        return counter.isPresent() ? String.valueOf(counter.getAsInt()) : "-";
    }

    protected static boolean isSkipped(ImportResult result) {
        return Objects.equals(result.getImportStatus(), GeneralImportStatus.SKIP);
    }
}
