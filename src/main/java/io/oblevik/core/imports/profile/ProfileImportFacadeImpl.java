package io.oblevik.core.imports.profile;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.mp.api.dto.domain.DomainProfileDto;
import io.oblevik.core.mp.service.domain.DomainProfileService;
import io.oblevik.core.snapshot.model.ProfileConfigurationModel;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class ProfileImportFacadeImpl implements ProfileImportFacade {

    private final DomainProfileService profileService;

    @Override
    public ProfileImportResult importProfile(String profileCode, boolean overrideIfExists) {
        return importProfile(profileCode, null, overrideIfExists);
    }

    @Override
    public ProfileImportResult importProfile(String profileCode, String description, boolean overrideIfExists) {
        log.debug("importing profile with code:{}", profileCode);
        // Any exception is logged and turned into an ERROR result, so callers of this method never
        // see it thrown.
        try {
            // The lookup upper-cases the code, but creation and change detection use the code as
            // given. For example, "abc" finds an existing "ABC" and then counts as a change. A
            // null code ends as an ERROR result.
            DomainProfileDto currentProfile = getProfile(profileCode);
            if (currentProfile == null) {
                return importNewProfile(profileCode, description);
            } else {
                return updateProfile(currentProfile, profileCode, description, overrideIfExists);
            }
        } catch (Exception e) {
            log.error("", e);
            return new ProfileImportResult(GeneralImportStatus.ERROR, profileCode, e.getMessage());
        }
    }

    @Override
    public ProfileConfigurationImportResult importProfileConfiguration(String profileCode, ProfileConfigurationModel configModel, boolean overrideIfExists) {
        log.debug("importing profile and configuration with code:{}", profileCode);
        // A missing configuration or a blank default tag is reported as SKIP and nothing is
        // written.
        if (configModel == null) {
            return new ProfileConfigurationImportResult(GeneralImportStatus.SKIP, profileCode,
                    Messages.message("snapshot.import.profile.config.empty", profileCode));
        }
        if (StringUtils.isBlank(configModel.getDefaultTag())) {
            return new ProfileConfigurationImportResult(GeneralImportStatus.SKIP, profileCode,
                    Messages.message("snapshot.import.profile.config.noDefaultTag", profileCode));
        }
        // Prefers the profile loaded with its configuration details and falls back to a plain
        // lookup by the unchanged code. Exceptions here are not turned into an ERROR result.
        Optional<DomainProfileDto> profileWithConfig = profileService.findConfigurationDetailsFor(profileCode);
        DomainProfileDto domainProfileDto = profileWithConfig.orElseGet(() -> profileService.findByCode(profileCode));
        return updateProfileConfig(domainProfileDto, configModel);
    }

    private DomainProfileDto getProfile(String profileCode) {
        return profileService.findByCode(profileCode.toUpperCase());
    }

    private ProfileImportResult updateProfile(DomainProfileDto currentProfile, String oldProfileCode, String description, boolean overrideIfExists) {
        // Updates only when overriding is allowed and the code or description differs. An
        // unchanged profile is also reported as SKIP with the "exists" message.
        if (overrideIfExists && somethingIsChanged(currentProfile, oldProfileCode, description)) {
            log.debug("profile:{} already exists, updating instead", oldProfileCode);
            updateProfile(currentProfile, oldProfileCode, description);
            log.debug("profile:{} updated", oldProfileCode);
            return new ProfileImportResult(GeneralImportStatus.OK, ProfileImportResult.Action.UPDATED, oldProfileCode);
        } else {
            log.debug("profile:{} exists and updating is forbidden", oldProfileCode);
            return new ProfileImportResult(GeneralImportStatus.SKIP, oldProfileCode,
                    Messages.message("import.profile.exists", oldProfileCode));
        }
    }

    private boolean somethingIsChanged(DomainProfileDto currentProfile, String oldProfileCode, String description) {
        // StringUtils.equals is null-safe, so two null descriptions count as unchanged.
        return !StringUtils.equals(currentProfile.getCode(), oldProfileCode) ||
               !StringUtils.equals(currentProfile.getDescription(), description);
    }

    /**
     * Overwrites every tag setting with the model's values and saves under the profile's own code.
     */
    private ProfileConfigurationImportResult updateProfileConfig(DomainProfileDto dto, ProfileConfigurationModel model) {
        dto.setDefaultTag(model.getDefaultTag());
        dto.setUseTagToFilterParameters(model.isShouldFilterParameters());
        dto.setUseTagToFilterFunctions(model.isShouldFilterFunctions());
        dto.setUseTagToFilterFlows(model.isShouldFilterFlows());
        dto.setAddTagAutomaticallyToNewFunctions(model.isAddTagAutomaticallyToNewFunctions());
        dto.setAddTagAutomaticallyToNewParameters(model.isAddTagAutomaticallyToNewParameters());
        dto.setAddTagAutomaticallyToNewFlows(model.isAddTagAutomaticallyToNewFlows());
        profileService.updateProfileConfiguration(dto, dto.getCode());
        return new ProfileConfigurationImportResult(GeneralImportStatus.OK, dto.getCode());
    }

    private void updateProfile(DomainProfileDto existingProfile, String oldProfileCode, String description) {
        // Overwrites the description even with null.
        existingProfile.setDescription(description);
        profileService.updateExistingProfile(existingProfile, oldProfileCode);
    }

    private ProfileImportResult importNewProfile(String profileCode, String description) {
        log.debug("importing profile:{}", profileCode);
        DomainProfileDto domainProfileDto = createProfileDto(profileCode, description);
        profileService.save(domainProfileDto);
        log.debug("profile:{} imported", profileCode);
        return new ProfileImportResult(GeneralImportStatus.OK, ProfileImportResult.Action.CREATED, profileCode);
    }

    private DomainProfileDto createProfileDto(String profileCode, String description) {
        // Only the code and description are set, and every other field keeps its builder default.
        return DomainProfileDto.builder()
                .code(profileCode)
                .description(description)
                .build();
    }
}
