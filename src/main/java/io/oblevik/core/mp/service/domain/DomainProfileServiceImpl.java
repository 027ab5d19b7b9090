/*
 * Manages domain profiles. It reads them as DTOs through the DAO, creates them, renames or
 * reconfigures them, and deletes them, keeping the profile's access rights in SystemRightService
 * in step with each change. Writes convert the incoming DTO to a DomainProfile entity, check that
 * the target code is free, adjust rights, then save. Deletion first rejects profiles marked as
 * used, then has DomainProfileUtils detach the code from related objects before removing the row.
 * A rename inserts the new code and deletes the old one, then re-reads the stored entity by its
 * new code and updates it field by field.
 */
package io.oblevik.core.mp.service.domain;

import io.oblevik.common.security.AccessByProfileService;
import io.oblevik.common.security.SystemRightService;
import io.oblevik.core.dao.domain.DomainProfileDao;
import io.oblevik.core.domain.DomainProfile;
import io.oblevik.core.domain.ProfileConfiguration;
import io.oblevik.core.mp.api.dto.domain.DomainProfileDto;
import io.oblevik.core.mp.service.converter.DomainProfileConverter;
import io.oblevik.core.mp.service.domain.exception.DomainProfileExistsException;
import io.oblevik.core.mp.service.domain.exception.DomainProfileIsNullException;
import io.oblevik.core.mp.service.domain.exception.UsedDomainProfileException;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class DomainProfileServiceImpl implements DomainProfileService {

    private final DomainProfileDao profileDao;
    private final SystemRightService rightService;
    private final DomainProfileUtils profileUtils;
    private final AccessByProfileService accessService;
    /**
     * Created here rather than injected; every entity/DTO conversion in the class goes through
     * this one instance.
     */
    private final DomainProfileConverter profileConverter = new DomainProfileConverter();

    @Transactional
    @Override
    public List<DomainProfileDto> getAll() {
        log.debug("fetching all domain profiles");
        return profileDao.findAllOrderByCode();
    }

    @Transactional
    @Override
    public List<DomainProfileDto> getAllWithDetails() {
        log.debug("fetching all domain profiles with details");
        return profileDao.findAllWithDetails();
    }

    @Transactional
    @Override
    public List<String> getAllProfilesCodes() {
        // Codes keep the order that findAllOrderByCode returns; no profiles gives an empty list.
        return getAll().stream().map(DomainProfileDto::getCode).collect(Collectors.toList());
    }

    @Transactional
    @Override
    public Optional<DomainProfileDto> findConfigurationDetailsFor(String profileCode) {
        Optional<DomainProfile> entity = profileDao.findByCodeWithDetails(profileCode);
        // Empty Optional when no profile has this code; otherwise the entity with its details,
        // converted to a DTO.
        return entity.map(profileConverter::toDto);
    }

    @Transactional
    @Override
    public void deleteProfileIfNotUsedOrThrow(String profileCode) {
        log.debug("entering delete DomainProfile with code: {}", profileCode);
        // Throws UsedDomainProfileException before anything is removed when the profile is used,
        // so the rights deletion below then never runs; if no profile has the code, nothing is
        // deleted here but the rights for that code are still removed.
        deleteProfileIfNotUsed(profileCode);
        rightService.deleteProfileAccessRights(profileCode);
        log.debug("DomainProfile with code: {} deleted successfully", profileCode);
    }

    @Transactional
    @Override
    public DomainProfileDto findByCode(String profileCode) {
        // Returns null rather than an empty Optional when the code is unknown; exists relies on
        // that null.
        return profileDao.findById(profileCode).map(profileConverter::toDto).orElse(null);
    }

    @Transactional
    @Override
    public void save(DomainProfileDto profile) {
        log.debug("saving profile: {}", profile);
        if (profile == null) {
            log.error("Can not process save operation because of null profile");
            throw new DomainProfileIsNullException("Save failed");
        }
        // Conversion happens only after the null check, and the duplicate check below uses the
        // converted entity's code.
        DomainProfile domainProfile = profileConverter.toModel(profile);
        throwIfExists(domainProfile);
        // Rights are added only once the duplicate check has passed, so a failed save never
        // touches the rights of an existing code; both writes share this method's transaction.
        rightService.addProfileRights(domainProfile.getCode());
        profileDao.save(domainProfile);
    }

    @Transactional(readOnly = true)
    @Override
    public boolean exists(String profileCode) {
        return findByCode(profileCode) != null;
    }

    @Transactional(readOnly = true)
    @Override
    public List<DomainProfileDto> getAllUserAllowedProfiles() {
        // Keeps a profile unless accessService reports no read right for its code, in the order
        // getAllWithDetails returns.
        return getAllWithDetails().stream().filter(profile -> !accessService.isNoReadRight(profile.getCode())).toList();
    }

    @Transactional
    @Override
    public void updateExistingProfile(DomainProfileDto bean, String oldCode) {
        log.debug("updating existing DomainProfile: {} where previous code was: {}", bean, oldCode);
        // The private overload does the null check on the converted entity, not on the DTO.
        updateExistingProfile(profileConverter.toModel(bean), oldCode);
        log.debug("DomainProfile: {} where previous code was: {} saved successfully", bean, oldCode);
    }

    private void updateExistingProfile(DomainProfile domainProfile, String oldCode) {
        throwIfDomainProfileIsNull(domainProfile, oldCode);
        // Rename path: for old code "A" and new code "B" this fails if "B" already exists, moves
        // rights from "A" to "B", deletes profile "A" (throwing if it is used) and saves "B" as a
        // new row; a null oldCode skips the whole block.
        if (codeChanged(domainProfile, oldCode)) {
            throwIfExists(domainProfile);
            rightService.changeProfileRights(oldCode, domainProfile.getCode());
            renameUnusedProfileOrThrow(domainProfile, oldCode);
        }
        // Covers a code with no rights record yet, for example when oldCode was null or unchanged
        // and rights were never created for it.
        if (noAccessRights(domainProfile.getCode())) {
            rightService.addProfileRights(domainProfile.getCode());
        }
        // The deletion step clears the persistence context, so the profile is read again by its
        // current code; if nothing is found, no entity is saved here.
        profileDao.findById(domainProfile.getCode())
                  .ifPresent(freshDomainProfile -> updateExistingProfile(domainProfile, freshDomainProfile));
    }

    private void renameUnusedProfileOrThrow(DomainProfile domainProfile, String oldCode) {
        deleteProfileIfNotUsedOrThrow(oldCode);
        profileDao.save(domainProfile);
    }

    private void updateExistingProfile(DomainProfile domainProfile, DomainProfile freshDomainProfile) {
        updateCodeAndDescription(domainProfile, freshDomainProfile);
        // Description and configuration are rewritten from the request only when the configuration
        // differs; code and description were already copied above either way.
        if (isProfileConfigurationChanged(domainProfile, freshDomainProfile)) {
            updateProfileDetails(domainProfile, freshDomainProfile);
        }
        profileDao.save(freshDomainProfile);
    }

    private void updateCodeAndDescription(DomainProfile domainProfile, DomainProfile freshDomainProfile) {
        freshDomainProfile.setCode(domainProfile.getCode());
        freshDomainProfile.setDescription(domainProfile.getDescription());
    }

    private boolean isProfileConfigurationChanged(DomainProfile domainProfile, DomainProfile freshDomainProfile) {
        ProfileConfiguration profileConfiguration = domainProfile.getProfileConfiguration();
        ProfileConfiguration freshProfileConfiguration = freshDomainProfile.getProfileConfiguration();
        // True when the stored profile has no configuration, when any of the six flags differs, or
        // when isNotEqualDefaultTag reports a different default tag; for example, only
        // shouldFilterFlows going from false to true is enough to give true.
        return freshProfileConfiguration == null || profileConfiguration.isAddTagAutomaticallyToNewFunctions() != freshProfileConfiguration.isAddTagAutomaticallyToNewFunctions() || profileConfiguration.isAddTagAutomaticallyToNewParameters() != freshProfileConfiguration.isAddTagAutomaticallyToNewParameters() || profileConfiguration.isAddTagAutomaticallyToNewFlows() != freshProfileConfiguration.isAddTagAutomaticallyToNewFlows() || profileConfiguration.isShouldFilterFunctions() != freshProfileConfiguration.isShouldFilterFunctions() || profileConfiguration.isShouldFilterParameters() != freshProfileConfiguration.isShouldFilterParameters() || profileConfiguration.isShouldFilterFlows() != freshProfileConfiguration.isShouldFilterFlows() || profileConfiguration.isNotEqualDefaultTag(freshProfileConfiguration.getDefaultTag());
    }

    @Transactional
    @Override
    public void updateProfileConfiguration(DomainProfileDto bean, String oldCode) {
        log.debug("updating profile configuration for existing DomainProfile: {} where previous code was: {}", bean, oldCode);
        DomainProfile domainProfile = profileConverter.toModel(bean);
        // Null-safe comparison: oldCode "A" with new code "B" runs the full rename first, and
        // oldCode null with code "X" also enters, where the rename itself is skipped because
        // codeChanged needs a non-null oldCode.
        if (codeExistAndWasChanged(domainProfile, oldCode)) {
            updateExistingProfile(bean, oldCode);
        }
        // Loads the profile with details under its possibly new code and overwrites description
        // and configuration from the request; nothing is saved if no profile has that code.
        profileDao.findByCodeWithDetails(domainProfile.getCode()).ifPresent(foundProfile -> {
            updateProfileDetails(domainProfile, foundProfile);
            profileDao.save(foundProfile);
        });
        log.debug("DomainProfile: {} where previous code was: {} saved successfully", domainProfile, oldCode);
    }

    private void updateProfileDetails(DomainProfile domainProfile, DomainProfile existingProfile) {
        existingProfile.setDescription(domainProfile.getDescription());
        ProfileConfiguration config = domainProfile.getProfileConfiguration();
        // A request without a configuration removes the stored one.
        if (config == null) {
            existingProfile.setProfileConfiguration(null);
            return;
        }
        updateExistingProfileConfiguration(existingProfile, config);
    }

    private void updateExistingProfileConfiguration(DomainProfile existingProfile, ProfileConfiguration profileConfiguration) {
        if (profileConfiguration == null) {
            existingProfile.setProfileConfiguration(null);
            return;
        }
        // A profile that had no configuration gets a new one before the fields are copied into it.
        if (existingProfile.getProfileConfiguration() == null) {
            existingProfile.setProfileConfiguration(new ProfileConfiguration());
        }
        fillProfileConfigurationInProfile(existingProfile, profileConfiguration);
    }

    private void fillProfileConfigurationInProfile(DomainProfile existingProfile, ProfileConfiguration profileConfiguration) {
        ProfileConfiguration existingProfileConfiguration = existingProfile.getProfileConfiguration();
        // Keys the configuration to the profile's current code, which matters after a rename, and
        // the last step sets the back-reference to the owning profile.
        existingProfileConfiguration.setCode(existingProfile.getCode());
        existingProfileConfiguration.setDefaultTag(profileConfiguration.getDefaultTag());
        existingProfileConfiguration.setShouldFilterParameters(profileConfiguration.isShouldFilterParameters());
        existingProfileConfiguration.setShouldFilterFunctions(profileConfiguration.isShouldFilterFunctions());
        existingProfileConfiguration.setShouldFilterFlows(profileConfiguration.isShouldFilterFlows());
        existingProfileConfiguration.setAddTagAutomaticallyToNewParameters(profileConfiguration.isAddTagAutomaticallyToNewParameters());
        existingProfileConfiguration.setAddTagAutomaticallyToNewFunctions(profileConfiguration.isAddTagAutomaticallyToNewFunctions());
        existingProfileConfiguration.setAddTagAutomaticallyToNewFlows(profileConfiguration.isAddTagAutomaticallyToNewFlows());
        existingProfileConfiguration.setProfile(existingProfile);
    }


    private void throwIfDomainProfileIsNull(DomainProfile domainProfile, String oldCode) {
        if (domainProfile == null) {
            log.error("Save failed! DomainProfile is null , where previous code was: {}", oldCode);
            throw new DomainProfileIsNullException("Update failed");
        }
    }

    private boolean codeExistAndWasChanged(DomainProfile profile, String oldCode) {
        // Differs from codeChanged only for a null oldCode: here null versus "X" counts as changed
        // and null versus null does not.
        return !StringUtils.equals(profile.getCode(), oldCode);
    }

    private boolean noAccessRights(String code) {
        return !rightService.isRightsForProfile(code);
    }

    private boolean codeChanged(DomainProfile newBean, String oldCode) {
        // A null oldCode never counts as a change, whatever the new code is.
        return oldCode != null && !oldCode.equals(newBean.getCode());
    }

    private void deleteProfileIfNotUsed(String profileCode) {
        // For an absent profile nothing happens here and no exception is raised.
        profileDao.findOneByCode(profileCode).ifPresent(profileDTO -> {
            throwIfUsed(profileDTO);
            // Related objects lose their reference to the code before the row is deleted, so
            // nothing still points at the profile when it goes.
            profileUtils.clearProfileInAllRelatedObjects(profileCode);
            profileDao.deleteById(profileCode);
        });
    }

    private void throwIfUsed(DomainProfileDto domainProfileDto) {
        if (domainProfileDto.isUsed()) {
            log.debug("DomainProfile {} is used, aborting", domainProfileDto.getCode());
            throw new UsedDomainProfileException(String.format("DomainProfile %s is used, aborting", domainProfileDto.getCode()));
        }
    }

    private void throwIfExists(DomainProfile domainProfile) {
        // Looks up by id, which is the profile code, among profiles already stored.
        if (profileDao.existsById(domainProfile.getCode())) {
            log.debug("DomainProfile {} exists, aborting process", domainProfile);
            throw new DomainProfileExistsException(String.format("DomainProfile %s exists, aborting process", domainProfile));
        }
    }
}
