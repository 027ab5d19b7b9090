package io.oblevik.core.license.domain.model;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A licence: its storage id (null until stored) and its details. The signed text of a licence is
 * the key-value form of its details, so any change to a detail breaks the signature.
 */
@Getter
@ToString
@EqualsAndHashCode
public abstract class License {

    private final Integer id;

    private final LicenseDetails details;

    protected License(License license) {
        this(license.getId(), license);
    }

    protected License(Integer id, License license) {
        this.id = id;
        this.details = license.getDetails();
    }

    protected License(Integer id, Date validFrom, Date validTo, String licenseNumber, String licensee,
                      Integer permittedCpuCores, String specialConditions, LicenseType type) {
        this.id = id;
        this.details = new LicenseDetails(validFrom, validTo, licenseNumber, licensee, permittedCpuCores,
                specialConditions, type);
    }

    /** The text the signature covers. */
    public String getString() {
        return details.getDetailsAsKeyValueString();
    }

    /** Whether today lies within the validity period (whole days, both ends inclusive). */
    public boolean isActive() {
        return details.isActive();
    }

    /** Whether the whole validTo day has passed. */
    public boolean isExpired() {
        return details.isExpired();
    }
}
