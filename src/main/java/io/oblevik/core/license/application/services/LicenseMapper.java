/*
 * Flattens a signed license into a LicenseDto. The id comes from the signed wrapper and every
 * other field comes from its LicenseDetails.
 */
package io.oblevik.core.license.application.services;

import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.domain.model.LicenseDetails;
import io.oblevik.core.license.domain.model.SignedLicense;

class LicenseMapper {

    LicenseDto mapToDto(SignedLicense signedLicense) {
        // Neither signedLicense nor its details may be null, because either would throw a
        // NullPointerException in the calls below. VerifyActiveMapper checks for null before it
        // calls this method for that reason.
        LicenseDetails licenseDetails = signedLicense.getDetails();
        return LicenseDto.builder()
                .id(signedLicense.getId())
                .validFrom(licenseDetails.getValidFrom())
                .validTo(licenseDetails.getValidTo())
                .licenseNumber(licenseDetails.getLicenseNumber())
                .licensee(licenseDetails.getLicensee())
                .permittedCpuCores(licenseDetails.getPermittedCpuCores())
                .specialConditions(licenseDetails.getSpecialConditions())
                .type(licenseDetails.getEffectiveType())
                .build();
    }
}
