/*
 * Imports one tag from a snapshot file path with the given access-control flag and element
 * configuration, and may fail with an IOException while reading.
 */
package io.oblevik.core.snapshot.job.imp.tag;

import io.oblevik.core.imports.tag.TagImportResult;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;

import java.io.IOException;
import java.nio.file.Path;

@FunctionalInterface
public interface SnapshotImportTagService {

    TagImportResult importTag(Path path, boolean accessControl, ElementConfiguration configuration) throws IOException;
}
