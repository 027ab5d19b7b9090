package io.oblevik.core.snapshot.job.imp.postimport;

import io.oblevik.core.snapshot.imp.SnapshotImportResult;

/**
 * Abstraction which enrich import result object {@link SnapshotImportResult} with new informations
 *
 * @param <T> Object which hold information about new data
 */
@FunctionalInterface
public interface ResultEnricher<T> {

    /**
     * Add information from {@code elementsToEnrichWith} into {@link SnapshotImportResult}
     *
     * @param snapshotImportResult result object from current snapshot import in which cleaner can store information
     *                             about deleted elements
     * @param elementsToEnrichWith object which hold information needed to append
     */
    void enrichResult(final SnapshotImportResult snapshotImportResult, final T elementsToEnrichWith);

}
