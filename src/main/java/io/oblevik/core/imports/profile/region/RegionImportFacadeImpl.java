/*
 * Imports regions, region versions and version schedules through RegionService, and turns each
 * outcome into a result object with status OK, SKIP, WARNING or ERROR instead of throwing. Each
 * path starts by looking up the region by profile and region code. A missing region fails a
 * version or schedule import with ERROR, while an existing region or version is reported as SKIP
 * after an optional description update. A schedule is checked by VersionScheduleValidator before
 * it is saved, and a failed check gives WARNING. The list form compares incoming and stored
 * schedules as sets, and only when they differ does it delete every stored schedule and save each
 * incoming one within one transaction.
 */
package io.oblevik.core.imports.profile.region;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ValidationResult;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.runtime.model.region.RegionIdentifier;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static io.oblevik.common.utils.LoginHelper.getCurrentUserName;
import static io.oblevik.core.mp.service.function.ValidationMessageType.ERROR;
import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;
import static java.lang.System.lineSeparator;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;

@Service
@Slf4j
public class RegionImportFacadeImpl implements RegionImportFacade {

    /**
     * The only collaborator: every lookup, write, delete and cache reload goes through it, and it
     * is also handed to each validator created in validateSchedule.
     */
    private final RegionService regionService;

    @Autowired
    public RegionImportFacadeImpl(RegionService regionService) {
        this.regionService = regionService;
    }

    @Override
    public RegionImportResult importRegion(RegionIdentifier regionIdentifier) {
        log.debug("importing region:{}", regionIdentifier);
        String profileCode = regionIdentifier.getProfileCode();
        String regionCode = regionIdentifier.getRegionCode();
        try {
            final RegionDto existingRegion = getRegion(profileCode, regionCode);
            if (existingRegion == null) {
                return importNewRegion(profileCode, regionCode, regionIdentifier);
            } else {
                updateRegionDescription(regionIdentifier, regionCode, profileCode);
                return getExistingRegionImportResult(profileCode, regionCode);
            }
        } catch (Exception e) {
            // The exception message becomes the ERROR result's message, so callers see
            // e.getMessage() rather than a localized text.
            log.error("", e);
            return new RegionImportResult(GeneralImportStatus.ERROR, createRegionIdentifier(profileCode, regionCode), e.getMessage());
        }
    }

    /**
     * Parameters arrive as region code then profile code, matching the order the service expects;
     * callers must not swap them.
     */
    private void updateRegionDescription(RegionIdentifier regionIdentifier, String regionCode, String profileCode) {
        if (regionIdentifier.isOverrideDescription()) {
            regionService.updateDescription(regionCode, profileCode, regionIdentifier.getDescription());
        }
    }

    /**
     * Takes profile code first, but the service takes region code first; the swap happens only
     * here, so every caller passes profile code first.
     */
    private RegionDto getRegion(String profileCode, String regionCode) {
        return regionService.getByCode(regionCode, profileCode);
    }

    private RegionImportResult importNewRegion(String profileCode, String regionCode, RegionIdentifier regionIdentifier) {
        log.debug("creating new region:{} for profile:{}", regionCode, profileCode);
        regionService.importRegion(createNewRegionDto(profileCode, regionCode, regionIdentifier));
        return new RegionImportResult(GeneralImportStatus.OK, createRegionIdentifier(profileCode, regionCode));
    }

    /**
     * The description defaults to the localized "common.draft" text and is replaced only by a
     * non-null identifier description, so an identifier without a description yields a
     * draft-described region. Created date and user are stamped at import time.
     */
    private RegionDto createNewRegionDto(String profileCode, String regionCode, RegionIdentifier regionIdentifier) {
        final RegionDto region = new RegionDto(regionCode);
        region.setCreatedDate(new Date());
        region.setProfileCode(profileCode);
        region.setCreatedBy(getCurrentUserName());
        region.setDescription(message("common.draft"));

        region.setInitialVersion(regionIdentifier.getInitialVersionNumber());
        if (regionIdentifier.getDescription() != null) {
            region.setDescription(regionIdentifier.getDescription());
        }
        return region;
    }

    /**
     * Returned even when updateRegionDescription has just changed the description, so SKIP means
     * "not created", not "untouched".
     */
    private RegionImportResult getExistingRegionImportResult(String profileCode, String regionCode) {
        log.debug("region:{} for profile:{} exists, skipping...", regionCode, profileCode);
        return new RegionImportResult(GeneralImportStatus.SKIP, createRegionIdentifier(profileCode, regionCode), message("import.region.exists", regionCode, profileCode));
    }

