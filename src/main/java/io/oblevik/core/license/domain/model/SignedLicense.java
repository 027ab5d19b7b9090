/*
 * Pairs license data with its signature bytes. Each constructor gives the license data to the
 * License parent, either taken from another License, with or without a new id, or as separate
 * fields, and then stores the signature. Generated equality includes the parent's fields and
 * compares the signature arrays by content.
 */
package io.oblevik.core.license.domain.model;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
public class SignedLicense extends License {

    @Getter
    private byte[] signature;

    public SignedLicense(byte[] signature, License license) {
        super(license);
        this.signature = signature;
    }

    public SignedLicense(byte[] signature, Integer id, License license) {
        super(id, license);
        this.signature = signature;
    }

    public SignedLicense(Integer id, byte[] signature, Date validFrom, Date validTo, String licenseNumber,
                         String licensee, Integer permittedCpuCores, String specialConditions, LicenseType type) {
        super(id, validFrom, validTo, licenseNumber, licensee, permittedCpuCores, specialConditions, type);
        this.signature = signature;
    }
}
