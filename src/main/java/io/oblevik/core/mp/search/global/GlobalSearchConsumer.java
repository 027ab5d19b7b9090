/*
 * Drains a shared queue on its own thread. It forwards found entries to every listener and turns
 * job end or error markers into per-category events. It starts from the number of running jobs and
 * counts down once per end or error marker. When the count reaches zero, it announces the global
 * end for that marker's job id and returns, so entries queued after the last marker are never
 * taken. An interrupt while waiting ends the run with a global error event.
 */
package io.oblevik.core.mp.search.global;

import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;
import io.oblevik.core.mp.search.global.job.GlobalSearchJob;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/**
 * takes entries from the queue and passes them to listeners
 * until all jobs have ended
 */
@Slf4j
public class GlobalSearchConsumer implements Runnable {
    private final BlockingQueue<GlobalSearchEntry> messageQueue; // entities queue
    private Collection<GlobalSearchListener> listeners;
    /**
     * Only run decrements this, once per end or error marker.
     */
    private AtomicInteger jobCount; //number of jobs running
    GlobalSearchConsumer(BlockingQueue<GlobalSearchEntry> messageQueue,
                         Collection<GlobalSearchListener> listeners,
                         int jobCount) {
        this.messageQueue = messageQueue;
        this.jobCount = new AtomicInteger(jobCount);
        this.listeners = listeners;
    }

    @Override
    public void run() {
        log.info("starting global search consumer, jobsCount:{}", jobCount);
        long entryCounter = 0;
        long startTime = System.nanoTime();
        // The debug level is read once, so a change during a run does not affect per-entry
        // logging.
        boolean debugEnabled = log.isDebugEnabled();
        while (true) {
            try {
                // take has no timeout, so the loop keeps waiting while any job has not sent its
                // marker.
                GlobalSearchEntry entry = messageQueue.take();
                if (entry.isCategoryEndJobEntry()) {
                    log.debug("received end job entry:{}", entry);
                    resolveEndJobEntry(entry);
                    // Starting from 3, two end markers and one error marker in any order take the
                    // count to 2, 1 and then 0, and the last marker's job id goes into the global
                    // end event.
                    if (jobCount.decrementAndGet() == 0) {
                        sendEndingJobEvent(entry.getGlobalSearchJobId());
                        break; // finish when all jobs ended
                    }
                } else if (entry.isCategoryErrorJobEntry()) {
                    log.debug("received job error entry:{}", entry);
                    sendCategoryErrorEvent(entry.getGlobalSearchJobId(), entry.getCategory(), getJobErrorMessage(entry));
                    // An error marker also counts as a finished job, so a failed category does not
                    // hold back the global end.
                    if (jobCount.decrementAndGet() == 0) {
                        sendEndingJobEvent(entry.getGlobalSearchJobId());
                        break; // finish when all jobs ended
                    }
                } else {
                    if (debugEnabled) {
                        log.debug("received entry:{}", entry);
                    }
                    entryCounter++;
                    sendToListeners(entry);
                }
            } catch (InterruptedException e) {
                log.error("", e);
                sendErrorEvent(e.getMessage());
                // Restores the interrupt flag cleared by take, so code running on this thread can
                // still see the interrupt after run returns.
                Thread.currentThread().interrupt();
                break;
            }
            log.info("ending global search consumer");
        }
        // Elapsed time is measured from the start of run, and the count includes only forwarded
        // entries, not markers.
        log.info("global search ended, time:{} milliseconds, found:{} entries", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime), entryCounter);
    }

    private void resolveEndJobEntry(GlobalSearchEntry entry) {
        // The count is passed on as an int, so an end marker without FOUND_ENTRIES_COUNT throws
        // NullPointerException on unboxing.
        Integer foundEntriesCount = (Integer) entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.FOUND_ENTRIES_COUNT);
        if (GlobalSearchJob.isFoundEntryLimitExceeded(foundEntriesCount)) {
            sendEntryLimitExceededEvent(entry.getGlobalSearchJobId(), entry.getCategory(), foundEntriesCount);
        } else {
            sendEndingCategoryJobEvent(entry.getGlobalSearchJobId(), entry.getCategory(), foundEntriesCount);
        }
    }

    private String getJobErrorMessage(GlobalSearchEntry entry) {
        return entry.containsAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.ERROR)
                ? (String) entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.ERROR)
                : "category " + entry.getCategory() + " ended with unexpected error";
    }

    private void sendToListeners(GlobalSearchEntry entry) {
        // Listeners are called in collection order on the consumer thread; run catches only
        // InterruptedException, so a listener's exception ends the loop without any ending event.
        for (GlobalSearchListener listener : listeners) {
            listener.entryFound(entry);
        }
    }

    private void sendEndingCategoryJobEvent(int globalSearchJobId, GlobalSearchCategory category, int foundEntries) {
        for (GlobalSearchListener listener : listeners) {
            listener.categorySearchEnded(globalSearchJobId, category, foundEntries);
        }
    }

    private void sendEndingJobEvent(int globalSearchJobId) {
        for (GlobalSearchListener listener : listeners) {
            listener.globalSearchEnded(globalSearchJobId);
        }
    }

    private void sendErrorEvent(String errorMessage) {
        for (GlobalSearchListener listener : listeners) {
            listener.globalSearchError(errorMessage);
        }
    }

    private void sendCategoryErrorEvent(int globalSearchJobId, GlobalSearchCategory category, String errorMessage) {
        for (GlobalSearchListener listener : listeners) {
            listener.categorySearchError(globalSearchJobId, category, errorMessage);
        }
    }

    private void sendEntryLimitExceededEvent(int globalSearchJobId, GlobalSearchCategory category, int limit) {
        for (GlobalSearchListener listener : listeners) {
            listener.categorySearchReachedLimit(globalSearchJobId, category, limit);
        }
    }

}
