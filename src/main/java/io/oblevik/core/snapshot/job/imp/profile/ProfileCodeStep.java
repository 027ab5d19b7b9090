/*
 * Walks the top-level profile directory listing and imports one profile per subdirectory,
 * collecting the per-profile results into a single ProfileJobResult. Each subdirectory's name, as
 * returned by the file helper, is used as the profile code. The subdirectory itself is handed to a
 * ProfileDetailsStep through the wrapper inherited from Step, and that step carries the same
 * profile service and import configuration.
 */
package io.oblevik.core.snapshot.job.imp.profile;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.profile.ProfileImportResult;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.job.imp.result.ProfileJobResult;
import io.oblevik.runtime.helper.snapshot.SnapshotFileHelper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProfileCodeStep extends Step implements SnapshotProfileImportChainElement<ProfileJobResult> {

	/**
	 * The service and configuration are not used here directly; they are passed on unchanged to
	 * every ProfileDetailsStep this step creates.
	 */
	private final SnapshotImportProfileService profileService;
	private final ElementConfiguration configuration;

	ProfileCodeStep(SnapshotImportProfileService profileService, ElementConfiguration configuration,
			SnapshotFileHelper snapshotFileHelper) {
		super(snapshotFileHelper);
		this.profileService = profileService;
		this.configuration = configuration;
	}

	@Override
	public ProfileJobResult execute(DirectoryStream<Path> dirStream) {
		var result = new ProfileJobResult();
		for (var path : dirStream) {
			log.debug("resolving path:{}", path);
			// Plain files in the listing are ignored, so only subdirectories produce a profile
			// result.
			if (snapshotFileHelper.isDirectory(path)) {
				var code = getProfileCode(path);
				var importResult = importProfile(path, code);
				result.addImportResult(importResult);
			}
		}
		return result;
	}

	private String getProfileCode(Path profilePath) {
		return snapshotFileHelper.getDirectoryName(profilePath);
	}

	private ProfileImportResult importProfile(Path profilePath, String profileCode) {
		log.debug("importing profile:{}", profileCode);
		ProfileImportResult profileImportResult;
		try {
			// A fresh ProfileDetailsStep is built for each profile because it keeps the profile
			// code as state.
			profileImportResult = wrapper.wrap(profilePath,
					new ProfileDetailsStep(profileCode, profileService, configuration, snapshotFileHelper));
		} catch (IOException e) {
			log.error("", e);
			profileImportResult = new ProfileImportResult(GeneralImportStatus.ERROR, profileCode, e.getMessage());
		}
		log.debug("profile:{} import ended with result:{}", profileCode, profileImportResult);
		return profileImportResult;
	}

}
