package io.oblevik.core.snapshot.model;

import io.oblevik.core.snapshot.model.visitor.ProfileVisitable;
import io.oblevik.core.snapshot.model.visitor.ProfileVisitor;
import io.oblevik.runtime.core.datasource.snapshot.version.RegionScheduleModel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A region of a profile with its versions and schedule; the display name is the region code.
 * Equality uses the display name only (regions are kept in a set of the profile).
 */
@Getter
@ToString
@EqualsAndHashCode(of = "displayName")
public final class RegionModel implements ProfileVisitable {

    private final String displayName;
    private final String description;
    private final List<RegionVersionModel> versions = new ArrayList<>();
    private final List<RegionScheduleModel> schedules = new ArrayList<>();

    public RegionModel(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    public void addVersion(RegionVersionModel version) {
        versions.add(version);
    }

    public void addSchedule(RegionScheduleModel schedule) {
        schedules.add(schedule);
    }

    /**
     * The region first, then each of its versions.
     */
    @Override
    public void accept(ProfileVisitor visitor) throws IOException {
        visitor.visitRegion(this);
        for (RegionVersionModel version : versions) {
            visitor.visitRegionVersion(version);
        }
    }
}
