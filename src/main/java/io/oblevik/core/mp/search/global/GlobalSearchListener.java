/*
 * Callbacks for one global search: single entries as they arrive, per-category end, error and
 * limit events, an overall end, and an overall error.
 */
package io.oblevik.core.mp.search.global;

import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;

/**
 * Receiver of the events of one global search, dispatched by GlobalSearchConsumer.
 */
public interface GlobalSearchListener {

    void entryFound(GlobalSearchEntry entry);

    void categorySearchEnded(int globalSearchJobId, GlobalSearchCategory category, int entriesFound);

    void globalSearchEnded(int globalSearchJobId);

    /**
     * Unlike the category-level callbacks, this one carries no job id or category.
     */
    void globalSearchError(String errorMessage);

    void categorySearchError(int globalSearchJobId, GlobalSearchCategory category, String errorMessage);

    void categorySearchReachedLimit(int globalSearchJobId, GlobalSearchCategory category, int limit);
}
