/*
 * Converts a work session entity into its DTO. toDtoHeader copies the scalar fields into a new
 * WorkSession, then toDto maps each element with the shared work session element mapper and adds
 * it to that DTO. A null model yields null, and a null element list yields a DTO with no elements
 * added.
 */
package io.oblevik.core.mp.service.worksession;

import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.mapper.MappersProvider;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.service.converter.AbstractModelConverter;

/**
 * Convert from JPA model to Dto.
 *
 */
public class WorkSessionConverter extends AbstractModelConverter<WorkSessionJPA, WorkSession> {

    @Override
    public WorkSession toDto(WorkSessionJPA model) {
        if (model == null) return null;
        WorkSession dto = toDtoHeader(model);
        if (model.getElements() != null) {
            for (WorkSessionElementJPA e : model.getElements()) {
                final WorkSessionElement workSessionElement = MappersProvider.WORK_SESSION_ELEMENT_MAPPER.toDto(e);
                dto.addElement(workSessionElement);
            }
        }
        return dto;
    }
    /**
     * Package-private, so classes in this package can build the header without mapping any
     * elements.
     */
    WorkSession toDtoHeader(WorkSessionJPA model) {
        return new WorkSession(model.getId(), model.getStartDate(), model.getEndDate(), model.getStatus(), model.getUserName(), model.getDescription(), model.isRemoteSession());
    }
}
