/*
 * Turns a verified search result into delete-mark requests on the managers. Function and flow
 * candidates each go as one id list to FunctionManager.markFunctionsToDelete, while parameter
 * candidates go one id at a time to ParameterManager together with the profile code.
 */
package io.oblevik.core.snapshot.job.imp.postimport;

import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.job.imp.postimport.SnapshotSearchResult.ParametrisedSnapshotElement;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class DefaultSnapshotCleaner implements SnapshotCleaner {

    private final FunctionManager functionManager;

    private final ParameterManager parameterManager;

    @Override
    public void deleteElements(final SnapshotSearchResult elementsToBeRemoved, final String currentProfileCode) {
        functionManager.markFunctionsToDelete(getElementsIds(elementsToBeRemoved, SnapshotElement.FUNCTION));
        // Flows are marked through the function manager too, in a separate call after the plain
        // functions.
        functionManager.markFunctionsToDelete(getElementsIds(elementsToBeRemoved, SnapshotElement.FLOW));
        getElementsIds(elementsToBeRemoved, SnapshotElement.PARAM).forEach(elementId ->
                parameterManager.markParameterToDelete(elementId, currentProfileCode));
    }

    /**
     * Maps the removal entries stored for one element kind to their entity ids through getElement
     * and then getId.
     */
    private List<Integer> getElementsIds(final SnapshotSearchResult elementsToBeRemoved, final SnapshotElement element) {
        return elementsToBeRemoved.getElementsToBeRemovedFor(element).stream()
                .map(ParametrisedSnapshotElement::getElement).map(Parameterisable::getId)
                .collect(Collectors.toList());
    }

}
