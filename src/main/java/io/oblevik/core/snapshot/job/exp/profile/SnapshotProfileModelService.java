/*
 * Reads every stored profile, keeps the selected codes and builds a ProfileModel for each. Each
 * ProfileModel holds one RegionModel per region, and each region holds one RegionVersionModel per
 * version. The full flag chooses between a light model, which holds only codes and numbers, and a
 * full one. The element configuration drives both the profile selection and the context switch.
 * The context service comes through an ObjectProvider, so it may be absent at runtime.
 */
package io.oblevik.core.snapshot.job.exp.profile;

import io.oblevik.core.mp.api.dto.domain.DomainProfileDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.core.mp.service.domain.DomainProfileService;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.sxtd.ContextTypesDefinitionService;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.ContextExportConfiguration;
import io.oblevik.core.snapshot.configuration.exp.item.FilterUtils;
import io.oblevik.core.snapshot.model.ProfileConfigurationModel;
import io.oblevik.core.snapshot.model.ProfileModel;
import io.oblevik.core.snapshot.model.RegionModel;
import io.oblevik.core.snapshot.model.RegionScheduleModelFactory;
import io.oblevik.core.snapshot.model.RegionVersionModel;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the profile models of a snapshot: the profiles selected by the ProfileFilter (all
 * profiles without one), each with its regions and their versions. The full model (profile export)
 * also carries descriptions, the profile configuration, the region schedules and, unless the
 * configuration excludes it, the context definition.
 */
@Slf4j
@Service
public class SnapshotProfileModelService {

    private final DomainProfileService profileService;
    private final RegionService regionService;
    /**
     * Resolved on each use. When no such bean exists, getIfAvailable gives null and no context
     * definition is set.
     */
    private final ObjectProvider<ContextTypesDefinitionService> contextDefinitionService;

    public SnapshotProfileModelService(DomainProfileService profileService, RegionService regionService,
                                       ObjectProvider<ContextTypesDefinitionService> contextDefinitionService) {
        this.profileService = profileService;
        this.regionService = regionService;
        this.contextDefinitionService = contextDefinitionService;
    }

    @Transactional(readOnly = true)
    public Set<ProfileModel> getSnapshotProfileModel(boolean full, ElementConfiguration configuration) {
        // A null configuration selects every profile, the same as an empty filter result. Example:
        // with selected {"A"} and stored profiles A and B, only A's model is built.
        Set<String> selected = configuration == null ? Set.of() : FilterUtils.getProfiles(configuration);
        // A LinkedHashSet keeps the order of profileService.getAll(), and models that
        // ProfileModel's equals treats as equal collapse into one.
        Set<ProfileModel> result = new LinkedHashSet<>();
        for (DomainProfileDto profile : profileService.getAll()) {
            // The check runs against the profile code, so a selected code with no stored profile
            // adds nothing.
            if (selected.isEmpty() || selected.contains(profile.getCode())) {
                result.add(create(profile, full, configuration));
            }
        }
        return result;
    }

    private ProfileModel create(DomainProfileDto profile, boolean full, ElementConfiguration configuration) {
        String code = profile.getCode();
        // Light models carry no description.
        ProfileModel model = new ProfileModel(code, full ? profile.getDescription() : null);
        if (full) {
            // Falls back to the listed DTO when no configuration details exist for the code.
            DomainProfileDto details = profileService.findConfigurationDetailsFor(code).orElse(profile);
            model.setConfiguration(toConfiguration(details));
            if (isContextIncluded(configuration)) {
                ContextTypesDefinitionService contextService = contextDefinitionService.getIfAvailable();
                if (contextService != null) {
                    // The context definition is looked up by profile code.
                    model.setContextDefinition(contextService.getBundleDef(code));
                }
            }
        }
        // Regions are loaded for light and full models alike, with the profile code passed as both
        // arguments.
        for (RegionDto region : regionService.getAllRegions(code, code)) {
            model.addRegion(create(region, full));
        }
        return model;
    }

    private RegionModel create(RegionDto region, boolean full) {
        RegionModel model = new RegionModel(region.getCode(), full ? region.getDescription() : null);
        // Versions are fetched by the region's id, not by its code.
        List<RegionVersionDto> versions = regionService.getRegionVersion(region.getId());
        for (RegionVersionDto version : versions) {
            model.addVersion(new RegionVersionModel(version.getNumber(), full ? version.getDescription() : null));
        }
        // Only the full model gets schedules, and RegionScheduleModelFactory converts each DTO.
        if (full) {
            for (RegionVersionScheduleDto schedule : regionService.getRegionSchedule(region.getId())) {
                model.addSchedule(RegionScheduleModelFactory.create(schedule));
            }
        }
        return model;
    }

    private static boolean isContextIncluded(ElementConfiguration configuration) {
        // Context is included by default. A null configuration, or one without a
        // ContextExportConfiguration item, gives true, and only an item with includeContext false
        // leaves it out.
        return configuration == null || configuration.getConfigurationItem(ContextExportConfiguration.class)
                .map(ContextExportConfiguration::isIncludeContext)
                .orElse(true);
    }

    /**
     * Copies the profile settings. The three useTagToFilter flags map to the model's shouldFilter
     * properties.
     */
    private static ProfileConfigurationModel toConfiguration(DomainProfileDto profile) {
        ProfileConfigurationModel model = new ProfileConfigurationModel();
        model.setDescription(profile.getDescription());
        model.setDefaultTag(profile.getDefaultTag());
        model.setAddTagAutomaticallyToNewParameters(profile.isAddTagAutomaticallyToNewParameters());
        model.setAddTagAutomaticallyToNewFunctions(profile.isAddTagAutomaticallyToNewFunctions());
        model.setAddTagAutomaticallyToNewFlows(profile.isAddTagAutomaticallyToNewFlows());
        model.setShouldFilterParameters(profile.isUseTagToFilterParameters());
        model.setShouldFilterFunctions(profile.isUseTagToFilterFunctions());
        model.setShouldFilterFlows(profile.isUseTagToFilterFlows());
        return model;
    }
}
