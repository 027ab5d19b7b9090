/*
 * Every five minutes, after a first run one minute from startup, asks the license service for the
 * active license and hands any license returned to the exceedance evaluator. A failed verification
 * or a missing license skips that run's evaluation with a log line.
 */
package io.oblevik.core.diagnostic.job;

import io.oblevik.core.license.application.services.LicenseService;
import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.domain.ports.inbound.VerifyActiveLicenseUseCase;
import io.oblevik.core.mp.service.job.AbstractJob;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LicenseCpuExceedanceJob extends AbstractJob {
    private static final long INITIAL_DELAY_ONE_MINUTE_MS = 60_000L;
    private static final long FIXED_DELAY_FIVE_MINUTES_MS = 300_000L;

    private final LicenseService licenseService;
    private final LicenseCpuExceedanceEvaluator evaluator;

    @Scheduled(initialDelay = INITIAL_DELAY_ONE_MINUTE_MS, fixedDelay = FIXED_DELAY_FIVE_MINUTES_MS)
    public void run() {
        onRun();
    }

    @Override
    protected void doRun() {
        log.info("License CPU exceedance job started");
        LicenseDto licenseDto = resolveActiveLicense();
        if (licenseDto != null) {
            evaluator.evaluate(licenseDto);
        }
        log.info("License CPU exceedance job finished");
    }

    private LicenseDto resolveActiveLicense() {
        // Only the verification-failed exception is caught and turned into null; any other
        // exception leaves this method.
        try {
            LicenseDto licenseDto = licenseService.verifyActive().getLicenseDto();
            // A successful verification can still carry no license; the null is passed on, and
            // doRun then skips the evaluator.
            if (licenseDto == null) {
                log.debug("License CPU exceedance evaluation skipped: no active license");
            }
            return licenseDto;
        } catch (VerifyActiveLicenseUseCase.ActiveLicenseVerificationFailedException e) {
            log.warn("License CPU exceedance evaluation skipped: active license verification failed", e);
            return null;
        }
    }
}
