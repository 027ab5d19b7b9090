/*
 * Contract for finding where elements chosen for removal are still used, limited by the import
 * configuration and the current profile.
 */
package io.oblevik.core.snapshot.job.imp.postimport;

import io.oblevik.core.mp.api.dto.Parameterisable;

import java.util.List;
import java.util.concurrent.ExecutionException;

@FunctionalInterface
interface SnapshotGlobalSearcher {
    /**
     * Both checked exceptions come from waiting on an asynchronous search.
     */
    SnapshotSearchResult searchUsagesOf(List<Parameterisable> elementsForRemoval, SnapshotImportConfigurationReader reader, String currentProfileCode) throws ExecutionException, InterruptedException;
}
