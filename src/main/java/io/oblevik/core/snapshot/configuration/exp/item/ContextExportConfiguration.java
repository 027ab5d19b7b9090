/*
 * Immutable flag stating whether context is included when exporting. It applies to the PROFILE
 * element only.
 */
package io.oblevik.core.snapshot.configuration.exp.item;

import io.oblevik.common.utils.configuration.SingleConfigurationItem;
import io.oblevik.core.snapshot.SnapshotElement;

import lombok.Value;

@Value
public class ContextExportConfiguration implements SingleConfigurationItem<SnapshotElement> {

    boolean includeContext;

	@Override
	public boolean applicableTo(final SnapshotElement snapshotElement) {
		// Identity comparison works because enum constants are singletons, and a null element
		// simply yields false.
		return snapshotElement == SnapshotElement.PROFILE;
	}
}
