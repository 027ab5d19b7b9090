/*
 * Configuration item carrying a set of profile names as a search filter; it applies to the DOMAIN
 * category only.
 */
package io.oblevik.core.mp.search.global.configuration;

import com.google.common.collect.ImmutableSet;

import io.oblevik.common.utils.configuration.SingleConfigurationItem;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.Value;

@Value
public class ProfileFilterConfigurationItem implements SingleConfigurationItem<GlobalSearchCategory> {
    private static final Set<GlobalSearchCategory> ACCEPTABLE = ImmutableSet.of(GlobalSearchCategory.DOMAIN);

    Set<String> profiles;

    @Override
    public @NotNull boolean applicableTo(@NotNull GlobalSearchCategory configuredElement) {
        // Every category except DOMAIN gives false.
        return ACCEPTABLE.contains(configuredElement);
    }
}
