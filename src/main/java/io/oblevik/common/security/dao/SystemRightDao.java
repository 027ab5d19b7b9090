/*
 * Spring Data repository of rights by integer id, with lookups by exact code derived from the
 * method names.
 */
package io.oblevik.common.security.dao;

import io.oblevik.common.security.domain.SystemRightJPA;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SystemRightDao extends JpaRepository<SystemRightJPA, Integer> {

    Optional<SystemRightJPA> findByCode(String code);

    boolean existsByCode(String code);
}