    private RegionIdentifier createRegionIdentifier(String profileCode, String regionCode) {
        return new RegionIdentifier(profileCode, regionCode);
    }

    @Override
    public RegionVersionImportResult importRegionVersion(RegionVersionIdentifier regionVersionIdentifier) {
        // A version imported without an explicit flag is created active.
        return importRegionVersion(regionVersionIdentifier, true);
    }

    @Override
    public RegionVersionImportResult importRegionVersion(RegionVersionIdentifier regionVersionIdentifier, boolean active) {
        log.debug("importing region version:{}", regionVersionIdentifier);
        try {
            final RegionDto region = getRegion(regionVersionIdentifier.getProfileCode(), regionVersionIdentifier.getRegionCode());
            if (region == null) {
                return getMissingRegionImportResult(regionVersionIdentifier);
            } else {
                final RegionVersionDto version = getRegionVersion(region.getId(), regionVersionIdentifier.getVersion());
                if (version == null) {
                    return saveNewVersion(region.getId(), regionVersionIdentifier, active);
                } else {
                    updateVersionDescription(regionVersionIdentifier, version);
                    return getExistingVersionImportResult(regionVersionIdentifier);
                }
            }
        } catch (Exception e) {
            log.error("", e);
            return new RegionVersionImportResult(GeneralImportStatus.ERROR, regionVersionIdentifier, e.getMessage());
        }
    }

    /**
     * Only the description of the loaded version is changed before it is written back, so its
     * other fields go back to the service as they were read.
     */
    private void updateVersionDescription(RegionVersionIdentifier regionVersionIdentifier, RegionVersionDto version) {
        if (regionVersionIdentifier.isOverrideDescription()) {
            version.setDescription(regionVersionIdentifier.getDescription());
            regionService.importRegionVersion(version, true);
        }
    }

    /**
     * Builds a RegionVersionImportResult; a separate overload below builds the schedule variant
     * from a RegionIdentifier.
     */
    private RegionVersionImportResult getMissingRegionImportResult(RegionVersionIdentifier regionVersionIdentifier) {
        log.debug("no region found for version:{}, aborting import", regionVersionIdentifier);
        return new RegionVersionImportResult(GeneralImportStatus.ERROR, regionVersionIdentifier, message("import.region.missing", regionVersionIdentifier.getRegionCode(), regionVersionIdentifier.getProfileCode()));
    }

    private RegionVersionDto getRegionVersion(int regionId, String version) {
        return regionService.findVersionBy(regionId, version);
    }

    /**
     * The version cache is reloaded only when the service returns a non-null id, but the result is
     * OK either way.
     */
    private RegionVersionImportResult saveNewVersion(int regionId, RegionVersionIdentifier regionVersionIdentifier, boolean active) {
        final RegionVersionDto newVersion = createNewVersion(regionId, regionVersionIdentifier, active);
        log.debug("saving new version:{}", newVersion);
        final Integer regionVersionId = regionService.importRegionVersion(newVersion);
        if (regionVersionId != null) {
            regionService.reloadVersionCache();
        }
        log.debug("version:{} saved", newVersion.getNumber());
        return new RegionVersionImportResult(GeneralImportStatus.OK, regionVersionIdentifier);
    }

    /**
     * The region id links the version to the region found earlier, and the version string from the
     * identifier becomes its number. The active flag comes from the caller, so the one-argument
     * entry point always creates active versions.
     */
    private RegionVersionDto createNewVersion(int regionId, RegionVersionIdentifier regionVersionIdentifier, boolean active) {
        final RegionVersionDto version = new RegionVersionDto();
        version.setRegionId(regionId);
        version.setRegionCode(regionVersionIdentifier.getRegionCode());
        version.setCreatedBy(getCurrentUserName());
        version.setNumber(regionVersionIdentifier.getVersion());
        version.setCreatedDate(new Date());
        version.setActive(active);
        version.setDescription(regionVersionIdentifier.getDescription());
        return version;
    }

    private RegionVersionImportResult getExistingVersionImportResult(RegionVersionIdentifier regionVersionIdentifier) {
        log.debug("version:{} exists, aborting import", regionVersionIdentifier);
        return new RegionVersionImportResult(GeneralImportStatus.SKIP, regionVersionIdentifier, message("import.version.exists", regionVersionIdentifier.getVersion(), regionVersionIdentifier.getRegionCode(), regionVersionIdentifier.getProfileCode()));
    }

