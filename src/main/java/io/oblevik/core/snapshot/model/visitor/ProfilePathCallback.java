/*
 * Hooks that ProfilePathCreationVisitor calls after it creates each level's path; the enclosing
 * profile and region are passed along with the new path.
 */
package io.oblevik.core.snapshot.model.visitor;

import io.oblevik.core.snapshot.model.ProfileModel;
import io.oblevik.core.snapshot.model.RegionModel;
import io.oblevik.core.snapshot.model.RegionVersionModel;

import java.io.IOException;
import java.nio.file.Path;

public interface ProfilePathCallback {

    void onProfile(Path profilePath, ProfileModel profile) throws IOException;

    void onRegion(Path regionPath, ProfileModel profile, RegionModel region) throws IOException;

    void onVersion(Path versionPath, ProfileModel profile, RegionModel region, RegionVersionModel version) throws IOException;
}
