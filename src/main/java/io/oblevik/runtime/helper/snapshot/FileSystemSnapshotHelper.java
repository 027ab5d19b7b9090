/*
 * Implements the snapshot file operations with java.nio Files and Path calls, so the same checks
 * run on a default or a zip file system. The name checks compare a path's last element, with any
 * trailing slashes stripped, against the expected name.
 */
package io.oblevik.runtime.helper.snapshot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * {@link SnapshotFileHelper} over java.nio (works on the zip file system of an import).
 */
public class FileSystemSnapshotHelper implements SnapshotFileHelper {

    @Override
    public boolean isDirectory(Path path) {
        return Files.isDirectory(path);
    }

    @Override
    public boolean isDirectory(Path path, String name) {
        // Both must hold: the path is an existing directory and its last name element equals name
        // exactly, case included.
        return isDirectory(path) && name.equals(getDirectoryName(path));
    }

    @Override
    public boolean isFile(Path path, String name) {
        return Files.isRegularFile(path) && name.equals(getDirectoryName(path));
    }

    @Override
    public String getDirectoryName(Path path) {
        // A root path has no file name and yields an empty name; a zip entry such as "data/"
        // yields "data".
        Path name = path.getFileName();
        // zip directory paths may keep their trailing '/'
        return name == null ? "" : name.toString().replaceAll("/+$", "");
    }

    @Override
    public byte[] readAllBytes(Path path) throws IOException {
        return Files.readAllBytes(path);
    }

    @Override
    public String getParent(Path path) {
        Path parent = path.getParent();
        // A path without a parent gives an empty string rather than null.
        return parent == null ? "" : parent.toString();
    }
}
