package io.oblevik.core.mp.search.global.configuration;

import com.google.common.collect.ImmutableSet;

import io.oblevik.common.utils.configuration.SingleConfigurationItem;
import io.oblevik.core.mp.api.dto.Parameterisable;

import java.util.Set;

import lombok.Value;

/**
 * {@link SingleConfigurationItem} holding a set of elements to be filtered out of the search; applicable to
 * {@link GlobalSearchCategory#PARAMETER} and {@link GlobalSearchCategory#FUNCTION}.
 */
@Value
public class GlobalSearchElementFilterConfigurationItem implements SingleConfigurationItem<GlobalSearchCategory> {

    /**
     * Only FUNCTION and PARAMETER accept this filter; for any other category applicableTo is
     * false, whatever the set holds.
     */
    private static final Set<GlobalSearchCategory> ACCEPTABLE = ImmutableSet.of(GlobalSearchCategory.FUNCTION, GlobalSearchCategory.PARAMETER);

    Set<Parameterisable> elementsToBeFilteredOut;

    @Override
    public boolean applicableTo(GlobalSearchCategory configuredElement) {
        return ACCEPTABLE.contains(configuredElement);
    }
}
