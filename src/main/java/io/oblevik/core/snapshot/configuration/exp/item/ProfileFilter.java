/*
 * Profile-selection filter that stores its own copy of the chosen profile codes and exposes them
 * read-only through getProfilesToExport. FilterUtils.getProfiles reads it, and it applies to more
 * element kinds than any other item here.
 */
package io.oblevik.core.snapshot.configuration.exp.item;

import io.oblevik.common.utils.configuration.SingleConfigurationItem;
import io.oblevik.core.snapshot.SnapshotElement;

import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import lombok.ToString;

@ToString
public class ProfileFilter implements SingleConfigurationItem<SnapshotElement>{

    /**
     * The wrapped EnumSet covers five elements: PROFILE plus FUNCTION, FLOW, PARAM and DOMAIN.
     */
    private static final Set<SnapshotElement> APPLIES_TO_SET = Collections.unmodifiableSet(EnumSet.of(SnapshotElement.PROFILE,
            SnapshotElement.FUNCTION,
            SnapshotElement.FLOW,
            SnapshotElement.PARAM,
            SnapshotElement.DOMAIN)); //todo update when new functionality might be profiled

    @NotNull
    private final Set<String> selectedProfileCodes;

    public ProfileFilter(@NotNull Set<String> profileCodes) {
        // Copying into a private HashSet means later changes to the caller's set do not reach the
        // filter, and duplicate codes collapse. A null argument makes addAll throw
        // NullPointerException.
        this.selectedProfileCodes = new HashSet<>();
        this.selectedProfileCodes.addAll(profileCodes);
    }

    @NotNull
    public Set<String> getProfilesToExport() {
        // This is an unmodifiable view rather than a copy. It reflects the internal set, but
        // callers cannot change it.
        return Collections.unmodifiableSet(selectedProfileCodes);
    }

	@Override
	@NotNull
	public boolean applicableTo(final SnapshotElement snapshotElement) {
		return APPLIES_TO_SET.contains(snapshotElement);
	}
}
