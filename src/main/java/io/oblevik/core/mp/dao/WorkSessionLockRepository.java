/*
 * Spring Data repository for WorkSessionLock with one derived delete keyed by the owning session's
 * id.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.worksession.WorkSessionLock;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface WorkSessionLockRepository extends JpaRepository<WorkSessionLock, Integer> {
    /**
     * Derived delete that removes every lock whose workSession id equals the argument, which
     * requires an active transaction.
     */
    Object deleteByWorkSessionId(Integer id);
}
