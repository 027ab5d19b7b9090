/*
 * Spring Data repository for sandbox attributes. It adds JPQL lookups by owning type and name, by
 * the sandbox type an attribute's data type refers to, and by a list of owning types, plus a
 * projection of the owning definition's name.
 */
package io.oblevik.core.dao.sandbox.model;

import io.oblevik.core.mp.context.definition.SandboxAttribute;
import io.oblevik.core.mp.context.definition.SandboxType;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface SandboxAttributeDao extends CrudRepository<SandboxAttribute, Integer> {

	/**
	 * Matches on both the owning type's id and the attribute name. It returns null when nothing
	 * matches, and Spring Data throws if more than one attribute does.
	 */
	@Query("FROM SandboxAttribute sa where sa.type.id=:typeId and sa.name=:name")
	SandboxAttribute findByTypeIdAndName(@Param("typeId") int sandboxTypeId, @Param("name") String attributeName);

	/**
	 * Returns attributes, not types: every attribute whose dataType points at the given sandbox
	 * type.
	 */
	@Query("from SandboxAttribute where dataType.sandboxType.id = :id")
	List<SandboxAttribute> findAllTypesUsedAsAttributes(@Param("id") int typeId);

	/**
	 * Derived query: returns the attributes whose owning type is any of the given types.
	 */
	List<SandboxAttribute> findAllByTypeIn(List<SandboxType> sandboxTypes);

	/**
	 * The name of the definition that the attribute's type belongs to, read without loading the
	 * attribute.
	 */
	@Query("select sa.type.definition.name from SandboxAttribute sa where sa.id = :id")
	String findDefinitionName(@Param("id") int attributeId);

}
