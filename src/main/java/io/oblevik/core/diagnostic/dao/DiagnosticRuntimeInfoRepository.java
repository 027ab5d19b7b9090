/*
 * Spring Data JPA repository for runtime instance info keyed by a String id, with only the
 * inherited CRUD and specification queries.
 */
package io.oblevik.core.diagnostic.dao;

import io.oblevik.core.diagnostic.domain.DiagnosticRuntimeInfoEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface DiagnosticRuntimeInfoRepository
    extends JpaRepository<DiagnosticRuntimeInfoEntity, String>,
    JpaSpecificationExecutor<DiagnosticRuntimeInfoEntity> {
}
