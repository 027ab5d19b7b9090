/*
 * Declares reads and writes of domain profiles as DomainProfileDto values, keyed by profile code
 * strings.
 */
package io.oblevik.core.mp.service.domain;

import io.oblevik.core.mp.api.dto.domain.DomainProfileDto;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;

public interface DomainProfileService {

    List<DomainProfileDto> getAll();

    List<DomainProfileDto> getAllWithDetails();

    List<String> getAllProfilesCodes();

    Optional<DomainProfileDto> findConfigurationDetailsFor(String profileCode);

    void deleteProfileIfNotUsedOrThrow(String profileCode);

    void updateExistingProfile(DomainProfileDto newProfile, String currentProfileCode);

    void updateProfileConfiguration(DomainProfileDto newProfile, String currentProfileCode);

    DomainProfileDto findByCode(@NotNull String profileCode);

    void save(DomainProfileDto copied);

    boolean exists(@NotNull String code);

    List<DomainProfileDto> getAllUserAllowedProfiles();
}
