/*
 * Spring Data JPA repository for AiModelSource entities with Long ids, adding a derived lookup by
 * parameter id that may find nothing.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.AiModelSource;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AiModelSourceRepository extends JpaRepository<AiModelSource,Long> {

    Optional<AiModelSource> findByParameterId(int parameterId);
}
