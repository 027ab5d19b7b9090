/*
 * Answers the post-import cleanup's questions from the import configuration: which profiles to
 * search, whether each element kind may be force-deleted, and whether the search may look inside
 * the matrix.
 */
package io.oblevik.core.snapshot.job.imp.postimport;

import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.item.FilterUtils;
import io.oblevik.core.snapshot.configuration.imp.ImportConfiguration;

import java.util.Collections;
import java.util.Set;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class SnapshotImportConfigurationReader {

    private final ImportConfiguration configuration;

    /**
     * Returns an empty set when the configuration has no DOMAIN entry.
     */
    Set<String> getProfiles() {
        return configuration.findConfigurationFor(SnapshotElement.DOMAIN).map(FilterUtils::getProfiles).orElse(Collections.emptySet());
    }

    boolean canForceDeleteFunction() {
        return isForceDeleteFor(SnapshotElement.FUNCTION);
    }

    boolean canForceDeleteFlow() {
        return isForceDeleteFor(SnapshotElement.FLOW);
    }

    boolean canForceDeleteParameter() {
        return isForceDeleteFor(SnapshotElement.PARAM);
    }

    /**
     * Returns false when the element kind has no configuration entry.
     */
    private boolean isForceDeleteFor(SnapshotElement element) {
        return configuration.findConfigurationFor(element).map(FilterUtils::isForceDelete).orElse(false);
    }
    /**
     * Returns true if any one of the parameter, function or flow configurations enables it. For
     * example, only PARAM enabling it is enough.
     */
    boolean canSearchWithinMatrix() {
        return canSearchWithinMatrixForElement(configuration, SnapshotElement.PARAM)
                || canSearchWithinMatrixForElement(configuration, SnapshotElement.FUNCTION)
                || canSearchWithinMatrixForElement(configuration, SnapshotElement.FLOW);
    }

    private boolean canSearchWithinMatrixForElement(ImportConfiguration configuration, SnapshotElement element) {
        return configuration.findConfigurationFor(element).map(FilterUtils::isSearchWithinMatrix).orElse(false);
    }
}
