package io.oblevik.core.diagnostic.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "DIAGNOSTIC_LICENSE_CPU_EXCEEDANCE")
@Getter
@Setter
@NoArgsConstructor
public class DiagnosticLicenseCpuExceedanceEntity {
    /**
     * Ids come from SEQ_DIAGNOSTIC_LICENSE_CPU_EXCEEDANCE, which must exist in the schema.
     */
    @Id
    @SequenceGenerator(name = "diagnostic_license_cpu_exceedance_id_generator", sequenceName = "SEQ_DIAGNOSTIC_LICENSE_CPU_EXCEEDANCE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "diagnostic_license_cpu_exceedance_id_generator")
    @Column(name = "id", nullable = false)
    private long id;

    /** First timestamp of the CPU exceedance. */
    @Column(name = "start_timestamp", nullable = false)
    private LocalDateTime startTimestamp;

    /** Last timestamp of the exceedance; may be null. */
    @Column(name = "end_timestamp", nullable = true)
    private LocalDateTime endTimestamp;

    /**
     * Stored by constant name in at most 16 characters; a longer or renamed constant will not map
     * to existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "severity", nullable = false, length = 16)
    private LicenseCpuExceedanceSeverity severity;

    /** Highest observed CPU usage during the exceedance. */
    @Column(name = "peak_cpu_usage", nullable = false)
    private double peakCpuUsage;

    /** Permitted vCPU limit at detection time. */
    @Column(name = "permitted_limit", nullable = false)
    private int permittedLimit;

    /** License number at the time of detection; may be null. */
    @Column(name = "license_number", nullable = true)
    private String licenseNumber;
}
