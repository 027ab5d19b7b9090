/*
 * Contract for deleting the elements in a search result under the current profile.
 */
package io.oblevik.core.snapshot.job.imp.postimport;

@FunctionalInterface
interface SnapshotCleaner {
    void deleteElements(SnapshotSearchResult searchResult, String currentProfileCode);
}
