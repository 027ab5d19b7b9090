package io.oblevik.core.license.infrastructure.persistence.jpa.entities;

import io.oblevik.common.persistence.jpa.BaseEntity;
import io.oblevik.core.license.domain.model.LicenseType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * JPA entity for database mapping
 */
@Entity
@Setter
@Getter
@Table(name = "LICENSE")
@EqualsAndHashCode(callSuper = false)
public class LicenseJPAEntity extends BaseEntity {

    /**
     * Identifier
     */
    @Id
    @SequenceGenerator(name = "licensejpaentity_id_generator", sequenceName = "SEQ_LICENSE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "licensejpaentity_id_generator")
    private int id;

    /**
     * Signature
     */
    @Column(nullable = false)
    private String signature;

    /**
     * Valid from
     */
    @Column(nullable = false)
    private Date validFrom;

    /**
     * Valid to
     */
    private Date validTo;

    /**
     * Number of license
     */
    @Column(nullable = false)
    private String licenseNumber;

    /**
     * Name of Licensee
     */
    @Column(nullable = false)
    private String licensee;

    /**
     * Permitted cores
     */
    private Integer permittedCpuCores;

    /**
     * Special conditions
     */
    @Lob
    @Column(length = 1048576)
    private String specialConditions;

    /**
     * Type of license
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "licenseType", length = 16)
    private LicenseType type;
}
