/*
 * Holds the options for one import run. The profile code and the delete-unused flag are fixed at
 * construction, while the other modes can change afterwards. The constructors set them, and
 * setters that return the same instance allow fluent chaining. The progress listener is created
 * lazily, so readers always receive one.
 */
package io.oblevik.core.imports.domain;

import io.oblevik.core.imports.FakeProgressListener;
import io.oblevik.core.imports.ProgressListener;

import java.util.StringJoiner;

import lombok.Getter;

public class ImportConfiguration {

    @Getter
    private final String profileCode;

    @Getter
    private final boolean deleteUnused;

    /**
     * Defaults to true; only the four-argument constructor can turn it off.
     */
    @Getter
    private boolean deleteRoot = true;

    @Getter
    private boolean onlyDefinition;

    @Getter
    private boolean multipleVersionsImport;

    @Getter
    private boolean snapshotImport;

    @Getter
    private boolean simpleXml;

    private ProgressListener progressListener;

    public ImportConfiguration(boolean deleteUnused, String profileCode) {
        this.deleteUnused = deleteUnused;
        this.profileCode = profileCode;
    }

    /**
     * Chains to the two-argument constructor so the final fields are assigned in one place before
     * the optional flag is set.
     */
    public ImportConfiguration(boolean deleteUnused, boolean onlyDefinition, String profileCode) {
        this(deleteUnused, profileCode);
        this.onlyDefinition = onlyDefinition;
    }

    /**
     * Same chaining as above; this is the only path that can set deleteRoot to false.
     */
    public ImportConfiguration(boolean deleteUnused, boolean onlyDefinition, boolean deleteRoot, String profileCode) {
        this(deleteUnused, profileCode);
        this.onlyDefinition = onlyDefinition;
        this.deleteRoot = deleteRoot;
    }

    public ImportConfiguration withProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public ImportConfiguration setSnapshotImport(boolean snapshotImport) {
        this.snapshotImport = snapshotImport;
        return this;
    }

    public ImportConfiguration setSimpleXml(boolean simpleXml) {
        this.simpleXml = simpleXml;
        return this;
    }

    /**
     * Never returns null: when no listener was set, a FakeProgressListener is created and stored,
     * so later calls return that same instance.
     */
    public ProgressListener getProgressListener() {
        if (progressListener == null) {
            progressListener = new FakeProgressListener();
        }
        return progressListener;
    }

    public ImportConfiguration withMultipleVersionsImport() {
        this.multipleVersionsImport = true;
        return this;
    }

    @Override
    public String toString() {
        // Reads the listener field directly rather than through getProgressListener, so it prints
        // null until a listener is set or created; validateBeforeImport is fixed text, not a
        // field.
        return new StringJoiner(", ", ImportConfiguration.class.getSimpleName() + "[", "]")
            .add("validateBeforeImport=true")
            .add("deleteUnused=" + deleteUnused)
            .add("onlyDefinition=" + onlyDefinition)
            .add("multipleVersionsImport=" + multipleVersionsImport)
            .add("progressListener=" + progressListener)
            .add("snapshotImport=" + snapshotImport)
            .add("profileCode='" + profileCode + "'")
            .toString();
    }
}
