/*
 * Combines the three type-specific removal searches into one list. It is the primary
 * CleaningDataProvider bean, so an unqualified injection of the interface receives it. It takes
 * the function, flow and parameter providers by qualifier. Each provider returns an empty list
 * when removal is off for its type, so the combined list covers only enabled types.
 */
package io.oblevik.core.snapshot.job.imp.postimport.provider;

import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.snapshot.configuration.imp.ImportConfiguration;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;
import io.oblevik.core.snapshot.job.imp.postimport.CleaningDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
class SnapshotCleaningDataProviderImpl implements CleaningDataProvider {

    private final CleaningDataProvider functionRemovableDataProvider;
    private final CleaningDataProvider flowRemovableDataProvider;
    private final CleaningDataProvider parameterRemovableDataProvider;

    /**
     * These qualifier names must match the ones on the provider classes. Without them, Spring
     * would pick the primary bean, which is this class itself.
     */
    @Autowired
    SnapshotCleaningDataProviderImpl(@Qualifier("functionDataProvider") final CleaningDataProvider functionRemovableDataProvider,
                                     @Qualifier("flowDataProvider") final CleaningDataProvider flowRemovableDataProvider,
                                     @Qualifier("parameterDataProvider") final CleaningDataProvider parameterRemovableDataProvider) {
        this.functionRemovableDataProvider = functionRemovableDataProvider;
        this.flowRemovableDataProvider = flowRemovableDataProvider;
        this.parameterRemovableDataProvider = parameterRemovableDataProvider;
    }

    @Override
    public List<Parameterisable> findElementsForRemoval(final ImportConfiguration importConfiguration, final SnapshotImportResult snapshotImportResult) {
        // Results are appended in a fixed order: functions, then flows, then parameters. Nothing
        // is deduplicated across providers.
        final List<Parameterisable> elementsForRemoval = new ArrayList<>();
        elementsForRemoval.addAll(functionRemovableDataProvider.findElementsForRemoval(importConfiguration, snapshotImportResult));
        elementsForRemoval.addAll(flowRemovableDataProvider.findElementsForRemoval(importConfiguration, snapshotImportResult));
        elementsForRemoval.addAll(parameterRemovableDataProvider.findElementsForRemoval(importConfiguration, snapshotImportResult));
        return elementsForRemoval;
    }

}
