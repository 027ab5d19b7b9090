/*
 * Activates a license from its encoded form by decoding it, rejecting it if a license with the
 * same number is already stored, running the shared verifier and expiry checks, and then saving
 * it. After saving, it logs the effective type, publishes an activation event and returns the
 * saved license.
 */
package io.oblevik.core.license.domain.ports.inbound;

import io.oblevik.common.domain.SelfValidating;
import io.oblevik.core.license.domain.events.LicenseActivatedEvent;
import io.oblevik.core.license.domain.model.License;
import io.oblevik.core.license.domain.model.LicenseAlreadyActivatedException;
import io.oblevik.core.license.domain.model.LicenseNotValidException;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByNumberRepository;
import io.oblevik.core.license.domain.ports.outbound.LicenseDecoder;
import io.oblevik.core.license.domain.ports.outbound.LicenseEventPublisher;
import io.oblevik.core.license.domain.ports.outbound.SaveLicenseRepository;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

@RequiredArgsConstructor
@Slf4j
public class ActivateLicenseUseCase {

    private final LicenseDecoder licenseDecoder;
    private final LicenseEventPublisher licenseEventPublisher;
    private final VerifyLicenseUseCase verifyLicenseUseCase;
    private final SaveLicenseRepository saveLicenseRepository;
    private final FindLicenseByNumberRepository findLicenseByNumberRepository;

    @NotNull
    public SignedLicense activate(@NotNull Command command) throws LicenseNotValidException {
        var encodedLicense = command.encodedLicense;
        var license = licenseDecoder.decode(encodedLicense);

        // The duplicate check runs before verification, so a license submitted a second time fails
        // with LicenseAlreadyActivatedException even if its signature or expiry would also fail.
        Optional<License> licenseByNumber = findLicenseByNumberRepository.findByLicenseNumber(license.getDetails().getLicenseNumber());
        if (licenseByNumber.isPresent()) {
            throw new LicenseAlreadyActivatedException("License activated before");
        }
        verifyLicenseUseCase.verify(license);

        // The variable is reassigned to the repository's result, so the log line, the event and
        // the return value all use the saved instance rather than the decoded one.
        license = saveLicenseRepository.save(license);

        log.info("License imported successfully (license type: {})", license.getDetails().getEffectiveType());
        // Publishing follows the save, so no activation event is sent when saving throws.
        licenseEventPublisher.publish(new LicenseActivatedEvent(license));

        return license;
    }

    @Value
    public static class Command extends SelfValidating<Command> {
        @NotNull
        String encodedLicense;

        public Command(String encodedLicense) {
            this.encodedLicense = encodedLicense;
            this.validate();
        }
    }
}
