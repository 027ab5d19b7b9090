/*
 * Collects what one synchronisation of a cache did as three separate lists, created, updated and
 * deleted, filled through the add methods and read through the generated getters.
 */
package io.oblevik.runtime.sync;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Items created, updated and deleted by one synchronisation of a cache.
 */
@Getter
public class SyncResult<T> {

    private final List<T> created = new ArrayList<>();
    private final List<T> updated = new ArrayList<>();
    private final List<T> deleted = new ArrayList<>();

    public void addCreated(T item) {
        created.add(item);
    }

    public void addUpdated(T item) {
        updated.add(item);
    }

    public void addDeleted(T item) {
        deleted.add(item);
    }

    /**
     * True when at least one list holds an item, so a pass that only deleted still counts as a
     * change.
     */
    public boolean hasAnyChanges() {
        return !created.isEmpty() || !updated.isEmpty() || !deleted.isEmpty();
    }

    @Override
    public String toString() {
        return "SyncResult[created=" + created.size() + ", updated=" + updated.size() + ", deleted=" + deleted.size() + "]";
    }
}
