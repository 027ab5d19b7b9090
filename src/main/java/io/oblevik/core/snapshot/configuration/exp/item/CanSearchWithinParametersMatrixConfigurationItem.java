/*
 * Immutable boolean option read by FilterUtils.isSearchWithinMatrix. It applies to FUNCTION, FLOW
 * and PARAM elements, and its static appliesTo lets callers check an element before an item
 * exists.
 */
package io.oblevik.core.snapshot.configuration.exp.item;

import com.google.common.collect.Sets;

import io.oblevik.common.utils.configuration.SingleConfigurationItem;
import io.oblevik.core.snapshot.SnapshotElement;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.Value;

@Value
public class CanSearchWithinParametersMatrixConfigurationItem implements SingleConfigurationItem<SnapshotElement> {

    /**
     * The set is immutable and shares its members with the force-delete item, but it is declared
     * separately, so the two can diverge.
     */
    private static final Set<SnapshotElement> APPLIES_TO = Sets.immutableEnumSet(SnapshotElement.FUNCTION,
                                                                                    SnapshotElement.FLOW, SnapshotElement.PARAM);

    @NotNull
    boolean searchWithin;

	@Override
	public boolean applicableTo(final SnapshotElement snapshotElement) {
		return appliesTo(snapshotElement);
	}

	public static boolean appliesTo(final SnapshotElement snapshotElement) {
		return APPLIES_TO.contains(snapshotElement);
	}
}
