/*
 * Region data extended with the version a user has switched to and the visible version, so the two
 * can be compared.
 */
package io.oblevik.core.mp.api.dto.region;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class RegionMyViewDto extends RegionDto {
    /**
     * These constants hold the names of the two version fields below.
     */
    public static final String PROPERTY_SWITCH = "switchedVersion";
    public static final String PROPERTY_VISIBLE = "visibleVersion";

    private String switchedVersion;
    private String visibleVersion;

    public RegionMyViewDto() {
        this(null);
    }

    public RegionMyViewDto(final String code) {
        super(code);
    }

    public RegionMyViewDto(final Integer id, final String code, final String description, final Date createdDate,
            final String createdBy) {
        super(id, code, description, createdDate, createdBy);
    }

    public RegionMyViewDto(final Integer id, final String code, final String description, final Date createdDate,
            final String createdBy, final String userVersion, final String visibleVersion) {
        super(id, code, description, createdDate, createdBy);
        // A null user version falls back to the visible one, so null and "3" give a switched
        // version of "3", while "5" and "3" keep "5".
        this.switchedVersion = userVersion == null ? visibleVersion : userVersion;
        this.visibleVersion = visibleVersion;
    }

    /**
     * Needs a non-null switchedVersion, which only the seven-argument constructor with a non-null
     * version sets; otherwise equals is called on null and throws NullPointerException. For
     * example, "5" against "3" gives true.
     */
    public boolean isNotSystemVersion() {
        return !switchedVersion.equals(visibleVersion);
    }
}
