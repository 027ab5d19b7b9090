/*
 * Base for the profile import steps: it holds the snapshot file helper and a wrapper that runs a
 * step over a directory listing.
 */
package io.oblevik.core.snapshot.job.imp.profile;

import io.oblevik.runtime.helper.snapshot.SnapshotFileHelper;

/**
 * Base of the profile import steps.
 */
public abstract class Step {

    protected final SnapshotFileHelper snapshotFileHelper;
    protected StepExecutionWrapper wrapper = new StepExecutionWrapper();

    protected Step(SnapshotFileHelper snapshotFileHelper) {
        this.snapshotFileHelper = snapshotFileHelper;
    }
}
