/*
 * Looks up the license that the JPA query reports as active for the current time, after that time
 * is passed through LicenseDetails.resetTime, and maps the stored entity to a SignedLicense. An
 * empty Optional passes through unchanged when no row matches.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa.repositories;

import io.oblevik.core.license.domain.model.LicenseDetails;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.FindActiveLicenseRepository;
import io.oblevik.core.license.infrastructure.persistence.jpa.LicenseJPAMapper;

import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class FindActiveRepository implements FindActiveLicenseRepository {

    private final LicenseJPAMapper licenseJPAMapper;
    private final LicenseJPARepository licenseJPARepository;

    /**
     * Finds active license
     *
     * @return active license
     */
    @Override
    public Optional<SignedLicense> findActive() {
        return licenseJPARepository.findActiveLicense(now()).map(licenseJPAMapper::mapToDomain);
    }

    /**
     * Builds the comparison date from the calendar that LicenseDetails.resetTime returns, not from
     * the raw current instant.
     */
    private Date now() {
        Calendar c = LicenseDetails.resetTime(Calendar.getInstance());
        return new Date(c.getTimeInMillis());
    }

}
