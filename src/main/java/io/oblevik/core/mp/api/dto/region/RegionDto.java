package io.oblevik.core.mp.api.dto.region;

import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A region of a profile. initialVersion is the number the first version gets when the region is
 * imported together with a version.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@EqualsAndHashCode(of = {"id", "code", "profileCode"})
public class RegionDto implements Serializable {

    // RegionDto.setDefaultInitialVersion assigns this value.
    public static final String DEFAULT_INITIAL_VERSION = "1";

    // Equality uses only id, code and profileCode. Description, dates, creator and initialVersion
    // do not affect equals or hashCode.
    private Integer id;
    private String code;
    private String description;
    private Date createdDate;
    private String createdBy;
    private String profileCode;
    private String initialVersion;

    // id and profileCode stay null here until they are set.
    public RegionDto(String code) {
        this.code = code;
    }

    public RegionDto(Integer id, String code) {
        this.id = id;
        this.code = code;
    }

    public RegionDto(Integer id, String code, String description, Date createdDate, String createdBy) {
        this(id, code);
        this.description = description;
        this.createdDate = createdDate;
        this.createdBy = createdBy;
    }

    public void setDefaultInitialVersion() {
        this.initialVersion = DEFAULT_INITIAL_VERSION;
    }

    public RegionDto copy() {
        // The constructor covers five fields and the setters add the other two, so the copy
        // carries all seven. createdDate is still the same Date object.
        RegionDto copy = new RegionDto(id, code, description, createdDate, createdBy);
        copy.setProfileCode(profileCode);
        copy.setInitialVersion(initialVersion);
        return copy;
    }
}
