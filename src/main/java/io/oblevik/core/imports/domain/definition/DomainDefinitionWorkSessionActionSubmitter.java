/*
 * Records a work-session action of the given type for each persisted entity, built by
 * WorkSessionActionFactory for the current session from the entity's id. All actions are saved
 * together through one saveAll call inside a single transaction. An empty collection leads to
 * saveAll on an empty list.
 */
package io.oblevik.core.imports.domain.definition;

import io.oblevik.common.persistence.jpa.BaseEntity;
import io.oblevik.core.domain.mp.worksession.WorkSessionAction;
import io.oblevik.core.domain.mp.worksession.WorkSessionActionType;
import io.oblevik.core.mp.dao.WorkSessionActionDao;
import io.oblevik.core.mp.service.worksession.action.WorkSessionActionFactory;

import jakarta.transaction.Transactional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
class DomainDefinitionWorkSessionActionSubmitter {

    private final WorkSessionActionDao workSessionActionDao;
    private final WorkSessionActionFactory workSessionActionFactory;

    @Transactional
    <T extends BaseEntity> void submit(Collection<T> objects, WorkSessionActionType type) {
        List<WorkSessionAction> actions = new ArrayList<>();
        for (T object : objects) {
            // Only the entity's id is passed on, so each entity needs an assigned id before this
            // call.
            actions.add(workSessionActionFactory.createForCurrentSession(object.getId(), type));
        }
        workSessionActionDao.saveAll(actions);
    }
}
