package io.oblevik.core.mp.api.dto.region;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One entry of a region schedule: from validFrom on, the given version is the valid one, and it
 * may be edited until editableTo. validTo is not stored: it is the validFrom of the next entry.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class RegionVersionScheduleDto implements Serializable {

    private Integer id;
    private Integer regionVersionId;
    private String number;
    private String description;
    private Date validFrom;
    private Date validTo;
    private Date editableTo;
}
