/*
 * Spring service that exposes snapshot export and import as asynchronous calls and adds the steps
 * around them. Export passes straight to the snapshot engine. Import first loads each element's
 * configuration from the zip into the configuration. It then sets the caller's security context on
 * the current thread, runs the import and post-processing, and may publish the work session. It
 * finishes by saving an import history entry whose id is stored on the result. The security
 * context is reset in every case, and when waiting on the engine's future fails, an empty result
 * is returned and no history entry is saved.
 */
package io.oblevik.core.snapshot;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.SecurityHelper;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.service.history.ImportHistoryService;
import io.oblevik.core.mp.service.util.FakeProcessProgressListener;
import io.oblevik.core.mp.service.worksession.ChangedElementController;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import io.oblevik.core.snapshot.configuration.exp.SnapshotConfiguration;
import io.oblevik.core.snapshot.configuration.imp.ImportConfiguration;
import io.oblevik.core.snapshot.export.SnapshotExportResult;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;
import io.oblevik.core.snapshot.job.imp.PostImportProcessor;
import io.oblevik.core.snapshot.job.imp.SnapshotConfigurationProvider;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Async;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

@Service
@AllArgsConstructor
@Slf4j
public class OblevikSnapshotFacadeImpl implements SnapshotFacade {

    /**
     * The snapshot engine that does the actual export and import work for both facade methods.
     */
    private final OblevikSnapshot hyperonSnapshot;
    private final WorkSessionService workSessionService;
    private final MppFacade mppFacade;
    /**
     * Adds the unpublished changes collected during publishing to the import result.
     */
    private final SnapshotUnpublishedChangesEnricher publicationEnricher;
    private final SnapshotConfigurationProvider snapshotConfigurationProvider;
    private final PostImportProcessor postImportProcessor;
    private final ImportHistoryService importHistoryService;

    /**
     * Snapshot Export
     *
     * @param configuration   all export configurations that were specified by user
     * @param securityContext user security context, used in each export job
     * @param currentProfileCode current profile code
     * @param jobStopper      used to stop the export
     * @return result of the export
     */
    @Async
    @Override
    public CompletableFuture<SnapshotExportResult> exportSnapshot(SnapshotConfiguration configuration,
                                                                  SecurityContext securityContext,
                                                                  String currentProfileCode,
                                                                  JobStopper jobStopper) {
        // The engine returns an already completed future, so the asynchronous part comes only from
        // @Async when this is called through the Spring proxy.
        return hyperonSnapshot.exportSnapshot(configuration, securityContext, currentProfileCode, jobStopper);
    }

    /**
     * Snapshot import
     *
     * @param configuration   all import configurations that were specified by user
     * @param securityContext user security context, set for the time of the import
     * @param currentProfileCode current profile code
     * @param fullPath        path shown in import history when no original file name is known
     * @return result of the import
     */
    @Async
    @Override
    public CompletableFuture<SnapshotImportResult> importSnapshot(ImportConfiguration configuration, SecurityContext securityContext,
                                                                  String currentProfileCode, String fullPath) {
        // This must come before the import, because the engine reads each element's configuration
        // with getConfiguration(element) when it creates the jobs.
        addElementConfigurationToConfiguration(configuration);
        // The context is set on this executor thread for the whole import and reset in finally, so
        // it does not stay on a pooled thread.
        SecurityHelper.setSecurityContext(securityContext);
        try {
            CompletableFuture<SnapshotImportResult> snapshotImportResultCompletableFuture = hyperonSnapshot
                    .importSnapshot(configuration, securityContext, currentProfileCode);
            SnapshotImportResult snapshotImportResult = processImport(configuration, snapshotImportResultCompletableFuture, currentProfileCode);
            // A history entry is saved only on this path; it records the final message after
            // post-processing and any publish.
            saveImport(configuration, fullPath, snapshotImportResult.getMessage(), snapshotImportResult);
            return CompletableFuture.completedFuture(snapshotImportResult);
        } catch (ExecutionException e) {
            log.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
            // The interrupt flag is restored so code further up the thread can still see the
            // interruption; the method then returns an empty result.
            Thread.currentThread().interrupt();
        } finally {
            SecurityHelper.resetSecurityContext();
        }
        return CompletableFuture.completedFuture(new SnapshotImportResult());
    }

    private void saveImport(ImportConfiguration configuration, String fullPath, String message, SnapshotImportResult result) {
        // The original file name is preferred for the history entry; fullPath is used only when it
        // is null.
        String displayPath = (configuration.getOriginalFileName() != null) ? configuration.getOriginalFileName() : fullPath;
        int historyId = importHistoryService.prepareAndSave(configuration.isAutocommitEnabled(), displayPath, message, result);
        // The history id from the service is stored on the result returned to the caller.
        result.setImportHistoryId(historyId);
    }

