/*
 * Asks the license service on a schedule to verify the active license and writes the outcome as a
 * framed block of log lines. watch wraps validate and catches any runtime exception, so it is
 * logged with its stack trace instead of being thrown to the scheduler. validate passes a
 * successful result to onValid and a verification failure to onNotValidException. Those choose one
 * of three PrintUtils blocks: verified license details, no valid license, or unverified license
 * details.
 */
package io.oblevik.core.license.application;

import io.oblevik.core.license.application.services.LicenseService;
import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.domain.model.License;
import io.oblevik.core.license.domain.model.LicenseNotActiveException;
import io.oblevik.core.license.domain.ports.inbound.VerifyActiveLicenseUseCase;
import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;

import java.text.SimpleDateFormat;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;

/**
 * Logs the active license state on a schedule. Delays come from the oblevik.studio.license.watcher
 * properties, and with a fixed delay the next run waits for the previous one to end.
 */
@AllArgsConstructor
@Slf4j
public class ActiveLicenseWatcher {

    private final LicenseService licenseService;

    @Scheduled(initialDelayString = "${oblevik.studio.license.watcher.initial-delay}",
            fixedDelayString = "${oblevik.studio.license.watcher.fixed-delay}")
    public void watch() {

        try {
            log.debug("checking active licenses");
            validate();
            log.debug("checking active licenses finished");
        } catch (RuntimeException e) {
            // The empty message leaves all detail to the logged exception and its stack trace.
            log.error("", e);
        }
    }

    private void validate() {

        try {

            // The DTO in a successful result may be null, and onValid handles that case.
            LicenseDto license = licenseService.verifyActive().getLicenseDto();
            onValid(license);

        } catch (VerifyActiveLicenseUseCase.ActiveLicenseVerificationFailedException exception) {
            // Only verification failures are handled here. Any other runtime exception reaches the
            // catch in watch.
            onNotValidException(exception);
        }
    }

    private void onNotValidException(VerifyActiveLicenseUseCase.ActiveLicenseVerificationFailedException exception) {
        // A LicenseNotActiveException cause means there is no active license, so no details are
        // printed. Any other cause prints the license carried by the exception.
        if (exception.getCause() instanceof LicenseNotActiveException) {
            PrintUtils.printNoValidInformation();
            return;
        }
        PrintUtils.printNotVerifiedInformation(exception.getLicense());
    }

    private void onValid(LicenseDto license) {
        // A successful verification without a DTO is reported the same way as having no active
        // license.
        if (license == null) {
            PrintUtils.printNoValidInformation();
            return;
        }
        PrintUtils.printInformation(license);
    }

    @Slf4j
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    private static final class PrintUtils {
        /**
         * Printed before and after each block so the block stands out in the log.
         */
        private static final String LICENSE_DECORATOR = "===================== LICENSE =====================";

        static void printNoValidInformation() {
            printHeader();
            log.info("no valid license found!");
            log.info("visit oblevik.io to obtain license");
            printFooter();
        }

        static void printInformation(LicenseDto license) {
            printHeader();
            log.info("License verified");
            log.info("active license info:");
            printInfo(license);
            printFooter();
        }

        /**
         * Prints from a DTO. The overload below prints the same fields from a License's details,
         * using the effective type.
         */
        private static void printInfo(LicenseDto license) {
            // SimpleDateFormat holds mutable state and is not thread-safe, so a formatter is
            // fetched from the pool on each call.
            SimpleDateFormat dateFormat = SimpleDateFormatPool.get("yyyy-MM-dd");
            log.info("valid from:{}", dateFormat.format(license.getValidFrom()));
            // Only the end date, CPU cores and special conditions are optional. The start date is
            // formatted unchecked, so it must be set.
            if (license.getValidTo() != null) {
                log.info("valid to:{}", dateFormat.format(license.getValidTo()));
            }
            log.info("license number:{}", license.getLicenseNumber());
            log.info("licensee:{}", license.getLicensee());
            log.info("license type:{}", license.getType());
            if (license.getPermittedCpuCores() != null) {
                log.info("permitted cpu cores:{}", license.getPermittedCpuCores());
            }
            if (license.getSpecialConditions() != null) {
                log.info("special conditions:{}", license.getSpecialConditions());
            }
        }

        static void printNotVerifiedInformation(License license) {
            printHeader();
            log.info("License cannot be verified");
            log.info("If you think you shouldn't see this information, please contact Oblevik team.");
            log.info("active license info:");
            printInfo(license);
            printFooter();
        }

        /**
         * Same layout as the DTO version, so both block kinds read alike in the log.
         */
        private static void printInfo(License license) {
            SimpleDateFormat dateFormat = SimpleDateFormatPool.get("yyyy-MM-dd");
            log.info("valid from:{}", dateFormat.format(license.getDetails().getValidFrom()));
            if (license.getDetails().getValidTo() != null) {
                log.info("valid to:{}", dateFormat.format(license.getDetails().getValidTo()));
            }
            log.info("license number:{}", license.getDetails().getLicenseNumber());
            log.info("licensee:{}", license.getDetails().getLicensee());
            log.info("license type:{}", license.getDetails().getEffectiveType());
            if (license.getDetails().getPermittedCpuCores() != null) {
                log.info("permitted cpu cores:{}", license.getDetails().getPermittedCpuCores());
            }
            if (license.getDetails().getSpecialConditions() != null) {
                log.info("special conditions:{}", license.getDetails().getSpecialConditions());
            }
        }

        private static void printHeader() {
            log.info(LICENSE_DECORATOR);
            // A blank line after the header, matched by one before the footer, separates the frame
            // from the details.
            log.info("");
        }

        private static void printFooter() {
            log.info("");
            log.info(LICENSE_DECORATOR);
        }
    }
}
