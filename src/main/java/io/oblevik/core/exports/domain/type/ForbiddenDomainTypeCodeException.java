/*
 * Raised by the domain type export when some type codes fail the allowed-code check.
 */
package io.oblevik.core.exports.domain.type;

import io.oblevik.common.exception.OblevikException;

public class ForbiddenDomainTypeCodeException extends OblevikException {

    public ForbiddenDomainTypeCodeException(String msg) {
        super(msg);
    }
}
