/*
 * Spring Data repository for WorkSessionJPA, offering CRUD, paging and specification queries next
 * to the hand-written JPQL in WorkSessionDaoImpl.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface WorkSessionRepository
        extends JpaRepository<WorkSessionJPA, Integer>, JpaSpecificationExecutor<WorkSessionJPA> {
}
