package io.oblevik.core.mp.dao.history;

import io.oblevik.core.domain.history.ImportHistoryElement;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data JPA repository giving standard CRUD access to ImportHistoryElement rows keyed by
 * Integer id.
 */
public interface ImportHistoryElementRepository extends JpaRepository<ImportHistoryElement, Integer> {
}
