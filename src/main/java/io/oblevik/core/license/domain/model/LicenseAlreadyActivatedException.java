/*
 * Domain exception that only passes its message to the shared Oblevik domain exception base.
 */
package io.oblevik.core.license.domain.model;

import io.oblevik.common.domain.OblevikDomainException;

public class LicenseAlreadyActivatedException extends OblevikDomainException {

    public LicenseAlreadyActivatedException(String msg) {
        super(msg);
    }
}
