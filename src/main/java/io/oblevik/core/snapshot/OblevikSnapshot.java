/*
 * Builds a snapshot zip by running one export job per selected element in parallel and adding each
 * finished element's output to the zip, and imports a snapshot by creating an import job for each
 * root element directory found in the zip and running the jobs group by group. Export creates the
 * working directory, optionally writes a configuration file, creates the zip, then fans out to a
 * thread pool; zip writes are serialized by locking on the shared JobStopper, and nothing more is
 * written once that stopper stops working. Import takes JDBC statistics before the run and logs
 * their difference afterwards. Both public methods do their work on the calling thread and hand
 * back already completed futures.
 */
package io.oblevik.core.snapshot;

import io.oblevik.common.utils.JobStopper;
import io.oblevik.core.exports.ForbiddenExportValuePrefixException;
import io.oblevik.core.exports.domain.type.ForbiddenDomainTypeCodeException;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.snapshot.configuration.exp.SnapshotConfiguration;
import io.oblevik.core.snapshot.configuration.imp.ImportConfiguration;
import io.oblevik.core.snapshot.export.SnapshotExportResult;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;
import io.oblevik.core.snapshot.job.exp.SnapshotExportConfigurationCreator;
import io.oblevik.core.snapshot.job.exp.SnapshotExportJobFactory;
import io.oblevik.core.snapshot.job.imp.ImportJob;
import io.oblevik.core.snapshot.job.imp.ImportJobExecutionSolver;
import io.oblevik.core.snapshot.job.imp.SnapshotImportJobFactory;
import io.oblevik.core.snapshot.job.imp.SnapshotPriorityJobHolder;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;
import io.oblevik.core.utils.ExecutorUtil;
import io.oblevik.runtime.profiler.jdbc.JdbcProfiler;
import io.oblevik.runtime.profiler.jdbc.QueryStat;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

import static io.oblevik.core.utils.FileName.name;
import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;
import static java.util.concurrent.CompletableFuture.supplyAsync;

@Service
@AllArgsConstructor
@Slf4j
public class OblevikSnapshot {

    /**
     * Base name of the zip file; buildSnapshotFileName adds a time part and the zip extension to
     * it.
     */
    private static final String SNAPSHOT_TMP_DIRECTORY = "snapshot";
    private static final String ZIP_EXT = "zip";
    /**
     * Message key for every export failure except the two forbidden-value causes, which surface
     * their own message.
     */
    private static final String EXPORT_ERROR_MSG = "snapshot.window.export.error.unexpected.message";
    /**
     * How many of the top SQL queries the JDBC diff report prints after an import.
     */
    private static final int TOP_SQL_QUERIES_FOR_REPORT = 10;

    private final SnapshotExportJobFactory exportJobFactory;
    private final SnapshotImportJobFactory importJobFactory;
    private final SnapshotExportConfigurationCreator exportConfigurationCreator;

