package io.oblevik.core.domain;

import io.oblevik.runtime.model.TreeDomain;

/**
 * Cache entry of one domain tree: the tree (null when nothing could be built), the time it was
 * loaded and the time of the last cache hit, both in milliseconds of the system clock.
 */
public class TreeValue {

    final TreeDomain tree;
    final long loadedAt;
    volatile long lastAccessAt;

    public TreeValue(TreeDomain tree) {
        this.tree = tree;
        this.loadedAt = System.currentTimeMillis();
        this.lastAccessAt = loadedAt;
    }

    @Override
    public String toString() {
        return "TreeValue[tree=" + (tree != null ? "loaded" : "none") + ", loadedAt=" + loadedAt
                + ", lastAccessAt=" + lastAccessAt + "]";
    }
}
