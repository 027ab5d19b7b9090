/*
 * Converts a domain profile entity to its DTO and back, flattening the profile's configuration
 * into plain DTO fields. toDto copies the code and description, plus the default tag and six flags
 * only when a configuration is attached. toModel always builds a new profile and a new
 * configuration linked to each other, so a saved model carries both.
 */
package io.oblevik.core.mp.service.converter;

import io.oblevik.core.domain.DomainProfile;
import io.oblevik.core.domain.ProfileConfiguration;
import io.oblevik.core.mp.api.dto.domain.DomainProfileDto;

/**
 * Domain profile and its configuration (default tag, automatic tagging and tag filtering flags).
 */
public class DomainProfileConverter extends AbstractModelConverter<DomainProfile, DomainProfileDto> {

    /**
     * The configuration is read only when the profile was loaded with its details; otherwise the
     * flags keep their defaults.
     */
    @Override
    public DomainProfileDto toDto(DomainProfile model) {
        // A new DTO is built on every call; with no configuration attached, the default tag and
        // every flag keep whatever values a fresh DomainProfileDto starts with.
        DomainProfileDto dto = new DomainProfileDto();
        dto.setCode(model.getCode());
        dto.setDescription(model.getDescription());
        ProfileConfiguration conf = model.getProfileConfiguration();
        if (conf != null) {
            dto.setDefaultTag(conf.getDefaultTag());
            dto.setAddTagAutomaticallyToNewParameters(conf.isAddTagAutomaticallyToNewParameters());
            dto.setAddTagAutomaticallyToNewFunctions(conf.isAddTagAutomaticallyToNewFunctions());
            dto.setAddTagAutomaticallyToNewFlows(conf.isAddTagAutomaticallyToNewFlows());
            // The DTO's useTagToFilter* fields map one to one onto the configuration's
            // shouldFilter* fields, for parameters, functions and flows.
            dto.setUseTagToFilterParameters(conf.isShouldFilterParameters());
            dto.setUseTagToFilterFunctions(conf.isShouldFilterFunctions());
            dto.setUseTagToFilterFlows(conf.isShouldFilterFlows());
        }
        return dto;
    }

    /**
     * Always builds the configuration too, sharing the profile's code.
     */
    @Override
    public DomainProfile toModel(DomainProfileDto dto) {
        DomainProfile profile = new DomainProfile();
        // A null code is not copied, so the profile keeps the code a new DomainProfile starts with
        // instead of having it set to null.
        if (dto.getCode() != null) {
            profile.setCode(dto.getCode());
        }
        profile.setDescription(dto.getDescription());
        ProfileConfiguration conf = new ProfileConfiguration();
        // The configuration's code is read back from the profile after the code step above, so it
        // matches the DTO code when one was given.
        conf.setCode(profile.getCode());
        // The link is set on both sides (here and when the profile receives the configuration
        // below), so the configuration points at its profile and the profile holds it.
        conf.setProfile(profile);
        conf.setDefaultTag(dto.getDefaultTag());
        conf.setAddTagAutomaticallyToNewParameters(dto.isAddTagAutomaticallyToNewParameters());
        conf.setAddTagAutomaticallyToNewFunctions(dto.isAddTagAutomaticallyToNewFunctions());
        conf.setAddTagAutomaticallyToNewFlows(dto.isAddTagAutomaticallyToNewFlows());
        conf.setShouldFilterParameters(dto.isUseTagToFilterParameters());
        conf.setShouldFilterFunctions(dto.isUseTagToFilterFunctions());
        conf.setShouldFilterFlows(dto.isUseTagToFilterFlows());
        profile.setProfileConfiguration(conf);
        return profile;
    }
}
