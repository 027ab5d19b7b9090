/*
 * Declares the Spring Data operations on license entities keyed by Integer ids: a lookup by
 * license number, a bulk delete by id list, and two JPQL queries that each pick one license
 * relative to a given date.
 */
package io.oblevik.core.license.infrastructure.persistence.jpa.repositories;

import io.oblevik.core.license.infrastructure.persistence.jpa.entities.LicenseJPAEntity;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface LicenseJPARepository extends CrudRepository<LicenseJPAEntity, Integer> {

    /**
     * Among matching rows the latest validFrom wins and the higher id breaks ties; fetch first 1
     * rows keeps the result to one entity.
     */
    @Query(
        "select l from LicenseJPAEntity l where l.validTo IS NULL OR ?1 between l.validFrom and l.validTo" +
        " order by l.validFrom desc, l.id desc fetch first 1 rows only"
    )
    Optional<LicenseJPAEntity> findActiveLicense(Date now);

    @Modifying
    void deleteByIdIn(List<Integer> ids);

    Optional<LicenseJPAEntity> findByLicenseNumber(String licenseNumber);

    /**
     * Licenses valid at the date rank 0 and sort by newest validFrom, and the rest rank 1 and sort
     * by latest validTo. Example: A runs from day 1 with no end, and B runs from day 5 to day 9.
     * At day 7 both rank 0 and B wins on validFrom. At day 12 only A is valid, so A is returned.
     */
    @Query(
        """
    SELECT l 
    FROM LicenseJPAEntity l 
    ORDER BY 
    CASE 
    WHEN (l.validFrom <= ?1 AND (l.validTo IS NULL OR l.validTo > ?1)) THEN 0 
    ELSE 1 
    END ASC, 
    CASE 
    WHEN (l.validFrom <= ?1 AND (l.validTo IS NULL OR l.validTo > ?1)) THEN l.validFrom 
    ELSE l.validTo 
    END DESC 
    FETCH FIRST 1 ROWS ONLY"""
    )
    Optional<LicenseJPAEntity> findCurrentLicense(Date now);

}
