/*
 * Imports every region of one profile by walking the regions directory: each subdirectory is
 * treated as one region, and its name is used as the region code. The region is then imported by a
 * RegionDetailsStep through the inherited wrapper. One RegionImportResult is collected per
 * subdirectory, in listing order.
 */
package io.oblevik.core.snapshot.job.imp.profile;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.profile.region.RegionImportResult;
import io.oblevik.runtime.helper.snapshot.SnapshotFileHelper;
import io.oblevik.runtime.model.region.RegionIdentifier;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RegionCodeStep extends Step implements SnapshotProfileImportChainElement<Collection<RegionImportResult>> {

	/**
	 * Passed unchanged to each RegionDetailsStep.
	 */
	private SnapshotImportProfileService profileService;
	private String profileCode;

	RegionCodeStep(String profileCode, SnapshotImportProfileService profileService,
			SnapshotFileHelper snapshotFileHelper) {
		super(snapshotFileHelper);
		this.profileService = profileService;
		this.profileCode = profileCode;
	}

	@Override
	public Collection<RegionImportResult> execute(DirectoryStream<Path> dirStream) {
		Collection<RegionImportResult> regionImportResults = new ArrayList<>();
		for (var path : dirStream) {
			log.debug("resolving path:{} in profile:{}", path, profileCode);
			// Plain files in the regions directory are skipped and produce no result.
			if (snapshotFileHelper.isDirectory(path)) {
				regionImportResults.add(importRegion(path));
			}
		}
		return regionImportResults;
	}

	private RegionImportResult importRegion(Path path) {
		log.debug("starting import region from path:{} in profile:{}", path, profileCode);
		var regionCode = snapshotFileHelper.getDirectoryName(path);
		log.debug("extracted region code:{} from path:{}", regionCode, path);
		RegionImportResult importResult;
		try {
			// The identifier pairs the owning profile code with this region code, so regions with
			// the same code under different profiles stay distinct.
			var regionIdentifier = new RegionIdentifier(profileCode, regionCode);
			importResult = wrapper.wrap(path,
					new RegionDetailsStep(regionIdentifier, profileService, snapshotFileHelper));
		} catch (IOException e) {
			log.error("", e);
			importResult = new RegionImportResult(GeneralImportStatus.ERROR,
					new RegionIdentifier(profileCode, regionCode), e.getMessage());
		}
		log.debug("import region ended with result:{}", importResult);
		return importResult;
	}
}
