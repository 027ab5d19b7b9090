package io.oblevik.core.snapshot.job.imp.postimport;

import io.oblevik.core.mp.search.global.GlobalSearchListener;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Keeps every found entry in arrival order. The end, error and limit callbacks are no-ops, so only
 * entries reach the caller.
 */
public class SnapshotImportGlobalSearcherListener implements GlobalSearchListener {

    /**
     * Plain ArrayList without synchronization. The caller reads it only after waiting for the
     * search future.
     */
    @Getter
    private final List<GlobalSearchEntry> foundEntries = new ArrayList<>();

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
        // do nothing
    }

    @Override
    public void categorySearchReachedLimit(int globalSearchJobId, GlobalSearchCategory category, int limit) {
        // do nothing
    }
}
