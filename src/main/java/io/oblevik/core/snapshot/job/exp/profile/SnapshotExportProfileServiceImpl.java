/*
 * Loads the full profile models that match the element configuration. It then walks each model
 * with one visitor, which creates the profile structure below the PROFILE root, and returns that
 * root. All lookups run in one read-only transaction. I/O failures are logged and rethrown as
 * ExportSnapshotException.
 */
package io.oblevik.core.snapshot.job.exp.profile;

import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.exp.ExportSnapshotException;
import io.oblevik.core.snapshot.model.ProfileModel;
import io.oblevik.core.snapshot.model.visitor.FullProfilePathCallback;
import io.oblevik.core.snapshot.model.visitor.FullProfilePathCreationStrategy;
import io.oblevik.core.snapshot.model.visitor.ProfilePathCreationVisitor;
import io.oblevik.core.snapshot.model.visitor.ProfileVisitor;
import io.oblevik.runtime.core.datasource.snapshot.domain.PathUtils;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

/**
 * Writes the profiles with their context, configuration, regions, versions and schedules.
 */
@Slf4j
@Service
public class SnapshotExportProfileServiceImpl implements SnapshotExportProfileService {

    private final SnapshotProfileModelService profileModelService;

    public SnapshotExportProfileServiceImpl(SnapshotProfileModelService profileModelService) {
        this.profileModelService = profileModelService;
    }

    @Override
    @Transactional(readOnly = true)
    public Path process(Path rootPath, ElementConfiguration elementConfiguration) {
        // true asks for the full model, with descriptions, profile configuration, schedules and
        // context definition.
        Set<ProfileModel> profiles = profileModelService.getSnapshotProfileModel(true, elementConfiguration);
        // Returning here means this call creates no PROFILE directory.
        if (profiles.isEmpty()) {
            return null;
        }
        try {
            Path profilesPath = PathUtils.createPath(rootPath, SnapshotElement.PROFILE.getRootDirectory());
            // One visitor serves all profiles, so every profile is written below profilesPath with
            // the same path strategy and callback.
            ProfileVisitor visitor = new ProfilePathCreationVisitor(profilesPath, new FullProfilePathCreationStrategy(),
                    new FullProfilePathCallback());
            for (ProfileModel profile : profiles) {
                profile.accept(visitor);
            }
            return profilesPath;
        } catch (IOException e) {
            // Logged before rethrowing, so the cause also appears in the log.
            log.error("Error exporting profile snapshot", e);
            throw new ExportSnapshotException("Error exporting profile snapshot", e);
        }
    }
}
