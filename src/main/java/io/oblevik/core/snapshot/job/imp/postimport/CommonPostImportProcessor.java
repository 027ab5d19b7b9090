package io.oblevik.core.snapshot.job.imp.postimport;

import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.snapshot.configuration.imp.ImportConfiguration;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;
import io.oblevik.core.snapshot.job.imp.PostImportProcessor;
import io.oblevik.runtime.engine.util.Printer;

import java.util.List;
import java.util.concurrent.ExecutionException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Processor which take over the process of cleaning uneeded elements after import snapshot. In common way it will
 * <ol>
 *     <li>Find elements which needs to be cleaned based on imported snapshot via {@link CleaningDataProvider}</li>
 *     <li>Execute global search for each candidate to be deleted(which in case of parameters, functions and flows will
 *     include search also within mp) and create part of search result - the part having information which of all
 *     candidates can be deleted</li>
 *     <li>Merge data about potentially deleted elements with {@link SnapshotImportResult}</li>
 * </ol>
 */
@Slf4j
@RequiredArgsConstructor
@Service
public class CommonPostImportProcessor implements PostImportProcessor {

    private final CleaningDataProvider dataProvider;

    private final SnapshotGlobalSearcher snapshotGlobalSearcher;

    private final SnapshotCleaner snapshotCleaner;

    private final SearchElementsResultEnricher searchElementsResultEnricher;

    @Override
    public void afterImport(final ImportConfiguration configuration, final SnapshotImportResult snapshotImportResult,
                            final String currentProfileCode)
            throws ExecutionException, InterruptedException {

        final List<Parameterisable> elementsForRemoval = dataProvider.findElementsForRemoval(configuration,
                snapshotImportResult);

        // A null or empty candidate list ends here, so no search runs, nothing is marked for
        // deletion and the import result is left unchanged.
        if (CollectionUtils.isEmpty(elementsForRemoval)) {
            log.debug("no elements for removal found, ending post import processor");
            return;
        }

        log.info("elements for removal: {}", Printer.print(elementsForRemoval, "for removal"));

        // The usage search must run before any deletion. The cleaner and the enricher both read
        // this one search result, so only what the search lets through is deleted and reported.
        final SnapshotSearchResult verifiedResults = snapshotGlobalSearcher.searchUsagesOf(elementsForRemoval,
                new SnapshotImportConfigurationReader(configuration), currentProfileCode);
        snapshotCleaner.deleteElements(verifiedResults, currentProfileCode);

        // Enriches the import result from the same search result the cleaner acted on.
        searchElementsResultEnricher.enrichResult(snapshotImportResult, verifiedResults);
    }

}
