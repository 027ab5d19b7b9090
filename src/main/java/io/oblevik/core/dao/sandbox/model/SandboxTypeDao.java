/*
 * Spring Data repository for sandbox types. Every custom query limits the types to one definition,
 * selected by the name passed as the profile parameter. The queries return entities, a single
 * context-model type, or name-and-id DTOs, and list results are sorted by type name.
 */
package io.oblevik.core.dao.sandbox.model;

import io.oblevik.core.mp.api.dto.sxtd.ContextDataTypeDto;
import io.oblevik.core.mp.context.definition.SandboxType;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface SandboxTypeDao extends CrudRepository<SandboxType, Integer> {

    /**
     * Single result: null when the definition has no context-model type, and an exception from
     * Spring Data if it has more than one.
     */
    @Query("FROM SandboxType sxt where sxt.contextModel=true AND sxt.definition.name = :profile")
    SandboxType findContextModelTypeByDefinitionName(@Param("profile") String profile);

    @Query("FROM SandboxType sxt where sxt.definition.name = :profile ORDER BY sxt.name ASC")
    List<SandboxType> findAllByDefinitionName(@Param("profile") String profile);

    /**
     * Builds each ContextDataTypeDto from name and id inside the query, so no SandboxType entity
     * is loaded. The DTO needs a constructor whose parameters match (name, id).
     */
    @Query("SELECT new io.oblevik.core.mp.api.dto.sxtd.ContextDataTypeDto(sxt.name, sxt.id) " +
            "FROM SandboxType sxt" +
            " where sxt.definition.name = :profile" +
            " ORDER BY sxt.name ASC")
    List<ContextDataTypeDto> findAllDataTypesByDefinitionName(@Param("profile") String profile);


    /**
     * Exact, case-sensitive name match within the given definition; null when nothing matches.
     */
    @Query("FROM SandboxType sxt where sxt.definition.name = :profile and sxt.name=:name")
    SandboxType findByName(@Param("profile") String profile, @Param("name") String name);

    /**
     * Upper-cases both sides, so 'order' and 'ORDER' find the same type. If a definition holds two
     * names that differ only in case, this single-result lookup fails.
     */
    @Query("FROM SandboxType sxt where sxt.definition.name = :profile and UPPER(sxt.name)=UPPER(:name) ")
    SandboxType findByNameCaseInsensitive(@Param("profile") String profile, @Param("name") String name);
}
