/*
 * Drives the licence service, query repository, watcher and expiry notifier in a setup where no
 * key can be verified. It checks that activation and verification throw, that nothing lands in the
 * repository, and what the watcher and notifier write to the log. Request DTOs are validated
 * before the service acts, which shows up as ConstraintViolationException. The last test reads log
 * output through a Logback ListAppender attached to the package logger and detaches it in a
 * finally block so that later tests do not keep collecting into it.
 */
package io.oblevik.jobs.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import io.oblevik.JobTestSupport;
import io.oblevik.core.license.application.ActiveLicenseWatcher;
import io.oblevik.core.license.application.LicenseExpiryNotifier;
import io.oblevik.core.license.application.services.LicenseService;
import io.oblevik.core.license.application.services.dto.ActivateLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.DeactivateLicensesRequestDto;
import io.oblevik.core.license.application.services.dto.EncodeLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.VerifyLicenseRequestDto;
import io.oblevik.core.license.domain.model.LicenseNotFoundException;
import io.oblevik.core.license.query.LicenseQueryRepository;

import jakarta.validation.ConstraintViolationException;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * L1-L5: no public key ships, so every key is refused, nothing is stored, and the monitoring
 * reports that there is no valid licence.
 */
class LicenseJobTest extends JobTestSupport {

    @Autowired
    LicenseService licenseService;
    @Autowired
    LicenseQueryRepository licenseQueryRepository;
    @Autowired
    ActiveLicenseWatcher activeLicenseWatcher;
    @Autowired
    LicenseExpiryNotifier licenseExpiryNotifier;

    /**
     * The request carries only the key text.
     */
    private static ActivateLicenseRequestDto activation(String key) {
        return ActivateLicenseRequestDto.builder().license(key).build();
    }

    @Test
    void activationOfAnyKeyIsRefusedAndNothingIsStored() {
        // A key without markers and one wrapped in both markers both fail; only the exception type
        // is checked, not the cause.
        assertThatThrownBy(() -> licenseService.activate(activation("bm90IGEgbGljZW5jZQ==")))
                .isInstanceOf(RuntimeException.class);
        assertThatThrownBy(() -> licenseService.activate(activation(
                "---- BEGIN LICENSE ----\nbm90IGEgbGljZW5jZQ==\n---- END LICENSE ----")))
                .isInstanceOf(RuntimeException.class);
        // only one marker: the key structure itself is refused
        assertThatThrownBy(() -> licenseService.activate(activation("---- BEGIN LICENSE ----\nabc")))
                .hasMessageContaining("incorrect license structure");

        // Both the full listing and a lookup of id 1 stay empty, so the failed activations stored
        // nothing.
        assertThat(licenseQueryRepository.findAll()).isEmpty();
        assertThat(licenseQueryRepository.findById(1)).isEmpty();
    }

    @Test
    void verificationRefusesKeysAndFindsNoActiveLicence() {
        assertThatThrownBy(() -> licenseService.verify(
                VerifyLicenseRequestDto.builder().encodedLicense("bm90IGEgbGljZW5jZQ==").build()))
                .isInstanceOf(RuntimeException.class);
        // A request without an encoded licence fails bean validation before verification starts.
        assertThatThrownBy(() -> licenseService.verify(VerifyLicenseRequestDto.builder().build()))
                .isInstanceOf(ConstraintViolationException.class);

        // With nothing active, verifyActive returns a result whose licence is null instead of
        // throwing.
        assertThat(licenseService.verifyActive().getLicenseDto()).isNull();
    }

    @Test
    void deactivationNeedsIdsAndEncodingNeedsAStoredLicence() {
        // An empty id list is refused by validation.
        assertThatThrownBy(() -> licenseService.deactivate(DeactivateLicensesRequestDto.builder().ids(List.of()).build()))
                .isInstanceOf(ConstraintViolationException.class);
        // The message repeats the requested id, here 424242.
        assertThatThrownBy(() -> licenseService.encode(EncodeLicenseRequestDto.builder().licenseId(424242).build()))
                .isInstanceOf(LicenseNotFoundException.class)
                .hasMessage("License with id 424242 not found");
    }

    @Test
    void watcherReportsNoValidLicenceAndExpiryCheckStaysSilent() {
        // The cast needs Logback as the SLF4J backend; the logger name covers the whole licence
        // application package.
        Logger logger = (Logger) LoggerFactory.getLogger("io.oblevik.core.license.application");
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        // A ListAppender that has not been started drops events, so start precedes attaching it.
        appender.start();
        logger.addAppender(appender);
        try {
            activeLicenseWatcher.watch();
            assertThat(appender.list).extracting(ILoggingEvent::getFormattedMessage)
                    .contains("no valid license found!")
                    .doesNotContain("License verified");

            // Clearing the list leaves only the notifier's own events for the next assertion.
            appender.list.clear();
            licenseExpiryNotifier.checkExpiry();
            assertThat(appender.list).noneMatch(e -> e.getFormattedMessage().startsWith("License expires"));
        } finally {
            logger.detachAppender(appender);
        }
    }
}
