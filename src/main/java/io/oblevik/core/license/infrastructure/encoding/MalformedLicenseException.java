package io.oblevik.core.license.infrastructure.encoding;

import io.oblevik.core.license.domain.model.LicenseNotValidException;

/**
 * Raised for a licence text whose BEGIN/END markers are unbalanced or out of order.
 */
public class MalformedLicenseException extends LicenseNotValidException {

    public MalformedLicenseException(String msg) {
        super(msg);
    }
}
