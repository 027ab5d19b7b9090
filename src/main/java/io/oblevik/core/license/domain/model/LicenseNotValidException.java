/*
 * Domain exception that only passes its message on, thrown where a license fails its validity
 * checks.
 */
package io.oblevik.core.license.domain.model;

import io.oblevik.common.domain.OblevikDomainException;

public class LicenseNotValidException extends OblevikDomainException {

    public LicenseNotValidException(String msg) {
        super(msg);
    }

}
