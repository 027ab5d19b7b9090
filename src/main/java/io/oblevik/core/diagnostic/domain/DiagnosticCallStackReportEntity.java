/*
 * JPA mapping of a stored call-stack report. It holds one named element, its type, creation time,
 * total duration, a JSON summary and a link to the runtime instance that produced it.
 */
package io.oblevik.core.diagnostic.domain;

import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "DIAGNOSTIC_CALL_STACK_REPORT")
@Getter
@Setter
@NoArgsConstructor
public class DiagnosticCallStackReportEntity {
    /**
     * No generator is declared, so the id must be assigned before the entity is persisted.
     */
    @Id private long id;

    @Column(name = "element_name", nullable = false)
    private String elementName;

    /**
     * Stored by constant name, so renaming an ElementType constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "element_type", nullable = false)
    private DiagnosticCallStackEvent.ElementType elementType;

    @Column(name = "create_date", nullable = false)
    private LocalDateTime createDate;

    /**
     * Joined eagerly on instance_id to the key of DiagnosticRuntimeInfoEntity, with no database
     * foreign key. A report whose instance row is missing loads with runtimeInfo null instead of
     * failing.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "instance_id", referencedColumnName = "instance_id",
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private DiagnosticRuntimeInfoEntity runtimeInfo;

    @Column(name = "total_duration_nanos", nullable = false)
    private long totalDurationNanos;

    /**
     * The JSON summary is kept as a large object column.
     */
    @Lob
    @Column(name = "summary_json", nullable = false)
    private String summaryJson;
}