    @Override
    public VersionScheduleImportResult importSchedule(RegionIdentifier regionIdentifier, RegionVersionScheduleDto regionVersionScheduleDto) {
        // Defaults findScheduleById to true, the same default the list form uses.
        return importSchedule(regionIdentifier, regionVersionScheduleDto, true);
    }

    @Override
    public VersionScheduleImportResult importSchedule(RegionIdentifier regionIdentifier, RegionVersionScheduleDto regionVersionScheduleDto, boolean findScheduleById) {
        log.debug("importing schedule:{} for region:{}", regionVersionScheduleDto, regionIdentifier);
        try {
            final RegionDto region = getRegion(regionIdentifier.getProfileCode(), regionIdentifier.getRegionCode());
            if (region == null) {
                return getMissingRegionImportResult(regionIdentifier);
            } else {
                return validateAndSaveSchedule(regionIdentifier, regionVersionScheduleDto, findScheduleById);
            }
        } catch (Exception e) {
            log.error("", e);
            return new VersionScheduleImportResult(GeneralImportStatus.ERROR, regionIdentifier, e.getMessage());
        }
    }

    private VersionScheduleImportResult getMissingRegionImportResult(RegionIdentifier regionIdentifier) {
        log.debug("region:{} not found", regionIdentifier);
        return new VersionScheduleImportResult(GeneralImportStatus.ERROR, regionIdentifier, message("import.region.missing", regionIdentifier.getRegionCode(), regionIdentifier.getProfileCode()));
    }

    /**
     * Validation always runs before any write, so an invalid schedule is reported as WARNING and
     * nothing is saved for it.
     */
    private VersionScheduleImportResult validateAndSaveSchedule(RegionIdentifier regionIdentifier, RegionVersionScheduleDto regionVersionScheduleDto, boolean findScheduleById) {
        log.debug("saving schedule:{} in region:{}", regionVersionScheduleDto, regionIdentifier);
        final ValidationResult validationResult = validateSchedule(regionIdentifier, regionVersionScheduleDto);
        if (validationResult.isValid()) {
            return saveSchedule(regionIdentifier, regionVersionScheduleDto, findScheduleById);
        } else {
            return getValidationErrorImportResult(regionIdentifier, regionVersionScheduleDto, validationResult);
        }
    }

    private ValidationResult validateSchedule(RegionIdentifier regionIdentifier, RegionVersionScheduleDto regionVersionScheduleDto) {
        // A new validator is built on each call and shares the same regionService.
        VersionScheduleValidator scheduleValidator = new VersionScheduleValidator(regionService);
        return scheduleValidator.validate(regionIdentifier, regionVersionScheduleDto);
    }

    private VersionScheduleImportResult saveSchedule(RegionIdentifier regionIdentifier, RegionVersionScheduleDto regionVersionScheduleDto, boolean findScheduleById) {
        regionService.saveSchedule(regionVersionScheduleDto, regionIdentifier, findScheduleById);
        log.debug("schedule:{} saved", regionVersionScheduleDto);
        // The result is keyed by the region identifier combined with the schedule's number, so
        // each saved schedule is traceable to its version.
        return new VersionScheduleImportResult(GeneralImportStatus.OK, new RegionVersionIdentifier(regionIdentifier, regionVersionScheduleDto.getNumber()));
    }

    private VersionScheduleImportResult getValidationErrorImportResult(RegionIdentifier regionIdentifier, RegionVersionScheduleDto regionVersionScheduleDto, ValidationResult validationResult) {
        final String validationErrorMessage = getValidationErrorMessage(validationResult);
        log.debug("schedule not valid, message:{}", validationErrorMessage);
        return new VersionScheduleImportResult(GeneralImportStatus.WARNING, new RegionVersionIdentifier(regionIdentifier, regionVersionScheduleDto.getNumber()), validationErrorMessage);
    }

    /**
     * Only ERROR-type validation messages are joined, one per line, using the platform line
     * separator.
     */
    private String getValidationErrorMessage(ValidationResult validationResult) {
        return validationResult.getMessage(ERROR, lineSeparator());
    }

