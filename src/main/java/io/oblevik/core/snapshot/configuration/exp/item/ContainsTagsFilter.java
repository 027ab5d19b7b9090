/*
 * Immutable filter holding the tags that FilterUtils.getContainsTagsFilterValues hands to callers.
 * It applies to FUNCTION, FLOW and PARAM elements.
 */
package io.oblevik.core.snapshot.configuration.exp.item;

import com.google.common.collect.Sets;

import io.oblevik.common.utils.configuration.SingleConfigurationItem;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.snapshot.SnapshotElement;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.Value;

@Value
public class ContainsTagsFilter implements SingleConfigurationItem<SnapshotElement> {
    private static final Set<SnapshotElement> APPLIES_TO = Sets.immutableEnumSet(SnapshotElement.FUNCTION,
            SnapshotElement.FLOW, SnapshotElement.PARAM);

    @NotNull
    private final Set<TagDto> tags;

    @Override
    public boolean applicableTo(SnapshotElement snapshotElement) {
        return appliesTo(snapshotElement);
    }

    public static boolean appliesTo(SnapshotElement snapshotElement) {
        return APPLIES_TO.contains(snapshotElement);
    }
}
