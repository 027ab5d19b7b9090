/*
 * Base decoder that strips carriage returns, pulls the key out of an optional BEGIN/END LICENSE
 * envelope, checks the markers and hands the inner text to a subclass's doDecode.
 */
package io.oblevik.core.license.infrastructure.encoding;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.LicenseDecoder;

import jakarta.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

@Slf4j
abstract class AbstractLicenseDecoder implements LicenseDecoder {

    @Override
    @NotNull
    public SignedLicense decode(@NotNull String encodedLicense) {
        encodedLicense = encodedLicense.replaceAll("\r", "");

        // Example: for "---- BEGIN LICENSE ----\nABC\n---- END LICENSE ----" start is 23, the
        // marker length, and end is 28, so the key is "\nABC\n"; an absent marker yields 0.
        int start = encodedLicense.contains("---- BEGIN LICENSE ----") ? encodedLicense.indexOf("---- BEGIN LICENSE ----") + "---- BEGIN LICENSE ----".length() : 0;
        int end = encodedLicense.contains("---- END LICENSE ----") ? encodedLicense.indexOf("---- END LICENSE ----") : 0;

        // Exactly one marker present, or END before the end of BEGIN, is rejected; no markers
        // means the whole text is the key.
        if(isMalformedFormat(start, end)) {
            throw new MalformedLicenseException("incorrect license structure, only key or key between ---- BEGIN LICENSE ---- and ---- END LICENSE ---- is correct format");
        }

        try {
            final String licenseKey = isLicenseKeyWithoutLineSeparators(start, end) ? encodedLicense : encodedLicense.substring(start, end);

            return doDecode(licenseKey);
        } catch (ArrayIndexOutOfBoundsException e) {
            log.error("could not parse license key content", e);
            return null;
        }
    }

    protected abstract SignedLicense doDecode(String encodedLicense);

    private boolean isMalformedFormat(int start, int end) {
        return start != 0 && end == 0 || start == 0 && end != 0 || start > end;
    }

    private boolean isLicenseKeyWithoutLineSeparators(int start, int end) {
        return start == 0 && end == 0;
    }
}
