/*
 * Entry points that import a profile or its configuration by profile code, with a flag saying
 * whether an existing one may be overwritten.
 */
package io.oblevik.core.imports.profile;

import io.oblevik.core.snapshot.model.ProfileConfigurationModel;

public interface ProfileImportFacade {

    ProfileImportResult importProfile(String profileCode, boolean overrideIfExists);

    ProfileImportResult importProfile(String profileCode, String description, boolean overrideIfExists);

    ProfileConfigurationImportResult importProfileConfiguration(String profileCode, ProfileConfigurationModel configModel, boolean overrideIfExists);

}