    @Transactional
    @Override
    public List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> regionVersionScheduleDtos) {
        // Delegates with findScheduleById set to true.
        return importSchedule(regionIdentifier, regionVersionScheduleDtos, true);
    }

    @Transactional
    @Override
    public List<VersionScheduleImportResult> importSchedule(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> regionVersionScheduleDtos, boolean findScheduleById) {
        log.debug("importing schedules:{} for region:{}", regionVersionScheduleDtos, regionIdentifier);
        try {
            final RegionDto region = getRegion(regionIdentifier.getProfileCode(), regionIdentifier.getRegionCode());
            if (region == null) {
                // invalid region
                return singletonList(getMissingRegionImportResult(regionIdentifier));
            } else {
                final List<RegionVersionScheduleDto> currentRegionSchedules = getSchedule(region);
                // Example: incoming [A, B] against stored [B, A] forms equal sets, so nothing is
                // deleted and one SKIP result is returned.
                if (scheduleChanged(regionVersionScheduleDtos, currentRegionSchedules)) {
                    // schedule changed, delete current and save new ones
                    log.debug("schedule changed, importing");
                    deleteCurrentSchedules(region, currentRegionSchedules);
                    return saveSchedules(regionIdentifier, regionVersionScheduleDtos, findScheduleById);
                } else {
                    // schedule didn't change, skip
                    return singletonList(new VersionScheduleImportResult(GeneralImportStatus.SKIP, regionIdentifier, message("import.schedule.identical", region.getCode(), region.getProfileCode())));
                }
            }
        } catch (Exception e) {
            log.error("", e);
            return singletonList(new VersionScheduleImportResult(GeneralImportStatus.ERROR, regionIdentifier, e.getMessage()));
        }
    }

    private List<RegionVersionScheduleDto> getSchedule(RegionDto region) {
        return regionService.getRegionSchedule(region.getId());
    }

    /**
     * Order and duplicates are ignored, and null and empty lists both convert to an empty list. So
     * null input with no stored schedules counts as unchanged, while [A, A] against stored [A]
     * also counts as unchanged.
     */
    boolean scheduleChanged(List<RegionVersionScheduleDto> newSchedule, List<RegionVersionScheduleDto> currentSchedule) {
        return !new HashSet<>(convertSchedules(newSchedule)).equals(new HashSet<>(convertSchedules(currentSchedule)));
    }

    /**
     * The comparison is done on ScheduleDto values built from each entry, so ScheduleDto's
     * equality decides which fields count as a change.
     */
    private List<ScheduleDto> convertSchedules(List<RegionVersionScheduleDto> schedules) {
        log.debug("starting conversion RegionVersionScheduleDto list:{} to ScheduleDto list", schedules);
        if (schedules == null || schedules.isEmpty()) {
            log.debug("RegionVersionScheduleDto list is null or empty");
            return emptyList();
        } else {
            final List<ScheduleDto> convertedSchedules = new ArrayList<>();
            for (RegionVersionScheduleDto scheduleDto : schedules) {
                convertedSchedules.add(new ScheduleDto(scheduleDto));
            }
            log.debug("conversion ended, convertedSchedules:{}", convertedSchedules);
            return convertedSchedules;
        }
    }

    /**
     * One service delete per stored schedule, by schedule id within the region's id.
     */
    private void deleteCurrentSchedules(RegionDto region, List<RegionVersionScheduleDto> currentRegionSchedules) {
        for (RegionVersionScheduleDto currentRegionSchedule : currentRegionSchedules) {
            log.debug("deleting schedule:{}", currentRegionSchedule);
            regionService.deleteSchedule(currentRegionSchedule.getId(), region.getId());
        }
    }

    /**
     * Returns one result per incoming schedule, in input order. With null input and a non-empty
     * stored schedule, the set check reports a change, the stored schedules are deleted, and this
     * returns an empty list.
     */
    private List<VersionScheduleImportResult> saveSchedules(RegionIdentifier regionIdentifier, List<RegionVersionScheduleDto> regionVersionScheduleDtos,boolean findScheduleById) {
        if (regionVersionScheduleDtos == null) {
            return emptyList();
        }
        final List<VersionScheduleImportResult> importResults = new ArrayList<>(regionVersionScheduleDtos.size());
        for (RegionVersionScheduleDto schedule : regionVersionScheduleDtos) {
            importResults.add(validateAndSaveSchedule(regionIdentifier, schedule, findScheduleById));
        }
        return importResults;
    }
}