    /**
     * Each {@link SnapshotElement} root element is exported in its own thread; finished exports are added to the zip one at a time.
     *
     * @param configuration   - is used to create all export configs, specified by the user
     * @param securityContext - is used in every export job
     */
    CompletableFuture<SnapshotExportResult> exportSnapshot(SnapshotConfiguration configuration, SecurityContext securityContext, String currentProfileCode, JobStopper jobStopper) {
        log.info("starting snapshot export for configuration:{}", configuration);
        StopWatch watch = new StopWatch();
        watch.start();
        Collection<SnapshotElement> elements = configuration.getElements();
        // An empty element set fails at once, before any directory or pool is made; a fixed thread
        // pool of size 0 would throw IllegalArgumentException.
        if (elements.isEmpty()) {
            return CompletableFuture.completedFuture(SnapshotExportResult.failedExport(message(EXPORT_ERROR_MSG)));
        }
        Path snapshotDirectory;
        try {
            // createDirectories succeeds when the directory already exists; only an IOException
            // aborts the export with the generic message.
            snapshotDirectory = Files.createDirectories(configuration.getWorkingDirectoryPath());
        } catch (IOException ioe) {
            log.error("could not create snapshot folder in tmp dir, aborting exportSnapshot", ioe);
            return CompletableFuture.completedFuture(SnapshotExportResult.failedExport(message(EXPORT_ERROR_MSG)));
        }
        // The configuration file path may be null, and then the zip holds only the element
        // outputs.
        Path configurationPath = exportConfigurationCreator.createConfigurationFileFor(snapshotDirectory, configuration);
        Path snapshotZipPath = snapshotDirectory.resolve(buildSnapshotFileName());
        log.debug("using configuration path:{}, snapshot zip path:{}", configurationPath, snapshotZipPath);

        // One thread per element, so every element's export job can run at the same time; the same
        // pool also runs the stage that adds each output to the zip.
        ExecutorService executorService = Executors.newFixedThreadPool(elements.size());

        try {
            // The zip must exist before any job finishes, because each finished element is added
            // to it with createOrUpdate.
            createZipFile(snapshotZipPath);

            if (configurationPath != null) {
                ZipUtils.createOrUpdate(snapshotZipPath, configurationPath);
            }

            // For each element, supplyAsync runs the export job's call(), which yields that
            // element's root output path, and thenAcceptAsync then adds that path to the zip; with
            // 3 elements there are 3 such chains on a pool of 3. join() blocks until all chains
            // end and throws a CompletionException if any job or zip write failed.
            CompletableFuture.allOf(
                    elements.stream()
                            .map(element -> supplyAsync(
                                    () -> exportJobFactory.getExportJob(
                                            element, configuration.getConfiguration(element), snapshotDirectory, securityContext, currentProfileCode, jobStopper).call(), executorService)
                                    .thenAcceptAsync(finishedExportRootPath -> processTaskResult(snapshotZipPath, finishedExportRootPath, jobStopper), executorService)
                            ).toArray(CompletableFuture[]::new))
                    .join();
        } catch (Exception exc) {
            // Stopping the shared stopper makes processTaskResult skip adding output from chains
            // that are still running.
            log.error(exc.getMessage(), exc);
            jobStopper.stop();
            // Because the failure comes from join(), its cause is the exception thrown inside the
            // job or the zip stage.
            return getFailedExportResult(exc);
        } finally {
            // The pool is shut down on success, failure and stop alike.
            ExecutorUtil.shutDown(executorService);
        }
        watch.stop();
        // A stop set during the run turns the outcome into the generic failure, even though a
        // partly filled zip exists on disk.
        if (jobStopper.isStopped()) {
            log.info("snapshot export was stopped, time:{}", watch.getTotalTimeSeconds());
            return CompletableFuture.completedFuture(SnapshotExportResult.failedExport(message(EXPORT_ERROR_MSG)));
        } else {
            log.info("snapshot export ended, time:{}", watch.getTotalTimeSeconds());
            // On success the stopper is stopped too, so it ends in the stopped state whichever way
            // the export finishes.
            jobStopper.stop();
            return CompletableFuture.completedFuture(SnapshotExportResult.successfulExport(message("snapshot.window.export.ok.message"), snapshotZipPath));
        }
    }

    private CompletableFuture<SnapshotExportResult> getFailedExportResult(Exception exc) {
        // Only the direct cause is checked; any other exception, or one nested deeper, yields the
        // generic export error message.
        Throwable cause = exc.getCause();
        if (cause instanceof ForbiddenExportValuePrefixException
                || cause instanceof ForbiddenDomainTypeCodeException) {
            return CompletableFuture.completedFuture(SnapshotExportResult.failedExport(cause.getMessage()));
        }
        return CompletableFuture.completedFuture(SnapshotExportResult.failedExport(message(EXPORT_ERROR_MSG)));
    }

    private void processTaskResult(Path snapshotZipPath, Path finishedExportRootPath, JobStopper jobStopper) {
        // All pool threads lock on the same stopper object, so only one writes to the zip at a
        // time. A null root path, meaning the job produced nothing, is skipped, as is any output
        // arriving after the stopper stopped working.
        synchronized (jobStopper) {
            if (finishedExportRootPath != null && jobStopper.isWorking()) {
                updateZipWithFinishedExport(snapshotZipPath, finishedExportRootPath);
            }
        }
    }

