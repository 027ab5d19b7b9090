package io.oblevik.core.license.domain.model;

/**
 * Raised for a licence outside its validity period: expired, or not valid yet.
 */
public class LicenseNotActiveException extends LicenseNotValidException {

    public LicenseNotActiveException(String msg) {
        super(msg);
    }
}
