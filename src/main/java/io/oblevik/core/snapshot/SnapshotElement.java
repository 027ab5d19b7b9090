/*
 * Names each kind of snapshot content and maps it to the relative directory it lives under. Each
 * directory is built by appending a fixed folder name to the marker path from SnapshotPath.
 */
package io.oblevik.core.snapshot;

import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum SnapshotElement {

    /**
     * CONTEXT uses the no-argument constructor, so its root directory is the empty path rather
     * than a marker-prefixed folder.
     */
    CONTEXT,
    DOMAIN(SnapshotPath.OBLEVIK_DIR_MARKER.getPath() + "domains"),
    FUNCTION(SnapshotPath.OBLEVIK_DIR_MARKER.getPath() + "functions"),
    FLOW(SnapshotPath.OBLEVIK_DIR_MARKER.getPath() + "flows"),
    PARAM(SnapshotPath.OBLEVIK_DIR_MARKER.getPath() + "params"),
    PROFILE(SnapshotPath.OBLEVIK_DIR_MARKER.getPath() + "profiles"),
    TAG(SnapshotPath.OBLEVIK_DIR_MARKER.getPath() + "tags"),
    TEST(SnapshotPath.OBLEVIK_DIR_MARKER.getPath() + "tests"),
    TEST_PACKAGE(SnapshotPath.OBLEVIK_DIR_MARKER.getPath() + "testPackages");

    private Path rootDirectory;

    SnapshotElement(String directory) {
        rootDirectory = Paths.get(directory);
    }

    SnapshotElement() {
        this.rootDirectory = Paths.get("");
    }

    /**
     * Lists every constant except CONTEXT, in declaration order; a new array is built on each
     * call, so a caller that changes its copy cannot affect another caller.
     */
    public static SnapshotElement[] getImportRootElements() {
        return new SnapshotElement[]{DOMAIN, FUNCTION, FLOW, PARAM, PROFILE, TAG, TEST, TEST_PACKAGE};
    }

    public Path getRootDirectory() {
        return rootDirectory;
    }
}
