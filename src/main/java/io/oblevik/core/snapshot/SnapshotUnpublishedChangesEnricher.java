/*
 * Marks a snapshot import result as autocommitted, attaches domain changes that could not be
 * published, then has the result recalculate its status. Only the DOMAIN key of the multimap is
 * examined; changes listed under other elements are ignored here.
 */
package io.oblevik.core.snapshot;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;
import io.oblevik.core.snapshot.job.imp.domain.DomainJobResult;
import io.oblevik.core.snapshot.job.imp.postimport.ResultEnricher;
import io.oblevik.core.snapshot.model.UnpublishedChange;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;

@Slf4j
@Service
public class SnapshotUnpublishedChangesEnricher implements ResultEnricher<MultiValueMap<SnapshotElement, UnpublishedChange>> {

    @Override
    public void enrichResult(SnapshotImportResult result,
                             MultiValueMap<SnapshotElement, UnpublishedChange> elementsForEnrichment) {

        log.debug("Enriching result {} with some changes", result);
        // Set before the empty check, so every enriched result reports autocommit even when
        // nothing was left unpublished.
        result.setWasAutocommitEnabled(true);
        // CollectionUtils.isEmpty treats a null map and an empty map alike, so a null argument
        // takes the PUBLISHED path instead of throwing.
        if (CollectionUtils.isEmpty(elementsForEnrichment)) {
            log.debug("no elements to enrich result, result status changed to PUBLISHED");
            result.setImportStatus(GeneralImportStatus.PUBLISHED);
        } else {
            //domain
            processUnpublishedDomainElements(result, elementsForEnrichment);
        }
        //recalculate result
        result.recalculateStatusAfterPublishing();
        log.debug("Enriched status with published information: {}", result);
    }

    private void processUnpublishedDomainElements(SnapshotImportResult result,
                                                  MultiValueMap<SnapshotElement, UnpublishedChange> unpublishedChangesOfElements) {

        // getOrDefault yields an empty list when the DOMAIN key is absent, so the helper below
        // never sees null.
        var unpublishedChangesForDomain = unpublishedChangesOfElements.getOrDefault(SnapshotElement.DOMAIN, Collections.emptyList());
        // computeIfPresent does nothing when no DOMAIN job result exists. The helper always
        // returns the same non-null object, so the map entry is kept rather than removed.
        result.getJobResults().computeIfPresent(SnapshotElement.DOMAIN, (key, value) -> processUnpublishedDomainElements(unpublishedChangesForDomain, (DomainJobResult) value));
    }

    private DomainJobResult processUnpublishedDomainElements(List<UnpublishedChange> unpublishedChangesForDomain, DomainJobResult value) {
        // An empty list leaves the domain result untouched; otherwise the changes are appended and
        // the error is set to the localized cantBePublished message.
        if (!unpublishedChangesForDomain.isEmpty()) {
            log.debug("adding unpublished domain elements to result");
            value.addUnpublishedChanges(unpublishedChangesForDomain);
            value.setError(Messages.message("snapshot.import.domain.cantBePublished"));
        }
        return value;
    }
}
