/*
 * Implements all three hooks as methods that do nothing, so subclasses override only the levels
 * they write. Used directly, it leaves every created path untouched.
 */
package io.oblevik.core.snapshot.model.visitor;

import io.oblevik.core.snapshot.model.ProfileModel;
import io.oblevik.core.snapshot.model.RegionModel;
import io.oblevik.core.snapshot.model.RegionVersionModel;

import java.io.IOException;
import java.nio.file.Path;

public class ProfilePathCallbackAdapter implements ProfilePathCallback {

    @Override
    public void onProfile(Path profilePath, ProfileModel profile) throws IOException {
    }

    @Override
    public void onRegion(Path regionPath, ProfileModel profile, RegionModel region) throws IOException {
    }

    @Override
    public void onVersion(Path versionPath, ProfileModel profile, RegionModel region, RegionVersionModel version) throws IOException {
    }
}
