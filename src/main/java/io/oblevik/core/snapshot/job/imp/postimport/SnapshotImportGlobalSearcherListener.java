package io.oblevik.core.snapshot.job.imp.postimport;

import io.oblevik.core.mp.search.global.GlobalSearchListener;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every found entry in arrival order. The end, global error and limit callbacks are no-ops; a
 * category search error makes getFoundEntries throw so incomplete results are not used.
 */
public class SnapshotImportGlobalSearcherListener implements GlobalSearchListener {

    /**
     * Plain ArrayList without synchronization. The caller reads it only after waiting for the
     * search future.
     */
    private final List<GlobalSearchEntry> foundEntries = new ArrayList<>();

    private volatile String categorySearchErrorMessage;

    public List<GlobalSearchEntry> getFoundEntries() {
        if (categorySearchErrorMessage != null) {
            throw new IllegalStateException("Category search failed: " + categorySearchErrorMessage);
        }
        return foundEntries;
    }

    @Override
    public void entryFound(GlobalSearchEntry entry) {
        foundEntries.add(entry);
    }

    @Override
    public void categorySearchEnded(int globalSearchJobId, GlobalSearchCategory category, int entriesFound) {
        // do nothing
    }

    @Override
    public void globalSearchEnded(int globalSearchJobId) {
        // do nothing
    }

    @Override
    public void globalSearchError(String errorMessage) {
        // do nothing
    }

    @Override
    public void categorySearchError(int globalSearchJobId, GlobalSearchCategory category, String errorMessage) {
        categorySearchErrorMessage = category + ": " + errorMessage;
    }

    @Override
    public void categorySearchReachedLimit(int globalSearchJobId, GlobalSearchCategory category, int limit) {
        // do nothing
    }
}
