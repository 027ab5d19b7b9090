/*
 * Holds one region version. Equality and hash ignore description and profile, so two versions that
 * differ only in those fields compare equal.
 */
package io.oblevik.core.mp.manager.model;

import io.oblevik.core.mp.api.dto.region.RegionVersionDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class VersionData {

    private int id;
    private int regionId;
    private String regionCode;
    private String number;
    private boolean active;
    @EqualsAndHashCode.Exclude
    private String description;
    @EqualsAndHashCode.Exclude
    private String profile;

    public VersionData(int id, int regionId, String regionCode, String profile, String number, Integer active, String description) {
        this.id = id;
        this.regionId = regionId;
        this.regionCode = regionCode;
        this.number = number;
        // Only 1 marks the version as active and every other value gives false; a null active
        // throws on unboxing.
        this.active = active == 1;
        this.description = description;
        this.profile = profile;
    }

    /**
     * The profile is not copied, so the DTO carries no profile code.
     */
    public RegionVersionDto toDto() {
        RegionVersionDto dto = new RegionVersionDto();
        dto.setId(id);
        dto.setRegionId(regionId);
        dto.setRegionCode(regionCode);
        dto.setNumber(number);
        dto.setActive(active);
        dto.setDescription(description);
        return dto;
    }
}
