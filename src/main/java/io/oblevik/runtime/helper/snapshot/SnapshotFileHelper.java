package io.oblevik.runtime.helper.snapshot;

import java.io.IOException;
import java.nio.file.Path;

/**
 * File operations of the snapshot import, so that the import steps can be tested without a zip.
 */
public interface SnapshotFileHelper {

    boolean isDirectory(Path path);

    boolean isDirectory(Path path, String name);

    boolean isFile(Path path, String name);

    String getDirectoryName(Path path);

    byte[] readAllBytes(Path path) throws IOException;

    String getParent(Path path);
}
