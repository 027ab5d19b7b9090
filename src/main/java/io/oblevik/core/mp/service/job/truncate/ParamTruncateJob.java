/*
 * Runs parameter truncation on a Spring schedule. Each scheduled call enters the base job through
 * onRun, and doRun repeats truncateParameters while isRunning reports true, pausing between
 * cycles. A cycle takes a fresh setup from ParamTruncateService and moves it through analysis,
 * archiving, selection, external-value removal and batched entry removal. isRunning is checked
 * before each removal step, so a stop request ends the loops between batches.
 */
package io.oblevik.core.mp.service.job.truncate;

import io.oblevik.core.mp.service.job.AbstractJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Truncate Job Service to periodically archive and remove old Params.
 * 
 */
@Service
public class ParamTruncateJob extends AbstractJob {

    private static final int INITIAL_DELAY_SEC = 10;
    private static final int FIXED_DELAY_SEC = 10;
    private static final int PAUSE_AFTER_ERROR = 60;
    private static final int PAUSE_AFTER_DONE = 600;

    private final ParamTruncateService job;

    @Autowired
    public ParamTruncateJob(ParamTruncateService job) {
        super();
        this.job = job;
    }

    /**
     * Both delays are in seconds and multiplied to milliseconds, so the first call comes 10000 ms
     * after start and each later call 10000 ms after the previous one returns.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void run() {
        onRun();
    }

    @Override
    protected void doRun() {
        try {
            while (isRunning()) {
                log.info("param truncate job started...");
                truncateParameters();
                if (isRunning())
                    pause(PAUSE_AFTER_DONE, FIXED_DELAY_SEC);
                log.info("param truncate job stopped.");
            }
        } catch (RuntimeException e) {
            // A runtime failure ends the loop; after the 60 second sleep doRun returns, and the
            // next scheduled call starts over.
            log.error("job execution failed", e);
            sleepSeconds(PAUSE_AFTER_ERROR);
        }
    }

    public void truncateParameters() {
        ParamTruncateJobSetup setup = job.analyze();
        job.archive(setup);

        job.findToTruncate(setup);
        // External values are removed, one parameter per call, before any entries are
        // batch-deleted.
        while (isRunning() && setup.hasToTruncateExt())
            job.truncateParametersExternalStorageValues(setup);

        while (isRunning() && setup.hasToTruncate())
            job.truncateNextBatch(setup);

        log.info("param truncate cycle finished.");

        reportJobCycle(setup);
    }

    private void reportJobCycle(ParamTruncateJobSetup setup) {
        log.info("truncate job cycle report: \n{}", setup.getWorkReport());
    }

}
