/*
 * Decides where each level of the profile tree lives on disk. Each method returns a path that the
 * next level is resolved against, or, for versions, the path handed to the callback.
 */
package io.oblevik.core.snapshot.model.visitor;

import io.oblevik.core.snapshot.model.ProfileModel;
import io.oblevik.core.snapshot.model.RegionModel;
import io.oblevik.core.snapshot.model.RegionVersionModel;

import java.io.IOException;
import java.nio.file.Path;

public interface PathCreationStrategy {

    Path pathFor(Path root, ProfileModel profileModel) throws IOException;

    Path pathFor(Path root, RegionModel regionModel) throws IOException;

    /**
     * The result may be a file or a directory, depending on the implementation.
     */
    Path pathFor(Path root, RegionVersionModel regionVersionModel) throws IOException;
}
