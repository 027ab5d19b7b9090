/*
 * Callback with start and finish hooks around importing one snapshot element.
 */
package io.oblevik.core.imports;

import io.oblevik.core.snapshot.SnapshotElement;

public interface SnapshotProgressListener {
    void onStartElementImport(SnapshotElement element);
    void onFinishElementImport(SnapshotElement element);
}
