package io.oblevik.core.mp.api.dto.region;

import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A version of a region. Two DTOs stand for the same version when id, region and number agree.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@EqualsAndHashCode(of = {"id", "regionId", "regionCode", "number"})
public class RegionVersionDto implements Serializable {

    private Integer id;
    private Integer regionId;
    private String regionCode;
    /** Version number as text; numeric in practice (see getNumberAsInt). */
    private String number;
    private String description;
    private Date createdDate;
    private String createdBy;
    private boolean active;
    private boolean editionDisable;

    /**
     * @throws NumberFormatException when the number is not an integer
     */
    public int getNumberAsInt() {
        return Integer.parseInt(number.trim());
    }

    public RegionVersionDto copy() {
        RegionVersionDto copy = new RegionVersionDto();
        copy.setId(id);
        copy.setRegionId(regionId);
        copy.setRegionCode(regionCode);
        copy.setNumber(number);
        copy.setDescription(description);
        copy.setCreatedDate(createdDate);
        copy.setCreatedBy(createdBy);
        copy.setActive(active);
        copy.setEditionDisable(editionDisable);
        return copy;
    }
}
