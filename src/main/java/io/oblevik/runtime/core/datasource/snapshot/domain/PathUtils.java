/*
 * Static file-system helpers for snapshot directories. They create directories and files, test for
 * files, and turn dotted names and reference paths into the forms used on disk.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public final class PathUtils {

    private PathUtils() {
    }

    public static Path createPath(Path parent, Path child) throws IOException {
        // createDirectories also succeeds when the directory already exists, and returns the
        // resolved path.
        return Files.createDirectories(parent.resolve(child));
    }

    public static Path createPath(Path parent, String child) throws IOException {
        return Files.createDirectories(parent.resolve(child));
    }

    /**
     * Creates the missing parent directories and the file.
     *
     * @throws java.nio.file.FileAlreadyExistsException when the file exists (also when its name
     *                                                   differs only by case on such file systems)
     */
    public static Path createFile(Path file) throws IOException {
        Path parent = file.getParent();
        // A bare relative name such as "a.toml" has no parent, so no directories are created.
        if (parent != null) {
            Files.createDirectories(parent);
        }
        return Files.createFile(file);
    }

    public static Path createFile(Path dir, String name) throws IOException {
        return createFile(dir.resolve(name));
    }

    public static Path createFile(Path dir, Path name) throws IOException {
        return createFile(dir.resolve(name));
    }

    public static boolean hasFile(Path dir, String name) {
        // False for directories and for missing entries.
        return Files.isRegularFile(dir.resolve(name));
    }

    public static String getLastElement(Path path) {
        Path name = path.getFileName();
        // getFileName is null for a root path, so "" is returned instead.
        return name == null ? "" : name.toString();
    }

    /**
     * "a.b.c" gives the relative path "a/b/c".
     */
    public static Path nameToPath(String dottedName) {
        // split takes a regex, hence the escaped dot. Trailing empty parts are dropped, so "a.b."
        // gives "a/b", and "a" gives the single segment "a".
        String[] segments = dottedName.split("\\" + SnapshotPath.DOT.getPath());
        return Paths.get(segments[0], Arrays.copyOfRange(segments, 1, segments.length));
    }

    /**
     * Drops the trailing separator of a reference path: "/policy[P1]/risk[R2]/" gives "/policy[P1]/risk[R2]".
     */
    public static String normalizePath(String referencePath) {
        // Removes at most one separator: "a//" gives "a/". A lone "/" is kept by the length check,
        // and null is returned unchanged.
        if (referencePath != null && referencePath.length() > 1 && referencePath.endsWith(SnapshotPath.SEPARATOR.getPath())) {
            return referencePath.substring(0, referencePath.length() - 1);
        }
        return referencePath;
    }
}
