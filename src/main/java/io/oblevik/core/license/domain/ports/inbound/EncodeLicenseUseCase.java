/*
 * Turns a stored license back into its string form by looking it up by id, passing it to the
 * encoder when found, and throwing LicenseNotFoundException otherwise.
 */
package io.oblevik.core.license.domain.ports.inbound;

import io.oblevik.core.license.domain.model.LicenseNotFoundException;
import io.oblevik.core.license.domain.ports.outbound.FindLicenseByIdRepository;
import io.oblevik.core.license.domain.ports.outbound.LicenseEncoder;

import jakarta.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;
import lombok.Value;

@RequiredArgsConstructor
public class EncodeLicenseUseCase {

    private final LicenseEncoder licenseEncoder;
    private final FindLicenseByIdRepository findLicenseByIdRepository;

    @NotNull
    public String encode(@NotNull Command command) throws LicenseNotFoundException {
        var licenseId = command.licenseId;
        return findLicenseByIdRepository.findById(command.licenseId)
                .map(licenseEncoder::encode)
                .orElseThrow(() -> new LicenseNotFoundException(String.format("License with id %s not found", licenseId)));
    }

    @Value
    public static class Command {
        /**
         * The id is a primitive int, so this command cannot carry a null id.
         */
        int licenseId;
    }
}
