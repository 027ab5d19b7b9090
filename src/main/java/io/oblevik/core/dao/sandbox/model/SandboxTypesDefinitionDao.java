/*
 * Repository for sandbox type definitions, looked up by name, plus a bulk update that stamps the
 * current time on a definition's modifiedDate.
 */
package io.oblevik.core.dao.sandbox.model;

import io.oblevik.core.mp.context.definition.SandboxTypesDefinition;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface SandboxTypesDefinitionDao extends CrudRepository<SandboxTypesDefinition, Integer> {

	SandboxTypesDefinition findByName(String name);

	/**
	 * Bulk JPQL update: it needs an active transaction, bypasses entity lifecycle callbacks, and
	 * leaves definitions already loaded in the persistence context unrefreshed. An unknown name
	 * updates no rows and reports nothing.
	 */
	@Modifying
	@Query("update SandboxTypesDefinition set modifiedDate = current_timestamp where name = :name")
	void updateTimestamp(@Param("name") final String profileCode);
}
