/*
 * Immutable filter carrying a set of type strings, which FilterUtils.getHasTypeFilterValues
 * exposes. It accepts only FUNCTION and FLOW elements.
 */
package io.oblevik.core.snapshot.configuration.exp.item;

import com.google.common.collect.Sets;

import io.oblevik.common.utils.configuration.SingleConfigurationItem;
import io.oblevik.core.snapshot.SnapshotElement;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.Value;

@Value
public class HasTypeFunctionFilter implements SingleConfigurationItem<SnapshotElement> {
    /**
     * Unlike the other items aimed at FUNCTION and FLOW, PARAM is left out, so a type filter never
     * applies to parameters.
     */
    private static final Set<SnapshotElement> APPLIES_TO = Sets.immutableEnumSet(SnapshotElement.FUNCTION,
            SnapshotElement.FLOW);

    @NotNull
    private final Set<String> types;

    public static boolean appliesTo(SnapshotElement snapshotElement){
        return APPLIES_TO.contains(snapshotElement);
    }

    @Override
    public boolean applicableTo(SnapshotElement snapshotElement) {
        return HasTypeFunctionFilter.appliesTo(snapshotElement);
    }
}
