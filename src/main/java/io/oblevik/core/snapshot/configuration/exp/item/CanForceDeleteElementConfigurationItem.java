/*
 * Immutable boolean option read by FilterUtils.isForceDelete. It applies to FUNCTION, FLOW and
 * PARAM elements.
 */
package io.oblevik.core.snapshot.configuration.exp.item;

import io.oblevik.common.utils.configuration.SingleConfigurationItem;
import io.oblevik.core.snapshot.SnapshotElement;

import java.util.EnumSet;
import java.util.Set;

import lombok.Value;

@Value
public class CanForceDeleteElementConfigurationItem implements SingleConfigurationItem<SnapshotElement> {

    /**
     * Unlike the delete item, DOMAIN is not included, so a force flag configured for a domain is
     * not applicable even though plain deletion is.
     */
    private static final Set<SnapshotElement> APPLIES_TO = EnumSet.of(SnapshotElement.FUNCTION,
                                                                          SnapshotElement.FLOW, SnapshotElement.PARAM);

    boolean force;

	@Override
	public boolean applicableTo(final SnapshotElement snapshotElement) {
		return appliesTo(snapshotElement);
	}

	public static boolean appliesTo(final SnapshotElement snapshotElement) {
		return APPLIES_TO.contains(snapshotElement);
	}
}
