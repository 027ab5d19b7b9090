/*
 * Reads stored CPU usage samples. findAll turns the filter into a JPA specification and converts
 * the matching entities, and getCpuUsageSummary condenses a time range into a license usage
 * summary. The summary issues three separate repository queries over the same from/to range and
 * combines their results.
 */
package io.oblevik.core.diagnostic.service;

import io.oblevik.core.diagnostic.dao.DiagnosticCpuUsageRepository;
import io.oblevik.core.diagnostic.dao.FindDiagnosticCpuUsageByFilter;
import io.oblevik.core.diagnostic.dao.FindDiagnosticCpuUsageBySpecification;
import io.oblevik.core.diagnostic.domain.DiagnosticCpuUsageEntity;
import io.oblevik.core.diagnostic.dto.DiagnosticCpuUsageDto;
import io.oblevik.core.diagnostic.dto.LicenseUsageSummaryDto;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DiagnosticCpuUsageService {

    private final DiagnosticCpuUsageRepository repository;
    private final DiagnosticCpuUsageConverter converter;

    public List<DiagnosticCpuUsageDto> findAll(FindDiagnosticCpuUsageByFilter filter) {
        Specification<DiagnosticCpuUsageEntity> specification = FindDiagnosticCpuUsageBySpecification.filterBy(filter);
        return converter.toDto(repository.findAll(specification));
    }

    public LicenseUsageSummaryDto getCpuUsageSummary(LocalDateTime from, LocalDateTime to) {
        // The newest sample in the range supplies both the last-updated time and the current
        // usage.
        Optional<DiagnosticCpuUsageEntity> latest = repository.findTopByTimestampBetweenOrderByTimestampDesc(from, to);

        LocalDateTime lastUpdated = latest.map(DiagnosticCpuUsageEntity::getTimestamp).orElse(null);
        // Current usage is the latest sample's peak, not its average.
        Double currentUsage = latest.map(DiagnosticCpuUsageEntity::getPeak).orElse(null);
        // Every value falls back to null when the range holds no data, so an empty range gives a
        // summary whose four fields are all null.
        Double averageUsage = repository.findAverageUsageInRange(from, to).orElse(null);
        Double peakUsage = repository.findPeakUsageInRange(from, to).orElse(null);

        return new LicenseUsageSummaryDto(lastUpdated, currentUsage, averageUsage, peakUsage);
    }

}
