/*
 * Spring Data repository for WorkSessionElementJPA that adds specification-based dynamic queries
 * to the standard paging and CRUD methods.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface WorkSessionElementRepository
        extends JpaRepository<WorkSessionElementJPA, Integer>, JpaSpecificationExecutor<WorkSessionElementJPA> {
}
