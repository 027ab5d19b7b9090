package io.oblevik.core.snapshot;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;

/**
 * Snapshot archives through the zip file system provider.
 */
final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Creates a new, empty archive; the caller closes the returned file system.
     */
    static FileSystem createZipFileSystem(Path zip) throws IOException {
        return FileSystems.newFileSystem(zip, Map.of("create", "true"));
    }

    /**
     * Opens an existing archive.
     */
    static FileSystem getZipFileSystem(Path zip) throws IOException {
        return FileSystems.newFileSystem(zip, Map.of());
    }

    /**
     * Adds a file or a whole directory tree; entry names are relative to the parent of source, so
     * "work/@params" becomes "@params/..." and a file lands at the archive root. Existing entries
     * are replaced.
     */
    static void createOrUpdate(Path zip, Path source) throws IOException {
        Path base = source.toAbsolutePath().getParent();
        try (FileSystem zipFs = getZipFileSystem(zip)) {
            Files.walkFileTree(source, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Files.createDirectories(target(zipFs, base, dir));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.copy(file, target(zipFs, base, file), StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    private static Path target(FileSystem zipFs, Path base, Path path) {
        Path relative = base.relativize(path.toAbsolutePath());
        Path target = zipFs.getPath("/");
        for (Path segment : relative) {
            target = target.resolve(segment.toString());
        }
        return target;
    }
}
