/*
 * Decides, during a work session publish, whether the publish may proceed, and records what cannot
 * be published. It proceeds when nothing changed and nothing needs a rebase, or when none of the
 * elements needing a rebase is a domain object. Each domain object needing a rebase is stored as
 * an unpublished change under DOMAIN with a localized message, and the caller reads these through
 * the getter after publishing.
 */
package io.oblevik.core.snapshot;

import io.oblevik.core.mp.api.dto.worksession.CohesionConflictElement;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionChangedElementDto;
import io.oblevik.core.mp.service.worksession.ChangedElementController;
import io.oblevik.core.mp.service.worksession.ProcessHandler;
import io.oblevik.core.snapshot.model.UnpublishedChange;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

public class SnapshotChangedElementController implements ChangedElementController {

    @Setter
    private ProcessHandler handler;

    @Getter
    private MultiValueMap<SnapshotElement, UnpublishedChange> unpublishedChangesOfElements = new LinkedMultiValueMap<>();

    @Override
    public void makeDecisionIfShouldBeProcess(Collection<WorkSessionChangedElementDto> changedElements,
                                              Collection<WorkSessionChangedElementDto> toRebaseElements,
                                              Collection<CohesionConflictElement> cohesionConflictElements) {
        // When nothing is changed and nothing needs a rebase the handler is told to proceed at once.
        // The handler must be set before this call. Otherwise only domain-object rebase conflicts
        // are recorded, and the handler proceeds only when there are none.
        if (changedElements.isEmpty() && toRebaseElements.isEmpty()) {
            handler.handleProcess(true);
            return;
        }
        // Only rebase entries of type DOMAIN_OBJECT block the publish. For example, 3 rebase
        // entries with one domain object give one recorded change and handleProcess(false).
        List<WorkSessionChangedElementDto> domainObjects = this.getConflictedDomainElements(toRebaseElements);
        if (!domainObjects.isEmpty()) {
            for (WorkSessionChangedElementDto dto : domainObjects){
                unpublishedChangesOfElements.add(SnapshotElement.DOMAIN, new UnpublishedChange(dto.getCode(), this.buildErrorMessage(dto)));
            }
        }
        handler.handleProcess(domainObjects.isEmpty());
    }

    private List<WorkSessionChangedElementDto> getConflictedDomainElements(Collection<WorkSessionChangedElementDto> toRebaseElements) {
        return toRebaseElements.stream()
                .filter(el -> MpElementType.DOMAIN_OBJECT == el.getElementType())
                .collect(Collectors.toList());
    }

    private String buildErrorMessage(WorkSessionChangedElementDto changedElement) {
        // Without a region version the message leaves it out; otherwise the regionVersion variant
        // puts it before the modifier, date and operation.
        if (StringUtils.isEmpty(changedElement.getRegionVersion())){
            return message("snapshot.import.domain.cantBePublished.details",
                    changedElement.getModifiedBy(), changedElement.getOperationDate(), changedElement.getOperation());
        }
        return message("snapshot.import.domain.cantBePublished.details.regionVersion", changedElement.getRegionVersion(),
                changedElement.getModifiedBy(), changedElement.getOperationDate(), changedElement.getOperation());
    }

    @Override
    public boolean needDetails() {
        return true;
    }

}
