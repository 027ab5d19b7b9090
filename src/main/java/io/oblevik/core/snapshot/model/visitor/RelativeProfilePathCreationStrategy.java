/*
 * Uses the same profile and region directories as the full strategy. Each version, however,
 * becomes a directory named exactly by its display name, placed directly under the region
 * directory with no VERSIONS segment and no extension.
 */
package io.oblevik.core.snapshot.model.visitor;

import io.oblevik.core.snapshot.model.ProfileModel;
import io.oblevik.core.snapshot.model.RegionModel;
import io.oblevik.core.snapshot.model.RegionVersionModel;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class RelativeProfilePathCreationStrategy implements PathCreationStrategy {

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
        // For example, version "v2" becomes the directory "<region>/v2"; an existing directory is
        // returned as it is.
        return Files.createDirectories(root.resolve(regionVersionModel.getDisplayName()));
    }
}
