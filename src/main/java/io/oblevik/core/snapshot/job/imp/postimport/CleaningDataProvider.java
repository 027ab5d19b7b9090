package io.oblevik.core.snapshot.job.imp.postimport;

import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.snapshot.configuration.imp.ImportConfiguration;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;

import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * Abstraction on element which will be cleaned after import. Project can provide it's implementation which will be
 * used during all import processes executed for it
 */
@FunctionalInterface
public interface CleaningDataProvider {

    /**
     * Returns elements which will be cleaned after import - unless it will be breaking some dependency which is using
     * it
     *
     * @param importConfiguration project import configuration used during import
     * @param snapshotImportResult result object from current snapshot import in which cleaner can store information
     *                             about deleted elements
     * @return List of elements which are candidates for removing
     */
    List<Parameterisable> findElementsForRemoval(@NotNull final ImportConfiguration importConfiguration,
                                                 final @NotNull SnapshotImportResult snapshotImportResult);

}
