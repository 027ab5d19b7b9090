/*
 * JPA mapping of one aggregated CPU usage row: a timestamp with an average and a peak value.
 */
package io.oblevik.core.diagnostic.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
@Table(name = "DIAGNOSTIC_CPU_USAGE")
@Getter
@Setter
@NoArgsConstructor
public class DiagnosticCpuUsageEntity {
    /**
     * Ids come from the database sequence SEQ_DIAGNOSTIC_CPU_USAGE through the named generator, so
     * that sequence must exist in the schema.
     */
    @Id
    @SequenceGenerator(name = "diagnostic_cpu_usage_id_generator", sequenceName = "SEQ_DIAGNOSTIC_CPU_USAGE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "diagnostic_cpu_usage_id_generator")
    @Column(name = "id", nullable = false)
    private long id;

    @Column(name = "timestamp", nullable = false)
    private LocalDateTime timestamp;

    /**
     * These are primitive doubles, so an unset value persists as 0.0 rather than null.
     */
    @Column(name = "average", nullable = false)
    private double average;

    @Column(name = "peak", nullable = false)
    private double peak;
}
