/*
 * Imports one profile from its directory. The directory listing is first sorted into at most one
 * path each for the regions directory, the context file and the profile config file. The profile
 * itself is then imported through the profile service, using the description read from the config
 * file if one can be read. Only when that import ends in OK or SKIP are the regions, the context
 * and the profile configuration imported. Their results are attached to the same
 * ProfileImportResult that is returned.
 */
package io.oblevik.core.snapshot.job.imp.profile;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.profile.ContextImportResult;
import io.oblevik.core.imports.profile.ProfileConfigurationImportResult;
import io.oblevik.core.imports.profile.ProfileImportResult;
import io.oblevik.core.imports.profile.region.RegionImportResult;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.model.ProfileConfigurationModel;
import io.oblevik.core.snapshot.util.JsonFileUtil;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.helper.snapshot.SnapshotFileHelper;
import io.oblevik.runtime.model.region.RegionIdentifier;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class ProfileDetailsStep extends Step implements SnapshotProfileImportChainElement<ProfileImportResult> {

	/**
	 * Name of the context definition file looked up inside the profile directory.
	 */
	private static final String CONTEXT_FILENAME = "context.def";
	private static final String CONFIG_FILENAME = SnapshotPath.PROFILE_CONFIG.getPath();

	private final SnapshotImportProfileService profileService;
	private final ElementConfiguration configuration;
	/**
	 * Code of the profile being imported; it is passed to every nested import and result.
	 */
	private final String profileCode;

	ProfileDetailsStep(String profileCode, SnapshotImportProfileService profileService,
			ElementConfiguration configuration, SnapshotFileHelper snapshotFileHelper) {
		super(snapshotFileHelper);
		this.profileService = profileService;
		this.configuration = configuration;
		this.profileCode = profileCode;
	}

	@Override
	public ProfileImportResult execute(DirectoryStream<Path> dirStream) {
		// The listing is collected into a map first because a DirectoryStream can be iterated only
		// once, and the map is needed twice: once for the description and once for the additional
		// files.
		var dirWithConfigurationElements = getConfigurationElementToElementPathMap(dirStream);
		var profileImportResult = importProfile(dirWithConfigurationElements);
		// If the profile import ended in any other status, the regions, context and config are
		// left unimported and their results stay unset.
		if (profileImportResult.getImportStatus() == GeneralImportStatus.OK
				|| profileImportResult.getImportStatus() == GeneralImportStatus.SKIP)
			importAdditionalConfigurationFiles(dirWithConfigurationElements, profileImportResult);
		return profileImportResult;
	}

	private Map<ConfigurationElements, Path> getConfigurationElementToElementPathMap(DirectoryStream<Path> dirStream) {
		// LinkedHashMap keeps the order in which the elements were first found, so the additional
		// imports run in directory listing order rather than a fixed order. If a kind matches more
		// than once, the later path replaces the earlier one but keeps the first position.
		Map<ConfigurationElements, Path> configurationElementsPathMap = new LinkedHashMap<>();
		for (var path : dirStream) {
			log.debug("resolving path:{}", path);
			// The checks run in a fixed order, so a path matching more than one check is filed
			// under the first match only; anything matching none is ignored.
			if (isRegionDirectory(path)) {
				configurationElementsPathMap.put(ConfigurationElements.REGION, path);
			} else if (isContextFile(path)) {
				configurationElementsPathMap.put(ConfigurationElements.CONTEXT, path);
			} else if (isConfigFile(path)) {
				configurationElementsPathMap.put(ConfigurationElements.PROFILE_CONFIG, path);
			}
		}
		return configurationElementsPathMap;
	}

	private ProfileImportResult importProfile(Map<ConfigurationElements, Path> configurationElementToElementPathMap) {
		log.debug("Importing profile:{}, import configuration:{}", profileCode, configuration);
		// The description is null when there is no config file, the file cannot be read, or the
		// model is empty.
		String profileDescription = getProfileDescription(configurationElementToElementPathMap);
		var profileImportResult = profileService.importProfile(profileCode, profileDescription, configuration);
		log.debug("Profile:{} import result:{}", profileCode, profileImportResult);
		return profileImportResult;
	}

	private String getProfileDescription(Map<ConfigurationElements, Path> configurationElementToElementPathMap) {
		return getProfileConfigurationModelFromConfigurationPath(configurationElementToElementPathMap)
				.map(ProfileConfigurationModel::getDescription).orElse(null);
	}

	private Optional<ProfileConfigurationModel> getProfileConfigurationModelFromConfigurationPath(
			Map<ConfigurationElements, Path> configurationElementToElementPathMap) {
		var profileConfigurationPath = configurationElementToElementPathMap.get(ConfigurationElements.PROFILE_CONFIG);
		if (profileConfigurationPath != null) {
			// The config file is read here only for its description; the full configuration import
			// happens later in saveProfileConfiguration.
			return tryGetModel(profileConfigurationPath, configurationElementToElementPathMap);
		}
		return Optional.empty();
	}

	private Optional<ProfileConfigurationModel> tryGetModel(Path profileConfigurationPath,
			Map<ConfigurationElements, Path> configurationElementToElementPathMap) {
		try {
			return JsonFileUtil.readFile(ProfileConfigurationModel.class, profileConfigurationPath);
		} catch (IOException e) {
			log.error("", e);
			return Optional.empty();
		}
	}

	private void importAdditionalConfigurationFiles(
			Map<ConfigurationElements, Path> configurationElementToElementPathMap,
			ProfileImportResult profileImportResult) {
		// Each element found is imported once, and its result is stored on the shared
		// profileImportResult: region results are added, while the context and config results are
		// set.
		configurationElementToElementPathMap.forEach((element, path) -> {
			if (element == ConfigurationElements.REGION) {
				profileImportResult.addRegionImportResults(importRegions(path));
			} else if (element == ConfigurationElements.CONTEXT) {
				profileImportResult.setContextImportResult(saveContext(path, profileCode));
			} else if (element == ConfigurationElements.PROFILE_CONFIG) {
				profileImportResult.setProfileConfigurationImportResult(saveProfileConfiguration(path, profileCode));
			}
		});
	}

	private Collection<RegionImportResult> importRegions(Path path) {
		log.debug("Importing region in profile:{} from path:{}", profileCode, path);
		Collection<RegionImportResult> regionImportResults;
		try {
			// The regions directory is walked by a RegionCodeStep, giving one result per region
			// subdirectory.
			regionImportResults = wrapper.wrap(path,
					new RegionCodeStep(profileCode, profileService, snapshotFileHelper));
		} catch (IOException e) {
			log.error("", e);
			// If the regions directory cannot be processed at all, a single ERROR result is
			// returned, with a null region code, since no region was reached.
			regionImportResults = Collections.singletonList(new RegionImportResult(GeneralImportStatus.ERROR,
					new RegionIdentifier(profileCode, null), e.getMessage()));
		}
		log.debug("import regions in profile:{} ended with results:{}", profileCode, regionImportResults);
		return regionImportResults;
	}

	private boolean isRegionDirectory(Path path) {
		// True only for a directory whose name matches the configured regions path.
		return snapshotFileHelper.isDirectory(path, SnapshotPath.REGIONS.getPath());
	}

	private boolean isContextFile(Path path) {
		return snapshotFileHelper.isFile(path, CONTEXT_FILENAME);
	}

	private boolean isConfigFile(Path path) {
		return snapshotFileHelper.isFile(path, CONFIG_FILENAME);
	}

	private ContextImportResult saveContext(Path path, String profileCode) {
		log.debug("saving context from path:{}", path);
		// The profile service performs the actual context import for this profile.
		var result = profileService.importContext(path, profileCode);
		log.debug("import context in profile:{} ended with result:{}", profileCode, result);
		return result;
	}

	private ProfileConfigurationImportResult saveProfileConfiguration(Path path, String profileCode) {
		log.debug("saving context from path:{}", path);
		var result = profileService.importProfileConfiguration(path, profileCode);
		log.debug("import context in profile:{} ended with result:{}", profileCode, result);
		return result;
	}

	/**
	 * Kinds of entries recognised in a profile directory; they are used as keys of the
	 * element-to-path map.
	 */
	private enum ConfigurationElements {
		REGION, CONTEXT, PROFILE_CONFIG
	}

}