    private void updateZipWithFinishedExport(Path snapshotZipPath, Path finishedExportRootPath) {
        try {
            ZipUtils.createOrUpdate(snapshotZipPath, finishedExportRootPath);
        } catch (IOException exc) {
            // The IOException is wrapped so it can leave the lambda; it fails that chain and so
            // makes join() throw in exportSnapshot.
            throw new RuntimeException(exc);
        }
    }

    private String buildSnapshotFileName() {
        return name(SNAPSHOT_TMP_DIRECTORY)
                .time()
                .ext(ZIP_EXT).get();
    }

    private void createZipFile(Path snapshotZipPath) throws IOException {
        // Opening the zip file system and closing it straight away leaves the zip file at the
        // path.
        ZipUtils.createZipFileSystem(snapshotZipPath).close();
    }

    /**
     * Import jobs are run group by group from the {@link ImportJobExecutionSolver}, in a pool sized to its largest group.
     */
    CompletableFuture<SnapshotImportResult> importSnapshot(ImportConfiguration importConfiguration, SecurityContext securityContext, String currentProfileCode) {
        log.info("starting snapshot import, configuration:{}", importConfiguration);
        StopWatch watch = new StopWatch();
        watch.start();
        // The current JDBC statistics are taken before any job runs, so logJdbcReport can print
        // only what this import added.
        Map<Integer, QueryStat> jdbcStats = JdbcProfiler.getSingleton().getCurrentStats();
        // The zip file system stays open until invokeJobs returns, because every job reads from a
        // path inside it; try-with-resources closes it afterwards.
        try (FileSystem zipFileSystem = ZipUtils.getZipFileSystem(importConfiguration.getSnapshotZipFilePath())) {
            Map<SnapshotElement, ImportJob> stashedJobs = createJobsBasedOnZipContent(zipFileSystem, importConfiguration, securityContext, currentProfileCode);

            ImportJobExecutionSolver jobExecutionSolver = getJobSolver(stashedJobs);

            // invokeJobs blocks until every job group has finished, so the future is already
            // complete when it is returned.
            CompletableFuture<SnapshotImportResult> result = CompletableFuture.completedFuture(invokeJobs(jobExecutionSolver, importConfiguration));
            watch.stop();
            log.info("snapshot import finished, time: {}", watch.getTotalTimeSeconds());
            logJdbcReport(jdbcStats);
            return result;
        } catch (IOException e) {
            // Only an IOException, such as a failure to open the zip, becomes an error result
            // here; other failures are handled inside submitJobsForExecution.
            log.error("", e);
            return CompletableFuture.completedFuture(new SnapshotImportResult().withErrorMessage(e.getMessage()));
        }
    }

    private ImportJobExecutionSolver getJobSolver(Map<SnapshotElement, ImportJob> stashedJobs) {
        ImportJobExecutionSolver jobExecutionSolver = new ImportJobExecutionSolver();
        // Each element and its job are added to the solver, which arranges them into the groups
        // that getJobs returns.
        stashedJobs.forEach(jobExecutionSolver::addJob);
        return jobExecutionSolver;
    }

    private Map<SnapshotElement, ImportJob> createJobsBasedOnZipContent(FileSystem zipFileSystem, ImportConfiguration importConfiguration, SecurityContext securityContext, String currentProfileCode) {
        // EnumMap iterates in enum declaration order, so jobs reach the solver in that order
        // whatever order the zip is read in.
        Map<SnapshotElement, ImportJob> jobs = new EnumMap<>(SnapshotElement.class);

        for (SnapshotElement element : SnapshotElement.getImportRootElements()) {
            // Each root element's directory is looked up inside the zip; elements with no
            // directory get no job, so a snapshot may hold any subset of elements.
            Path rootJobDirectoryPath = zipFileSystem.getPath(element.getRootDirectory().toString());
            if (Files.exists(rootJobDirectoryPath)) {
                addImportJob(importConfiguration, securityContext, currentProfileCode, jobs, element, rootJobDirectoryPath);
            }
        }
        return jobs;
    }

