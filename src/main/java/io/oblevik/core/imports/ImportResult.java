/*
 * Holds the outcome of importing one item: a status, collected messages and a counter, serialized
 * with Jackson. Statuses of several results can be merged into one, and a merge only escalates: OK
 * may change to any other status, and WARNING may change only to ERROR. Messages are kept as a
 * list but exposed as one string.
 */
package io.oblevik.core.imports;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
public class ImportResult {
    @JsonProperty("importStatus")
    protected GeneralImportStatus importStatus;

    protected List<String> message = new ArrayList<>();

    protected int importCounter = 1;

    public ImportResult(GeneralImportStatus importStatus) {
        this.importStatus = importStatus;
    }

    @JsonIgnore
    public boolean isOk() {
        return GeneralImportStatus.OK == importStatus;
    }

    /**
     * Folds each child status into this one in iteration order; a null collection leaves the
     * status unchanged.
     */
    public void setImportStatus(Collection<? extends ImportResult> results) {
        if (results != null) {
            results.forEach(result -> setImportStatus(result.importStatus));
        }
    }

    @JsonIgnore
    public void setImportStatus(GeneralImportStatus importStatus) {
        // Example: starting from OK, merging WARNING, then OK, then ERROR gives WARNING, keeps
        // WARNING, then gives ERROR. SKIP or PUBLISHED, once reached from OK, is never changed
        // again, and a null current status is never replaced here.
        if (this.importStatus == GeneralImportStatus.OK && importStatus != GeneralImportStatus.OK) {
            this.importStatus = importStatus;
        }
        if (this.importStatus == GeneralImportStatus.WARNING && importStatus == GeneralImportStatus.ERROR) {
            this.importStatus = importStatus;
        }
    }

    public String getMessage() {
        if (message.isEmpty()) {
            return null;
        }
        if (message.size() == 1) {
            return message.get(0);
        }
        return getMessage(System.lineSeparator());
    }

    public void setMessage(String message) {
        // isNoneEmpty rejects null and empty strings, so they are never stored.
        if (StringUtils.isNoneEmpty(message)) {
            this.message.add(message);
        }
    }

    public String getMessage(String delimiter) {
        StringJoiner joiner = new StringJoiner(delimiter);
        for (String msg : message) {
            joiner.add(msg);
        }
        return joiner.toString();
    }

    @JsonIgnore
    public int getInvalidCounter() {
        // Counts 1 for WARNING, ERROR, PUBLISHED or a null status, and 0 for OK or SKIP.
        return (importStatus != GeneralImportStatus.OK && importStatus != GeneralImportStatus.SKIP) ? 1 : 0;
    }

    public enum ImportAction {
        IMPORT,
        REMOVAL
    }
}
