/*
 * Top-level job for importing profiles from a snapshot's job directory. It builds an import
 * configuration that allows overriding and runs a ProfileCodeStep over the root directory through
 * a StepExecutionWrapper. A failure of the whole run is turned into an ERROR job result.
 * Afterwards, if every profile was skipped and each one's context import was skipped too, the
 * result is rebuilt through the ProfileJobResult copy constructor with a null second argument.
 */
package io.oblevik.core.snapshot.job.imp.profile;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.profile.ContextImportResult;
import io.oblevik.core.imports.profile.ProfileImportResult;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.CanOverrideImportConfigurationItem;
import io.oblevik.core.snapshot.job.imp.ImportJob;
import io.oblevik.core.snapshot.job.imp.result.ProfileJobResult;
import io.oblevik.runtime.helper.snapshot.FileSystemSnapshotHelper;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.security.core.context.SecurityContext;

public class ProfileImportJob extends ImportJob {

	private SnapshotImportProfileService profileService;
	/**
	 * Created in the constructor but replaceable through setWrapper; the replacement only affects
	 * later calls to importElements.
	 */
	private StepExecutionWrapper wrapper;

	public ProfileImportJob(SnapshotImportProfileService profileService, Path rootJobDirectoryPath,
			SecurityContext securityContext) {
		super(rootJobDirectoryPath, securityContext);
		this.profileService = profileService;
		this.wrapper = new StepExecutionWrapper();
	}

	@Override
	public SnapshotElement getJobName() {
		return SnapshotElement.PROFILE;
	}

	@Override
	public ProfileJobResult importElements() {
		// A new configuration is built on every run; the single override item is set to true, and
		// it reaches every profile and its nested steps.
		var configuration = new ElementConfiguration();
		configuration.addSingleConfigurationItem(new CanOverrideImportConfigurationItem(true));
		ProfileJobResult profileJobResult;
		try {
			profileJobResult = wrapper.wrap(rootJobDirectoryPath,
					new ProfileCodeStep(profileService, configuration, new FileSystemSnapshotHelper()));
		} catch (Exception e) {
			log.error("profiles import failed:", e);
			profileJobResult = new ProfileJobResult(getJobName(), GeneralImportStatus.ERROR, e.getMessage());
		}
		// The rebuild happens after the error handling, so it can also apply to a result produced
		// from an exception, depending on what that result's getResults returns.
		if (wasAllImportsSkippedDuringImport(profileJobResult))
			profileJobResult = new ProfileJobResult(profileJobResult, null);
		log.debug("import ended with result:{}", profileJobResult);
		return profileJobResult;
	}

	private boolean wasAllImportsSkippedDuringImport(ProfileJobResult profileJobResult) {
		Collection<ProfileImportResult> results = profileJobResult.getResults();
		// An empty or null result list gives false. For example, with two profiles both SKIP and
		// both context SKIP, the result is true. If either profile lacks a context result or its
		// context was imported OK, the result is false.
		return CollectionUtils.isNotEmpty(results) && results.stream()
				.allMatch(r -> r.getImportStatus() == GeneralImportStatus.SKIP
						&& wasContextImportSkippedInProfile(r.getContextImportResult()));
	}

	private boolean wasContextImportSkippedInProfile(ContextImportResult contextImportResult) {
		// A missing context result, for instance when the profile had no context file, does not
		// count as skipped.
		if (Objects.isNull(contextImportResult))
			return false;
		return contextImportResult.getImportStatus() == GeneralImportStatus.SKIP;
	}

	public void setWrapper(StepExecutionWrapper wrapper) {
		this.wrapper = wrapper;
	}

}