    private void addImportJob(ImportConfiguration importConfiguration, SecurityContext securityContext, String currentProfileCode, Map<SnapshotElement, ImportJob> jobs, SnapshotElement element, Path rootJobDirectoryPath) {
        log.debug("adding import job for element:{}", element);
        // The listener learns about the element when its job is created, before any job runs.
        importConfiguration.findProgressListener()
                .ifPresent(l -> l.onStartElementImport(element));
        jobs.put(element, importJobFactory.getImportJob(element, importConfiguration.getConfiguration(element), rootJobDirectoryPath, securityContext, currentProfileCode));
    }

    private SnapshotImportResult invokeJobs(ImportJobExecutionSolver jobExecutionSolver, ImportConfiguration importConfiguration) {
        // A largest group of 0 means there are no jobs; this returns a WARNING result and also
        // avoids creating a fixed thread pool of size 0, which would throw.
        if (jobExecutionSolver.getMaxJobsCount() == 0) {
            log.debug("0 jobs passed to execute import, returning empty result");
            return createEmptyImportResult();
        }
        return submitJobsForExecution(jobExecutionSolver, importConfiguration);
    }


    private SnapshotImportResult createEmptyImportResult() {
        SnapshotImportResult importResult = new SnapshotImportResult();
        importResult.setImportStatus(GeneralImportStatus.WARNING);
        importResult.setMessage(
                message("snapshot.import.nothingToImport", "Snapshot"));
        return importResult;
    }

    private SnapshotImportResult submitJobsForExecution(ImportJobExecutionSolver jobExecutionSolver, ImportConfiguration importConfiguration) {
        SnapshotImportResult importResult = new SnapshotImportResult();
        ExecutorService executorService = null;
        try {
            // The pool is sized to the largest group, so every job of any one group can run at the
            // same time.
            executorService = Executors.newFixedThreadPool(jobExecutionSolver.getMaxJobsCount());
            for (SnapshotPriorityJobHolder jobHolder : jobExecutionSolver.getJobs()) {
                // invokeAll returns only after every job in the group has finished, so each group
                // starts only when the previous one is done, in the order the solver gives.
                List<Future<ImportJobResult<? extends ImportResult>>> futureJobResults = executorService.invokeAll(jobHolder.getJobs());
                for (Future<ImportJobResult<? extends ImportResult>> futureJobResult : futureJobResults) {
                    // Results are added in the order the jobs were submitted, not the order they
                    // finished.
                    utilizeJobResult(importConfiguration, importResult, futureJobResult);
                }
            }
        } catch (Exception e) {
            // The first failure, including a job's ExecutionException, ends the loop; results
            // added before it stay in the result, which also gets the error message.
            log.error("", e);
            importResult = importResult.withErrorMessage(e.getMessage());
        } finally {
            ExecutorUtil.shutDown(executorService);
        }
        return importResult;
    }

    private void utilizeJobResult(ImportConfiguration importConfiguration, SnapshotImportResult importResult, Future<ImportJobResult<? extends ImportResult>> futureJobResult) throws InterruptedException, ExecutionException {
        // get() rethrows a job's failure as an ExecutionException, which ends the whole import in
        // submitJobsForExecution.
        ImportJobResult<? extends ImportResult> jobResult = futureJobResult.get();
        importResult.addResult(jobResult);
        // The finish notification is sent after the job's result has been added to the overall
        // result.
        importConfiguration.findProgressListener()
                .ifPresent(l -> l.onFinishElementImport(jobResult.getElement()));
    }

    private void logJdbcReport(Map<Integer, QueryStat> beforeState) {
        // A failure while printing the report is logged and swallowed, so the already built import
        // result is still returned.
        try {
            log.info("jdbc diff report:");
            JdbcProfiler.getSingleton()
                    .printDiff(log, beforeState, TOP_SQL_QUERIES_FOR_REPORT);
        } catch (RuntimeException e) {
            log.error("failed to log jdbc report", e);
        }
    }
}
