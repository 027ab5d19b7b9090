/*
 * Spring Data repository for ParameterEntry that combines CrudRepository, derived finder methods,
 * JPQL queries and the ParameterEntryCustom operations.
 */
package io.oblevik.core.mp.dao.parameter.entry;

import io.oblevik.core.domain.mp.Parameter;
import io.oblevik.core.domain.mp.ParameterEntry;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface ParameterEntryRepository extends CrudRepository<ParameterEntry, Integer>, ParameterEntryCustom {

    @Modifying
    @Query("delete from ParameterEntry pe where pe.parameter = :parameter")
    void truncate(@Param("parameter") Parameter parameter);

    List<ParameterEntry> findByParameterId(int parameterId);

    List<ParameterEntry> findByParameterId(int parameterId, Pageable pageable);

    /**
     * Returns the ParameterEntryView projection for the entries of all the listed parameters,
     * gathered into a Set.
     */
    Set<ParameterEntryView> findByParameterIdIn(List<Integer> parameterIds);

    /**
     * Find all entry ids in parameterId that do not match any code in comparedToParameterId.
     */
    @Query("SELECT pe.id FROM ParameterEntry pe WHERE pe.parameter.id = :parameterId " +
            "AND NOT EXISTS (SELECT other.id FROM ParameterEntry other " +
            "WHERE other.parameter.id = :comparedToParameterId AND other.sha1Code = pe.sha1Code)")
    List<Integer> findChangedEntryIds(@Param("parameterId") int parameterId, @Param("comparedToParameterId") int comparedToParameterId);

}
