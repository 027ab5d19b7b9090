/*
 * Spring Data repository for the actions recorded in a work session, giving a lookup of all
 * actions of one session and a delete of one object's actions within a session.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.worksession.WorkSessionAction;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface WorkSessionActionDao extends CrudRepository<WorkSessionAction, Integer> {
	
    /**
     * Lists every action whose work session has this id.
     */
    @Query("select wsa from WorkSessionAction wsa where wsa.workSession.id = :id")
	List<WorkSessionAction> findByWorkSessionId(@Param("id") Integer id);
	
    @Modifying
	@Query("delete WorkSessionAction where objectId=:objectId and workSession=:session")
	void deleteByObjectId(@Param("objectId") Integer objectId, @Param("session") WorkSessionJPA session);
	
}
