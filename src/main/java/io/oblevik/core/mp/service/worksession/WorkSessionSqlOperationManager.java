/*
 * Attaches a work session element to its session and marks the session as changed, choosing
 * between two persistence orders based on the active SQL dialect. Under a MySQL runtime dialect,
 * an element that has no id yet is written through the entity manager, with the session flushed
 * first. Otherwise the element goes in through the session's own addElement, and the session is
 * then touched.
 */
package io.oblevik.core.mp.service.worksession;

import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.runtime.sql.DialectTemplate;
import io.oblevik.runtime.sql.dialect.MySQLRuntimeDialect;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Component;

@Component
public class WorkSessionSqlOperationManager {
    private DialectTemplate dialectTemplate;

    @PersistenceContext
    private EntityManager entityManager;

    public WorkSessionSqlOperationManager(DialectTemplate dialectTemplate) {
        this.dialectTemplate = dialectTemplate;
    }

    public void manage(WorkSessionJPA workSession, WorkSessionElementJPA element) {
        // Only new elements under the MySQL dialect take the reordered path. Elements that already
        // have an id, and every other dialect, go through addElement.
        if (dialectTemplate.getDialect() instanceof MySQLRuntimeDialect && element.getId() == null) {
            changeOperationOrderForMySql(workSession, element);
        } else {
            workSession.addElement(element);
            workSession.touch();
        }
    }

    private void changeOperationOrderForMySql(WorkSessionJPA workSession, WorkSessionElementJPA element) {
        // update and flush the session first
        workSession.touch();
        // Flushing here writes the touched session before the element is attached, so the
        // session's pending update reaches the database ahead of the element insert.
        entityManager.flush();

        // attach the element to the session, then detach the session
        element.setWorkSession(workSession);
        workSession.getElements().add(element);
        // Once detached, the session's later changes, including the added element in its
        // collection, are not flushed with it, so the next flush writes only the merged element.
        entityManager.detach(workSession);

        // merge / insert element
        entityManager.merge(element);
        entityManager.flush();
    }
}
