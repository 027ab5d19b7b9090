/*
 * Immutable flag that FilterUtils.isSessionExport reads to decide whether an export comes from a
 * session. It applies to FUNCTION, FLOW and PARAM elements.
 */
package io.oblevik.core.snapshot.configuration.exp.item;

import io.oblevik.common.utils.configuration.SingleConfigurationItem;
import io.oblevik.core.snapshot.SnapshotElement;

import java.util.EnumSet;
import java.util.Set;

import lombok.Value;

@Value
public class FromSessionFilter implements SingleConfigurationItem<SnapshotElement> {

    private static final Set<SnapshotElement> APPLIES_TO = EnumSet.of(SnapshotElement.FUNCTION,
            SnapshotElement.FLOW, SnapshotElement.PARAM);

    boolean exportFromSession;

	@Override
	public boolean applicableTo(final SnapshotElement snapshotElement) {
		return appliesTo(snapshotElement);
	}

	public static boolean appliesTo(final SnapshotElement snapshotElement) {
		return APPLIES_TO.contains(snapshotElement);
	}
}