    private void addElementConfigurationToConfiguration(ImportConfiguration targetConfiguration) {
        // The per-element configuration is built from the zip path and the choices to consider its
        // config file and to overwrite the configuration; each entry is then set on the target
        // configuration.
        Map<SnapshotElement, ElementConfiguration> configurationForElements = snapshotConfigurationProvider
                .buildConfigurationForElementsFrom(targetConfiguration.getSnapshotZipFilePath(),
                        targetConfiguration.isConsiderConfigFile(),
                        targetConfiguration.getConfigOverwritten());
        configurationForElements.forEach(targetConfiguration::withConfiguration);
    }

    private SnapshotImportResult processImport(final ImportConfiguration configuration,
                                               CompletableFuture<SnapshotImportResult> snapshotImportResultCompletableFuture,
                                               String currentProfileCode) throws InterruptedException, ExecutionException {
        // This get returns at once, because importSnapshot in OblevikSnapshot hands back an already
        // completed future.
        SnapshotImportResult snapshotImportResult = snapshotImportResultCompletableFuture.get();
        // The status is logged before and after post-processing, so the log shows what afterImport
        // changed.
        logSnapshotImportResultBeforePostProcessing(snapshotImportResult);

        // Post-processing runs before the publish check, so isPublishAllowed sees the result as it
        // stands after afterImport.
        postImportProcessor.afterImport(configuration, snapshotImportResult, currentProfileCode);

        logSnapshotImportResultAfterPostProcessing(snapshotImportResult);
        // Publishing needs both autocommit enabled and a result allowed to go further; otherwise
        // the session stays unpublished.
        if (isPublishAllowed(configuration, snapshotImportResult)) {
            publishSessionIfAfterSuccessfulImport(currentProfileCode, snapshotImportResult);
        }
        return snapshotImportResult;
    }

    private void logSnapshotImportResultBeforePostProcessing(SnapshotImportResult snapshotImportResult) {
        log.info("General Snapshot import status before post processing: {}", snapshotImportResult.getImportStatus());
        if (log.isTraceEnabled()) {
            log.trace("whole import status:{}", snapshotImportResult);
        }
        snapshotImportResult.getJobResults().forEach(this::logSnapshotElementResult);
    }

    private void logSnapshotImportResultAfterPostProcessing(SnapshotImportResult snapshotImportResult) {
        log.info("General Snapshot import status: {}", snapshotImportResult.getImportStatus());
        if (log.isTraceEnabled()) {
            log.trace("whole import status:{}", snapshotImportResult);
        }
        snapshotImportResult.getJobResults().forEach(this::logSnapshotElementResult);
    }

    private void logSnapshotElementResult(SnapshotElement snapshotElement, ImportJobResult<? extends ImportResult> importJobResult) {
        log.info("snapshot result: {}", importJobResult.print());
    }

    private boolean isPublishAllowed(ImportConfiguration configuration, SnapshotImportResult snapshotImportResult) {
        return configuration.isAutocommitEnabled() && snapshotImportResult.isAllowedToBeProcessedFurther();
    }

    private void publishSessionIfAfterSuccessfulImport(String currentProfileCode, SnapshotImportResult snapshotImportResult) {
        log.info("trying to publish session after successful snapshot import");
        // Without a work session there is nothing to publish and the result is left unchanged.
        WorkSession workSession = workSessionService.getWorkSession(false);
        if (workSession != null) {
            publishSession(currentProfileCode, snapshotImportResult, workSession);
        }
    }

    private void publishSession(String currentProfileCode, SnapshotImportResult snapshotImportResult, WorkSession workSession) {
        // A new controller for each publish, so the unpublished changes it collects belong to this
        // import only.
        ChangedElementController changesController = provideChangedElementController();
        mppFacade.publishWorkSession(currentProfileCode, workSession.getId(), prepareCommitMessage(), changesController, new FakeProcessProgressListener());
        // provideChangedElementController always returns a SnapshotChangedElementController, so
        // the cast holds; the changes it recorded while publishing are then added to the import
        // result.
        publicationEnricher.enrichResult(snapshotImportResult, ((SnapshotChangedElementController) changesController).getUnpublishedChangesOfElements());
    }

    private String prepareCommitMessage() {
        // The commit message is a localized text that includes the current user's name.
        return message("snapshot.import.autocommit.description", LoginHelper.getCurrentUserName());
    }

    private ChangedElementController provideChangedElementController() {
        return new SnapshotChangedElementController();
    }
}
