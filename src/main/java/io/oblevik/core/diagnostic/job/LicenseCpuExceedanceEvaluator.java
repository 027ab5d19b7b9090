/*
 * Tracks license CPU exceedance episodes from the one-minute CPU usage rows. evaluate picks a
 * cursor, loads the usage rows after it in time order, and feeds each row's peak through
 * processBucket. processBucket compares the peak with the permitted core count: above the limit is
 * CRITICAL, above 80% of it is WARNING, and anything else is no breach. A single open episode,
 * marked by a null end timestamp, is carried from row to row, where it may be extended, closed, or
 * closed and replaced. All of this runs in one transaction with one captured now, so every row's
 * freshness is judged against the same instant.
 */
package io.oblevik.core.diagnostic.job;

import io.oblevik.core.diagnostic.dao.DiagnosticCpuUsageRepository;
import io.oblevik.core.diagnostic.dao.DiagnosticLicenseCpuExceedanceRepository;
import io.oblevik.core.diagnostic.domain.DiagnosticCpuUsageEntity;
import io.oblevik.core.diagnostic.domain.DiagnosticLicenseCpuExceedanceEntity;
import io.oblevik.core.diagnostic.domain.LicenseCpuExceedanceSeverity;
import io.oblevik.core.license.application.services.dto.LicenseDto;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class LicenseCpuExceedanceEvaluator {
    private static final double WARNING_THRESHOLD_RATIO = 0.80;
    // max age of a bucket still treated as fresh; also the lookback window for the cursor
    private static final Duration MONITORING_GAP = Duration.ofMinutes(15);

    private final DiagnosticCpuUsageRepository cpuUsageRepository;
    private final DiagnosticLicenseCpuExceedanceRepository exceedanceRepository;

    @Transactional
    public void evaluate(LicenseDto licenseDto) {
        Integer permittedCpuCores = licenseDto.getPermittedCpuCores();
        // Without a core count there is nothing to compare against; the null check also keeps the
        // unboxing on the next line from throwing.
        if (permittedCpuCores == null) {
            log.debug("License CPU exceedance evaluation skipped: permittedCpuCores is null");
            return;
        }

        int limit = permittedCpuCores;
        String licenseNumber = licenseDto.getLicenseNumber();

        Optional<DiagnosticCpuUsageEntity> latestSampleOpt = cpuUsageRepository.findTopByOrderByTimestampDesc();
        if (latestSampleOpt.isEmpty()) {
            log.debug("License CPU exceedance evaluation skipped: no CPU usage sample available");
            return;
        }
        LocalDateTime latestTimestamp = latestSampleOpt.get().getTimestamp();
        LocalDateTime now = LocalDateTime.now();

        // Newest open episode by start, if any; it seeds the state that the loop passes from row
        // to row.
        DiagnosticLicenseCpuExceedanceEntity openEpisode = exceedanceRepository
                .findTopByEndTimestampIsNullOrderByStartTimestampDesc()
                .orElse(null);

        LocalDateTime cursor = resolveCursor(openEpisode, latestTimestamp);

        List<DiagnosticCpuUsageEntity> buckets = cpuUsageRepository
                .findByTimestampGreaterThanOrderByTimestampAsc(cursor);

        // Each call returns the episode open after that row, or null, and that result becomes the
        // input for the next row.
        for (DiagnosticCpuUsageEntity bucket : buckets) {
            openEpisode = processBucket(openEpisode, bucket, now, limit, licenseNumber);
        }
    }

    private LocalDateTime resolveCursor(DiagnosticLicenseCpuExceedanceEntity openEpisode,
                                        LocalDateTime latestTimestamp) {
        LocalDateTime cursor;
        // With an open episode the scan resumes just after its start; the query is strictly
        // greater, so the starting row itself is not revisited.
        if (openEpisode != null) {
            cursor = openEpisode.getStartTimestamp();
        } else {
            // Without an open episode the scan looks back 15 minutes from the newest row, or
            // starts at the most recent closed episode's end when that end is inside the window.
            // Example: newest row 10:30, lookback 10:15; an end at 10:20 moves the cursor to
            // 10:20, while an end at 10:10 leaves it at 10:15.
            LocalDateTime lookbackStart = latestTimestamp.minus(MONITORING_GAP);
            cursor = exceedanceRepository
                    .findTopByEndTimestampIsNotNullOrderByEndTimestampDesc()
                    .map(DiagnosticLicenseCpuExceedanceEntity::getEndTimestamp)
                    .filter(end -> end.isAfter(lookbackStart))
                    .orElse(lookbackStart);
        }

        // Clamping to one nanosecond before the newest row lets a strictly-later query still
        // return that row when the cursor landed on or past it; a closed episode ending 10:30 with
        // newest row 10:30 gives 10:29:59.999999999.
        LocalDateTime latestFloor = latestTimestamp.minusNanos(1);
        return cursor.isAfter(latestFloor) ? latestFloor : cursor;
    }

    private DiagnosticLicenseCpuExceedanceEntity processBucket(DiagnosticLicenseCpuExceedanceEntity openEpisode,
                                                               DiagnosticCpuUsageEntity bucket,
                                                               LocalDateTime now,
                                                               int limit,
                                                               String licenseNumber) {
        // The peak, not the average, is what is compared with the limit.
        double usage = bucket.getPeak();
        LocalDateTime timestamp = bucket.getTimestamp();
        // The bound is inclusive: with now at 10:20, a row stamped 10:05 is fresh and one stamped
        // 10:04 is not.
        boolean fresh = Duration.between(timestamp, now).compareTo(MONITORING_GAP) <= 0;
        LicenseCpuExceedanceSeverity currentLevel = evaluateLevel(usage, limit);

        if (openEpisode != null) {
            return handleOpenedEpisode(openEpisode, fresh, timestamp, currentLevel, usage, limit, licenseNumber);
        }
        return handleNoOpenedEpisode(fresh, timestamp, currentLevel, usage, limit, licenseNumber);
    }

    /**
     * Handles a bucket when an open episode exists: closes it on a monitoring gap or level drop,
     * updates the peak while usage stays at the same severity, or closes and reopens on a severity shift.
     */
    private DiagnosticLicenseCpuExceedanceEntity handleOpenedEpisode(DiagnosticLicenseCpuExceedanceEntity openedEpisode,
                                                                     boolean fresh,
                                                                     LocalDateTime timestamp,
                                                                     LicenseCpuExceedanceSeverity currentLevel,
                                                                     double usage,
                                                                     int limit,
                                                                     String licenseNumber) {
        // A stale row ends the episode at that row's timestamp, and the null return means later
        // rows can only open a new episode, which again requires freshness.
        if (!fresh) {
            closeEpisode(openedEpisode, timestamp, "monitoring gap");
            return null;
        }
        // Usage fell to 80% of the limit or below; the episode is closed without a reason suffix.
        if (currentLevel == null) {
            closeEpisode(openedEpisode, timestamp, null);
            return null;
        }
        // The same severity keeps the start time and raises the stored peak only when this row is
        // higher.
        if (currentLevel == openedEpisode.getSeverity()) {
            openedEpisode.setPeakCpuUsage(Math.max(openedEpisode.getPeakCpuUsage(), usage));
            exceedanceRepository.save(openedEpisode);
            log.debug("License CPU exceedance episode updated: severity={}, peak={}",
                    currentLevel, openedEpisode.getPeakCpuUsage());
            return openedEpisode;
        }
        // Severity changed in either direction: the old episode ends and the new one starts at the
        // same timestamp. This path sets the end itself instead of calling closeEpisode, so only
        // the change message is logged, and it still prints the old severity.
        openedEpisode.setEndTimestamp(timestamp);
        exceedanceRepository.save(openedEpisode);
        log.info("License CPU exceedance episode severity changed ({}->{}): closing old, opening new",
                openedEpisode.getSeverity(), currentLevel);
        return openNewEpisode(currentLevel, usage, limit, timestamp, licenseNumber);
    }

    /** Opens a new episode when none is open and the sample is breaching the threshold and monitoring is fresh. */
    private DiagnosticLicenseCpuExceedanceEntity handleNoOpenedEpisode(boolean fresh,
                                                                       LocalDateTime timestamp,
                                                                       LicenseCpuExceedanceSeverity currentLevel,
                                                                       double usage,
                                                                       int limit,
                                                                       String licenseNumber) {
        // A stale breaching row opens nothing, so new episodes only ever start from fresh rows.
        if (currentLevel != null && fresh) {
            return openNewEpisode(currentLevel, usage, limit, timestamp, licenseNumber);
        }
        return null;
    }

    private void closeEpisode(DiagnosticLicenseCpuExceedanceEntity episode,
                              LocalDateTime end,
                              String reason) {
        episode.setEndTimestamp(end);
        exceedanceRepository.save(episode);
        String suffix = reason == null ? "" : " (" + reason + ")";
        log.info("License CPU exceedance episode closed{}: severity={}, peak={}, limit={}, start={}, end={}",
                suffix, episode.getSeverity(), episode.getPeakCpuUsage(), episode.getPermittedLimit(),
                episode.getStartTimestamp(), episode.getEndTimestamp());
    }

    private LicenseCpuExceedanceSeverity evaluateLevel(double usage, int limit) {
        // Example with 4 permitted cores: a peak of 4.2 is CRITICAL, and 4.0 is not, because the
        // test is strict.
        if (usage > limit) {
            return LicenseCpuExceedanceSeverity.CRITICAL;
        }
        // With 4 cores the warning line is about 3.2, so 3.5 is WARNING and 3.0 returns null; a
        // limit of 0 makes any positive peak CRITICAL.
        if (usage > limit * WARNING_THRESHOLD_RATIO) {
            return LicenseCpuExceedanceSeverity.WARNING;
        }
        return null;
    }

    private DiagnosticLicenseCpuExceedanceEntity openNewEpisode(LicenseCpuExceedanceSeverity severity,
                                                                double usage,
                                                                int limit,
                                                                LocalDateTime timestamp,
                                                                String licenseNumber) {
        DiagnosticLicenseCpuExceedanceEntity episode = new DiagnosticLicenseCpuExceedanceEntity();
        episode.setStartTimestamp(timestamp);
        // A null end is what the open-episode query looks for on the next run.
        episode.setEndTimestamp(null);
        episode.setSeverity(severity);
        episode.setPeakCpuUsage(usage);
        episode.setPermittedLimit(limit);
        episode.setLicenseNumber(licenseNumber);
        exceedanceRepository.save(episode);
        log.info("License CPU exceedance episode opened: severity={}, usage={}, limit={}, start={}",
                severity, usage, limit, timestamp);
        return episode;
    }
}
