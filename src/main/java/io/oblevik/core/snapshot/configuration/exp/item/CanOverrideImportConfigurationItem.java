/*
 * Immutable boolean option read by FilterUtils.isOverrideImport. It decides whether existing
 * entries are overridden on import.
 */
package io.oblevik.core.snapshot.configuration.exp.item;

import io.oblevik.common.utils.configuration.SingleConfigurationItem;
import io.oblevik.core.snapshot.SnapshotElement;

import jakarta.validation.constraints.NotNull;

import java.util.EnumSet;
import java.util.Set;

import lombok.Value;

@Value
public class CanOverrideImportConfigurationItem implements SingleConfigurationItem<SnapshotElement> {

    /**
     * Only TAG and PROFILE accept this item, which is a disjoint set from the FUNCTION, FLOW and
     * PARAM group that most other items here target.
     */
    private static final Set<SnapshotElement> APPLIES_TO = EnumSet.of(SnapshotElement.TAG, SnapshotElement.PROFILE);

    @NotNull
    boolean overrideIfExists;

	@Override
	public boolean applicableTo(final SnapshotElement configuredElement) {
		return appliesTo(configuredElement);
	}

	public static boolean appliesTo(final SnapshotElement snapshotElement) {
		return APPLIES_TO.contains(snapshotElement);
	}
}
