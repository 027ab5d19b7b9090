/*
 * Turns a profile traversal into paths on disk. Each visit asks the strategy for the path of its
 * level, resolved against the path stored by the level above, and then passes that path to the
 * callback. This depends on call order: visitProfile must come before its regions, and visitRegion
 * before that region's versions.
 */
package io.oblevik.core.snapshot.model.visitor;

import com.google.common.base.Preconditions;

import io.oblevik.core.snapshot.model.ProfileModel;
import io.oblevik.core.snapshot.model.RegionModel;
import io.oblevik.core.snapshot.model.RegionVersionModel;

import java.io.IOException;
import java.nio.file.Path;

public class ProfilePathCreationVisitor implements ProfileVisitor {

    private final Path rootPath;
    private final PathCreationStrategy pathCreationStrategy;
    private final ProfilePathCallback profilePathCallback;
    /**
     * Saved between calls so that later visits can resolve against them; each new profile or
     * region replaces the previous one.
     */
    private Path profilePath;
    private Path regionPath;
    private ProfileModel currentProfile;
    private RegionModel currentRegion;

    public ProfilePathCreationVisitor(Path rootPath,
                                      PathCreationStrategy pathCreationStrategy,
                                      ProfilePathCallback profilePathCallback) {
        Preconditions.checkNotNull(rootPath);
        Preconditions.checkNotNull(pathCreationStrategy);
        Preconditions.checkNotNull(profilePathCallback);

        this.rootPath = rootPath;
        this.pathCreationStrategy = pathCreationStrategy;
        this.profilePathCallback = profilePathCallback;
    }

    @Override
    public void visitProfile(ProfileModel profileModel) throws IOException {
        currentProfile = profileModel;
        profilePath = pathCreationStrategy.pathFor(rootPath, profileModel);
        profilePathCallback.onProfile(profilePath, profileModel);
    }

    @Override
    public void visitRegion(RegionModel regionModel) throws IOException {
        currentRegion = regionModel;
        // Before any visitProfile call, profilePath is still null at this point.
        regionPath = pathCreationStrategy.pathFor(profilePath, regionModel);
        profilePathCallback.onRegion(regionPath, currentProfile, regionModel);
    }

    @Override
    public void visitRegionVersion(RegionVersionModel regionVersionModel) throws IOException {
        // Version paths are not stored, because nothing is nested below a version.
        Path versionPath = pathCreationStrategy.pathFor(regionPath, regionVersionModel);
        profilePathCallback.onVersion(versionPath, currentProfile, currentRegion, regionVersionModel);
    }
}
