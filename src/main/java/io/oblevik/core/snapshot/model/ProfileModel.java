/*
 * Holds a profile's name, description, regions, context definition and configuration, and lets a
 * visitor walk the profile and then its regions.
 */
package io.oblevik.core.snapshot.model;

import io.oblevik.core.snapshot.model.visitor.ProfileVisitable;
import io.oblevik.core.snapshot.model.visitor.ProfileVisitor;
import io.oblevik.runtime.model.def.BundleDef;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(of = {"displayName", "contextDefinition"})
public final class ProfileModel implements ProfileVisitable {

	private final String displayName;
	private final String description;
	// A HashSet drops a region equal to one already added, and it gives no fixed iteration order.
	private final Set<RegionModel> regions = new HashSet<>();

	private BundleDef contextDefinition;

	@Setter
	private ProfileConfigurationModel configuration;

	public ProfileModel(final String displayName, final String description) {
		this.displayName = displayName;
		this.description = description;
	}

	public void addRegion(final RegionModel regionModel) {
		regions.add(regionModel);
	}

	public void setContextDefinition(final BundleDef contextDefinition) {
		this.contextDefinition = contextDefinition;
	}

	// The visitor sees the profile before any region; an IOException from any visit stops the
	// walk.
	@Override
	public void accept(final ProfileVisitor visitor) throws IOException {
		visitor.visitProfile(this);
		for (final RegionModel region : regions) {
			region.accept(visitor);
		}
	}

}
