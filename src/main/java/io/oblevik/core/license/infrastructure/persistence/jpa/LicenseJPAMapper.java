/*
 * Converts between the SignedLicense domain object and the LicenseJPAEntity row, in both
 * directions. The only real change is to the signature, which is raw bytes in the domain and
 * Base64 text in the entity; all other fields are copied one to one. Lombok's @NonNull on the
 * parameters adds a check that throws NullPointerException for a null argument.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa;

import io.oblevik.common.infrastructure.DomainMapper;
import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.infrastructure.persistence.jpa.entities.LicenseJPAEntity;

import jakarta.xml.bind.DatatypeConverter;

import lombok.NonNull;

/**
 * Mapper from domain model to persistence model (JpaEntities) and vice versa.
 */
public class LicenseJPAMapper implements DomainMapper<SignedLicense, LicenseJPAEntity> {

    /**
     * Mapping from domain to persistence entity.
     *
     * @param license domain entity
     * @return mapped persistence entity
     */
    @Override
    @NonNull
    public LicenseJPAEntity mapFromDomain(@NonNull SignedLicense license) {
        // The domain id is not copied, so the entity id stays at the int default of 0 until the
        // sequence generator assigns one on persist.
        LicenseJPAEntity licenseJPAEntity = new LicenseJPAEntity();
        // Encodes the byte signature as Base64 for the String column; the bytes 1, 2, 3 become
        // "AQID".
        licenseJPAEntity.setSignature(DatatypeConverter.printBase64Binary(license.getSignature()));
        licenseJPAEntity.setValidFrom(license.getDetails()
                                             .getValidFrom());
        licenseJPAEntity.setValidTo(license.getDetails()
                                           .getValidTo());
        licenseJPAEntity.setLicenseNumber(license.getDetails()
                                                 .getLicenseNumber());
        licenseJPAEntity.setLicensee(license.getDetails()
                                            .getLicensee());
        licenseJPAEntity.setPermittedCpuCores(license.getDetails()
                                                     .getPermittedCpuCores());
        licenseJPAEntity.setSpecialConditions(license.getDetails()
                                                     .getSpecialConditions());
        licenseJPAEntity.setType(license.getDetails()
                                        .getType());
        return licenseJPAEntity;
    }

    /**
     * Mapping from persistence to domain entity.
     *
     * @param licenseEntity persistence entity
     * @return mapped domain entity
     */
    @Override
    @NonNull
    public SignedLicense mapToDomain(@NonNull LicenseJPAEntity licenseEntity) {
        // Decoding reverses the mapping, so "AQID" gives back the bytes 1, 2, 3. The arguments
        // follow the order of the SignedLicense constructor and include the stored id.
        return new SignedLicense(licenseEntity.getId(),
                                 DatatypeConverter.parseBase64Binary(licenseEntity.getSignature()),
                                 licenseEntity.getValidFrom(),
                                 licenseEntity.getValidTo(),
                                 licenseEntity.getLicenseNumber(),
                                 licenseEntity.getLicensee(),
                                 licenseEntity.getPermittedCpuCores(),
                                 licenseEntity.getSpecialConditions(),
                                 licenseEntity.getType());
    }
}
