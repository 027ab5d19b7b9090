package io.oblevik.core.snapshot.job.imp.profile;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;

/**
 * One step of the profile import: handles the entries of one directory.
 */
public interface SnapshotProfileImportChainElement<T> {

    T execute(DirectoryStream<Path> dirStream);
}
