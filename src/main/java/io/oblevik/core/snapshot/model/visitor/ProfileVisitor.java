/*
 * Visits the three levels of a profile tree. ProfilePathCreationVisitor expects the profile first,
 * then each region followed by its versions.
 */
package io.oblevik.core.snapshot.model.visitor;

import io.oblevik.core.snapshot.model.ProfileModel;
import io.oblevik.core.snapshot.model.RegionModel;
import io.oblevik.core.snapshot.model.RegionVersionModel;

import java.io.IOException;

public interface ProfileVisitor {

    void visitProfile(ProfileModel profile) throws IOException;

    void visitRegion(RegionModel region) throws IOException;

    void visitRegionVersion(RegionVersionModel version) throws IOException;
}
