/*
 * Lays out the full snapshot tree on disk. A profile gets a directory named by its display name
 * under the root. A region gets a directory under the profile's REGIONS subpath. A version becomes
 * a "<name>.ver" file inside the region's VERSIONS directory, not a directory of its own.
 * Files.createDirectories accepts directories that already exist, so repeated runs reuse them.
 */
package io.oblevik.core.snapshot.model.visitor;

import io.oblevik.core.snapshot.model.ProfileModel;
import io.oblevik.core.snapshot.model.RegionModel;
import io.oblevik.core.snapshot.model.RegionVersionModel;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FullProfilePathCreationStrategy implements PathCreationStrategy {

    private static final String VERSION_FILE_TEMPLATE = "%s.ver";

    @Override
    public Path pathFor(Path root, ProfileModel profileModel) throws IOException {
        return Files.createDirectories(root.resolve(profileModel.getDisplayName()));
    }

    @Override
    public Path pathFor(Path root, RegionModel regionModel) throws IOException {
        return Files.createDirectories(
                root.resolve(SnapshotPath.REGIONS.getPath())
                        .resolve(regionModel.getDisplayName())
        );
    }

    @Override
    public Path pathFor(Path root, RegionVersionModel regionVersionModel) throws IOException {
        // For example, a version displayed as "v2" becomes the file "v2.ver".
        Path versionFilePath = Paths.get(String.format(VERSION_FILE_TEMPLATE, regionVersionModel.getDisplayName()));
        // The VERSIONS directory is created first, so the version file always has a parent
        // directory when createFile runs.
        Path versionPath = Files.createDirectories(root.resolve(SnapshotPath.VERSIONS.getPath()));
        return PathUtils.createFile(versionPath, versionFilePath);
    }
}
