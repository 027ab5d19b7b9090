/*
 * Unchecked error for a missing version of a region in a profile; the caller supplies the message,
 * and the region code, version number and profile code are kept for getters.
 */
package io.oblevik.core.exception.region;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import lombok.Getter;

@Getter
public class RegionVersionNotFoundException extends OblevikRuntimeException {

    private static final long serialVersionUID = -2548350412953031031L;
    private final String regionCode;
    private final String versionNumber;
    private final String profileCode;

    public RegionVersionNotFoundException(String regionCode, String versionNumber, String profileCode, String msg) {
        super(msg);
        this.regionCode = regionCode;
        this.versionNumber = versionNumber;
        this.profileCode = profileCode;
    }

}
