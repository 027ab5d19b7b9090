/*
 * Unchecked error for a region not found in a profile; the caller writes the message, and the
 * region and profile codes are kept for getters.
 */
package io.oblevik.core.exception.region;

import io.oblevik.runtime.exception.OblevikRuntimeException;

import lombok.Getter;

@Getter
public class RegionNotFoundException extends OblevikRuntimeException {

    private static final long serialVersionUID = -1597136175021264352L;
    private final String regionCode;
    private final String profileCode;

    public RegionNotFoundException(String regionCode, String profileCode, String msg) {
        super(msg);
        this.regionCode = regionCode;
        this.profileCode = profileCode;
    }

}
