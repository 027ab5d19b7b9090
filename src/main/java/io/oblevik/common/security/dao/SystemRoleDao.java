/*
 * Spring Data repository of roles, with lookups by code and by a held right, plus the latest
 * lastUpdate that UserCacheWatcher polls to spot role changes.
 */
package io.oblevik.common.security.dao;

import io.oblevik.common.security.domain.SystemRoleJPA;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface SystemRoleDao extends JpaRepository<SystemRoleJPA, Integer> {

    Optional<SystemRoleJPA> findByCode(String code);

    List<SystemRoleJPA> findByCodeIn(Collection<String> codes);

    @Query("select distinct r from SystemRoleJPA r join r.rights ri where ri.code = ?1")
    List<SystemRoleJPA> findByRightCode(String rightCode);

    /**
     * Null when no role exists; the watcher compares it with Objects.equals.
     */
    @Query("select max(r.lastUpdate) from SystemRoleJPA r")
    Date getMaxLastUpdate();
}
