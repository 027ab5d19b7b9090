/*
 * Builds one search job per included category, all writing to one unbounded queue, and runs them
 * together with a single consumer on a shared cached thread pool. Each job gets an arguments DTO
 * that combines search-wide flags and values with its own category configuration and filters, and
 * the caller's security context. The consumer is submitted before the jobs and is told how many
 * jobs there are. The pool's daemon threads are named global-search-N, and the pool is shut down
 * with interruption when the bean is destroyed.
 */
package io.oblevik.core.mp.search.global;

import io.oblevik.core.SecurityHelper;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchConfiguration;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;
import io.oblevik.core.mp.search.global.job.ContextSearchJob;
import io.oblevik.core.mp.search.global.job.DomainSearchJob;
import io.oblevik.core.mp.search.global.job.FlowSearchJob;
import io.oblevik.core.mp.search.global.job.FunctionSearchJob;
import io.oblevik.core.mp.search.global.job.GlobalSearchJob;
import io.oblevik.core.mp.search.global.job.ParameterMatrixSearchJob;
import io.oblevik.core.mp.search.global.job.ParameterSearchJob;
import io.oblevik.core.mp.search.global.job.SearchJobArgumentsDto;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;

/**
 * Runs a global search: one job per category included in the configuration, all feeding a shared
 * queue, and one consumer that forwards the entries to the listener. The returned future
 * completes when the consumer has seen every job end.
 */
@Slf4j
@Service
public class GlobalSearcher {

    private final GlobalSearchFacade globalSearchFacade;
    /**
     * A cached pool has no thread limit, so each running search holds one thread for the consumer
     * plus one per job at the same time.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new SearchThreadFactory());

    public GlobalSearcher(GlobalSearchFacade globalSearchFacade) {
        this.globalSearchFacade = globalSearchFacade;
    }

    public Future<?> search(int globalSearchId, GlobalSearchConfiguration config, GlobalSearchListener listener,
            String profileCode) {
        // The queue has no capacity bound, so entries pile up in memory if the consumer lags
        // behind the jobs.
        BlockingQueue<GlobalSearchEntry> queue = new LinkedBlockingQueue<>();
        // Jobs run on other threads, so they get the caller's security context.
        SecurityContext securityContext = SecurityHelper.getSecurityContext();
        List<GlobalSearchJob> jobs = new ArrayList<>();
        // Categories are visited in enum declaration order, so jobs are created and submitted in
        // that order.
        for (GlobalSearchCategory category : GlobalSearchCategory.values()) {
            if (config.isIncludedInSearch(category)) {
                // Every job receives the same like-search, break-on-first-match, perspective,
                // search-value and usage-target settings; only the category configuration and the
                // extra filters differ per category.
                SearchJobArgumentsDto args = new SearchJobArgumentsDto(globalSearchId,
                        config.getCategoryConfiguration(category), config.isLikeSearch(),
                        config.isBreakOnFirstMatch(), config.isConsiderAllPossiblePerspectives(),
                        config.getSearchValues(), config.getExtraFilters(category), config.getFindUsagesTarget());
                jobs.add(createJob(category, args, queue, securityContext, profileCode));
            }
        }
        log.debug("global search {} for {} in categories of {} jobs", globalSearchId, config.getSearchValues(),
                jobs.size());
        if (jobs.isEmpty()) {
            // The consumer would wait forever for an end entry; there is nothing to search.
            listener.globalSearchEnded(globalSearchId);
            // The future is already complete, so a caller waiting on it returns at once.
            return CompletableFuture.completedFuture(null);
        }
        // The job count is the number of job ends the consumer waits for, so it must equal the
        // number of jobs submitted below.
        GlobalSearchConsumer consumer = new GlobalSearchConsumer(queue, List.of(listener), jobs.size());
        // The consumer's future is the only one returned; the job futures are discarded.
        Future<?> result = executor.submit(consumer);
        for (GlobalSearchJob job : jobs) {
            executor.submit(job);
        }
        return result;
    }

    /**
     * As a switch expression over the enum with no default, every category needs a case here or
     * compilation fails. PARAMETER_MATRIX is the only job built without the profile code.
     */
    private GlobalSearchJob createJob(GlobalSearchCategory category, SearchJobArgumentsDto args,
            BlockingQueue<GlobalSearchEntry> queue, SecurityContext sc, String profileCode) {
        return switch (category) {
            case PARAMETER -> new ParameterSearchJob(args, globalSearchFacade, queue, sc, profileCode);
            case PARAMETER_MATRIX -> new ParameterMatrixSearchJob(args, globalSearchFacade, queue, sc);
            case FUNCTION -> new FunctionSearchJob(args, globalSearchFacade, queue, sc, profileCode);
            case FLOW -> new FlowSearchJob(args, globalSearchFacade, queue, sc, profileCode);
            case DOMAIN -> new DomainSearchJob(args, globalSearchFacade, queue, sc, profileCode);
            case CONTEXT -> new ContextSearchJob(args, globalSearchFacade, queue, sc, profileCode);
        };
    }

    @PreDestroy
    void shutdown() {
        // Interrupts the consumer and job tasks still running.
        executor.shutdownNow();
    }

    /**
     * The counter belongs to the single factory instance, so thread numbers keep rising across
     * searches (global-search-1, -2, …). Daemon threads do not keep the JVM alive.
     */
    private static final class SearchThreadFactory implements ThreadFactory {
        private final AtomicInteger counter = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "global-search-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
