/*
 * Loads all licenses every six hours, starting at once, and logs how soon the latest-expiring one
 * runs out. It logs an error under two weeks, a warning under four, and nothing otherwise. A
 * failed fetch is logged and that run skipped. A license without an end date suppresses all
 * output.
 */
package io.oblevik.core.license.application;

import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.query.LicenseQueryRepository;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;

@RequiredArgsConstructor
@Slf4j
public class LicenseExpiryNotifier {

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms between the end of one run and the start of the next.
     */
    private static final long FIXED_DELAY_6_HOURS_MS = 6L * 60 * 60 * 1000;
    private static final long DAYS_IN_WEEK = 7;
    private static final long WARN_WEEKS = 4;
    private static final long ERROR_WEEKS = 2;
    private final LicenseQueryRepository licenseQueryRepository;

    @Scheduled(fixedDelay = FIXED_DELAY_6_HOURS_MS, initialDelay = 0)
    public void checkExpiry() {
        List<LicenseDto> licenses;
        try {
            licenses = licenseQueryRepository.findAll();
        } catch (RuntimeException e) {
            log.error("Failed to fetch license list during expiry check", e);
            return;
        }
        // This must come before the filter below, which calls after on each validTo and needs it
        // non-null.
        if (licenses.stream().anyMatch(l -> l.getValidTo() == null)) {
            // Infinite license is active - no expiry warning needed
            return;
        }
        Date now = new Date();
        // Consider only licences which has future validTo date
        Optional<LicenseDto> latest = licenses.stream()
                .filter(license1 -> license1.getValidTo().after(now))
                .max(Comparator.comparing(LicenseDto::getValidTo));

        if (latest.isEmpty()) {
            // No license with a future expiry date - nothing to notify about
            return;
        }
        LicenseDto license = latest.get();
        // toDays truncates. 13 days 23 hours gives 13 days, then 13 / 7 = 1 week, which is below
        // 2, so an error. 20 days gives 2 weeks and a warning. 28 days gives 4 weeks and no
        // message.
        long daysUntilExpiry = TimeUnit.MILLISECONDS.toDays(license.getValidTo().getTime() - now.getTime());
        long weeksUntilExpiry = daysUntilExpiry / DAYS_IN_WEEK;
        if (weeksUntilExpiry < ERROR_WEEKS) {
            log.error("License expires in {} days (expiry date: {}, license type: {})",
                    daysUntilExpiry, license.getValidTo(), license.getType());
        } else if (weeksUntilExpiry < WARN_WEEKS) {
            log.warn("License expires in {} days (expiry date: {}, license type: {})",
                    daysUntilExpiry,
                    license.getValidTo(), license.getType());
        }
    }
}
